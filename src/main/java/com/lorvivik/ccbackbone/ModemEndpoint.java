package com.lorvivik.ccbackbone;

/** Reports whether a modem peripheral is currently attached. */
public interface ModemEndpoint {
    /**
     * Endpoints reporting false are rejected by EndpointLocation.resolve.
     */
    boolean ccbackbone$isAttached();
}
