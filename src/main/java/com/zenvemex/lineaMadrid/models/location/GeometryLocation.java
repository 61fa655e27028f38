/*
 * Holds a latitude and longitude as package-private doubles that default to zero.
 */
package com.zenvemex.lineaMadrid.models.location;

public class GeometryLocation {
    double lat;
    double lng;
}
