/*
 * Holds one server endpoint's connection details; setCurrentServerDetails copies most of them into
 * Open311's static current-server fields.
 */
package com.zenvemex.lineaMadrid.models;

public class Jurisdiction {

    public String jurisdiction_id;
    public String url;
    public String api_key;
    public String name;
    public String format;
    public boolean supports_media;

}
