/*
 * Type built from a LocationInfo and a comment, holding no fields.
 */
package app.model;

import app.model2.LocationInfo;

public class Route {

    public Route(LocationInfo value, String comment) { }
}
