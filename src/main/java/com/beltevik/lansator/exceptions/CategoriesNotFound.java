/*
 * Checked exception whose toString returns its public message field.
 */
package com.beltevik.lansator.exceptions;

public class CategoriesNotFound extends Exception {

    public String message = "CategoriesNotFound";

    @Override
    public String toString() {
        return message;
    }
}
