/*
 * Represents one component of a geocoded address, with predicates that classify it by its type
 * tags. Each predicate scans the whole types array and returns false when the array is null or
 * empty. isAdmArea matches by substring, so any level counts, for example
 * "administrative_area_level_2". The other predicates need an exact tag match.
 */
package com.zenvemex.lineaMadrid.models.location;

public class AddressComponent {
    public String long_name;
    public String short_name;
    public String[] types;

    public boolean isStreetNumber() {
        boolean isStreetNumber = false;
        if (types != null && types.length != 0) {
            for (String type : types) {
                // The loop does not stop at the first match, but the result is the same because
                // the flag is only ever set to true.
                if (type.equals("street_number"))
                    isStreetNumber = true;
            }
        }
        return isStreetNumber;
    }

    public boolean isRoute() {
        boolean isRoute = false;
        if (types != null && types.length != 0) {
            for (String type : types) {
                if (type.equals("route"))
                    isRoute = true;
            }
        }
        return isRoute;
    }

    public boolean isLocality() {
        boolean isLocality = false;
        if (types != null && types.length != 0) {
            for (String type : types) {
                if (type.equals("locality"))
                    isLocality = true;
            }
        }
        return isLocality;
    }

    public boolean isAdmArea() {
        boolean isAdmArea = false;
        if (types != null && types.length != 0) {
            for (String type : types) {
                if (type.contains("administrative_area_level"))
                    isAdmArea = true;
            }
        }
        return isAdmArea;
    }
}
