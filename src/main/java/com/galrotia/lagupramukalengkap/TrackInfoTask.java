/*
 * Runs each track-info lookup off the main thread and reports back only while it is still wanted.
 * Subclasses fill their fields in the background. onPostExecute, which AsyncTask runs afterwards
 * on the main thread, then passes control to deliver unless cancel() came first.
 */
package com.galrotia.lagupramukalengkap;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups, so a screen can hold any of them in one field and cancel it.
 * <p>
 * A subclass does its work in {@code doInBackground}, keeping what it found in its own fields
 * (AsyncTask makes them visible to the main thread), and hands it to its listener in
 * {@link #deliver()}. Nothing is delivered once the task is cancelled.
 *
 * @param <Params> what the lookup starts from: a uri or an asset's file descriptor
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    /** Hands the lookup's outcome to the listener; runs on the main thread. */
    protected abstract void deliver();

    /**
     * Being final, this check cannot be skipped by a subclass, so deliver never runs after
     * cancel().
     */
    @Override
    protected final void onPostExecute(Void unused) {
        // AsyncTask calls onCancelled instead of this once cancel() has been called.
        if (!isCancelled()) {
            deliver();
        }
    }
}
