/*
 * Holder for one Open311 service description. Fields are set only at construction or by Gson
 * reflection, and the getters return them unchanged.
 */
package com.zenvemex.lineaMadrid.models;

/**
 * One Open311 service as GET /services lists it; Gson fills the fields, ServiceSQLiteHelper the constructor.
 */
public class Service {
    /**
     * The field names match the JSON keys exactly, which is why they use snake_case; renaming one
     * would stop Gson from filling it.
     */
    private String description;
    private String group;
    private String keywords;
    /**
     * A flag, not the metadata itself: in Open311 it says whether the service defines extra
     * attributes.
     */
    private boolean metadata;
    private String service_code;
    private String service_name;
    private String service_icon;
    private String type;

    /**
     * The argument order must match ServiceSQLiteHelper's call, since seven of the eight
     * parameters are Strings and a swap would still compile.
     */
    public Service(String description, String group, String keywords, boolean metadata, String service_code,
                   String service_name, String service_icon, String type) {
        this.description = description;
        this.group = group;
        this.keywords = keywords;
        this.metadata = metadata;
        this.service_code = service_code;
        this.service_name = service_name;
        this.service_icon = service_icon;
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public String getGroup() {
        return group;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean getMetadata() {
        return metadata;
    }

    public String getService_code() {
        return service_code;
    }

    public String getService_name() {
        return service_name;
    }

    public String getService_icon() {
        return service_icon;
    }

    public String getType() {
        return type;
    }
}
