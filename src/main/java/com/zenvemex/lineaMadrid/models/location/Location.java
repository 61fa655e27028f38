package com.zenvemex.lineaMadrid.models.location;

/**
 * One geocoder result: its address text, components, type tags and geometry.
 */
public class Location {
    public String formatted_address;
    public AddressComponent[] address_components;
    public String[] types;
    public Geometry geometry;

    public boolean isStreetAddress() {
        // types may be absent from the result; null counts as no match.
        if (types != null) {
            for (String type : types) {
                if (type.equals("street_address"))
                    return true;
            }
        }
        return false;
    }

    /**
     * True when the locality component is Madrid, the city itself.
     */
    public boolean isInMadrid() {
        if (address_components != null) {
            for (AddressComponent component : address_components) {
                // Case is ignored, so "Madrid" and "MADRID" both match; a locality with any other
                // name does not.
                if (component.isLocality() && "madrid".equalsIgnoreCase(component.long_name))
                    return true;
            }
        }
        return false;
    }
}
