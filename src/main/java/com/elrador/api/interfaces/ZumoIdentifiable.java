package com.elrador.api.interfaces;

/**
 * Anything that names one item on one server.
 */
public interface ZumoIdentifiable {
    String getServerId();

    long getFileId();
}
