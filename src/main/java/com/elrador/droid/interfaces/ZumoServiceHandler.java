package com.elrador.droid.interfaces;

import com.elrador.droid.services.IZumoService;

/**
 * Implemented by the screens and adapters that hold a bound ZumoService.
 */
public interface ZumoServiceHandler {
    public IZumoService getZumoService();
}
