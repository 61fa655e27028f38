/*
 * Maps a geocoding response, reading the results array into locations and keeping the status
 * string. The constructor gives locations an empty list, so a response without results still has a
 * usable list. getStreetLocation picks one result.
 */
package com.zenvemex.lineaMadrid.models.location;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Response {
    @SerializedName("results")
    public ArrayList<Location> locations;

    public String status;

    public Response() {
        locations = new ArrayList<>();
    }

    /**
     * Prefers the first street address, then falls back to the first result whose
     * formatted_address lacks "Unnamed". It returns null if neither is found.
     */
    public Location getStreetLocation() {
        if (locations == null || locations.size() == 0)
            return null;

        for (Location location : locations) {
            if (location.isStreetAddress())
                return location;
        }
        // No street address: fall back to the first location with a named address
        for (Location location : locations) {
            if (!location.formatted_address.contains("Unnamed"))
                return location;
        }
        return null;
    }

    public boolean isOK() {
        // Requires status to be non-null, since it is compared by calling equals on it.
        return status.equals("OK");
    }
}
