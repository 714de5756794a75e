/*
 * Runs as a task that moves activity from the loading dialog to dialog 2 with only the item's
 * title and description. It closes dialog 3, ends the lookup, resets the scroll and sets artist,
 * album, year and shoutcast to empty strings. fillEmptyTrackInfoTexts runs before showingTrackInfo
 * is set and showDialog is called.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Shows dialog 2 with just the title and description, and the other fields blank.
 */
final class Audio219512BasicTrackInfoRunnable
implements Runnable {
    /**
     * Both references are fixed at construction, so one instance always reports for a single item.
     */
    final Audio219512 activity;
    final AudioItem item;

    Audio219512BasicTrackInfoRunnable(Audio219512 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.endTrackInfoLookup();
        // Unlike Audio219512TrackInfoListener, resetTrackInfoScroll runs here before the fields are filled.
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.fillEmptyTrackInfoTexts();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
