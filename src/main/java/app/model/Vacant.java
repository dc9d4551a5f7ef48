/*
 * Empty type; an instance carries only its class identity.
 */
package app.model;

public class Vacant {
}
