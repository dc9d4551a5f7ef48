/*
 * An exception whose toString returns only its stored message, which defaults to
 * "CategoriesNotFound" when none is given.
 */
package com.beltevik.lansator;

class CategoriesNotFound extends Exception {
    String mistake;

    //Parameterless Constructor
    public CategoriesNotFound() {
        this.mistake = "CategoriesNotFound";
    }

    //Constructor that accepts a message
    public CategoriesNotFound(String s) {
        super(s);
        mistake = s;
    }




    @Override
    public String toString() {
        return mistake;
    }
}
