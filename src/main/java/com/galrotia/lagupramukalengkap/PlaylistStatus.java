/*
 * Groups the states by operation: loading, expanding and saving each have a running state followed
 * by their possible outcomes, plus UNKNOWN.
 */
package com.galrotia.lagupramukalengkap;

/**
 * The state of a screen's playlist service, kept in its preferences between requests.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
