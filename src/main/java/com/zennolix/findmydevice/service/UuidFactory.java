/*
 * Hands out UUIDs: random ones normally, or, when testMode is set, predictable ones whose two
 * halves count up together.
 */
package com.zennolix.findmydevice.service;

import java.util.UUID;

/**
 * モデル識別用UUID発行用
 */
public class UuidFactory {

    private static boolean testMode = false;
    private static long mostSigBits = 0;
    private static long leastSigBits = 0;

    public static UUID newUuid() {
        UUID id;
        if (testMode) {
            // The first test id has both halves equal to 1, the next 2.
            mostSigBits++;
            leastSigBits++;
            id = new UUID(mostSigBits, leastSigBits);
        } else {
            id = UUID.randomUUID();
        }
        return id;
    }
}
