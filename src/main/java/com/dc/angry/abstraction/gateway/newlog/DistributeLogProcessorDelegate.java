/*
 * Holds one log processor per gateway type, SDK and game, made once when the class loads, so every
 * caller of a getter gets the same instance and logs into the same place.
 */
package com.dc.angry.abstraction.gateway.newlog;

/**
 * The request log processors, one for each gateway.
 */
public class DistributeLogProcessorDelegate {
    private static final DistributeLogProcessor SDK = new DistributeLogProcessor(NewDistributeLog.GATEWAY_TYPE_SDK);
    private static final DistributeLogProcessor GAME = new DistributeLogProcessor(NewDistributeLog.GATEWAY_TYPE_GAME);

    public static DistributeLogProcessor sdkProcessor() {
        return SDK;
    }

    public static DistributeLogProcessor gameProcessor() {
        return GAME;
    }
}
