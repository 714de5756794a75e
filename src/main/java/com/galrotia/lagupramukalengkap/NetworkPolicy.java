/*
 * All three checks return true, and the two specific ones defer to isAllowed, so changing
 * isAllowed changes both streaming and downloading.
 */
package com.galrotia.lagupramukalengkap;

/**
 * The app's network policy. The app has no setting that limits the network, so streaming and
 * downloading are always allowed.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return true;
    }

    public static boolean isStreamingAllowed() {
        return isAllowed();
    }

    public static boolean isDownloadingAllowed() {
        return isAllowed();
    }
}
