/*
 * Wraps one GeometryLocation coordinate pair in the location field.
 */
package com.zenvemex.lineaMadrid.models.location;

public class Geometry {
    public GeometryLocation location;
}
