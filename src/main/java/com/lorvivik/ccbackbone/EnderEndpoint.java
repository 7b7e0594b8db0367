package com.lorvivik.ccbackbone;

/** Marks Ender Modem peripherals. */
public interface EnderEndpoint {
    /**
     * The ccbackbone$ prefix keeps this name apart from the implementing peripheral's own methods.
     */
    boolean ccbackbone$isEnder();
}
