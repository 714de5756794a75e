/*
 * STREAM is the only value any code can hold.
 */
package com.galrotia.lagupramukalengkap;

/**
 * How the player gets a remote track: the app streams it.
 */
public enum PlayerType {
    STREAM
}
