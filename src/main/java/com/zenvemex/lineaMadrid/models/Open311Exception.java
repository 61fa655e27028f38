package com.zenvemex.lineaMadrid.models;

/**
 * The server refused a service request; the message says why.
 */
public class Open311Exception extends Exception {
    /**
     * The server's reason becomes the exception message, unchanged.
     */
    public Open311Exception(String message) {
        super(message);
    }
}
