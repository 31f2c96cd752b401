package com.motorola.httpserver.handlers;

public interface HandlerContext
{
    // Methods for storing and manipulating global server information.
    // Mapping of names to objects
    Object getAttribute(String name);
    /**
     * Stores a named object that later getAttribute calls with the same name return.
     */
    void setAttribute(String name, Object value);
}
