package com.motorola.httpserver.webserver;

/**
 * One name=value pair of a request's Cookie header.
 */
public class Cookie {
    private final String mName;
    private final String mValue;

    public Cookie(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
