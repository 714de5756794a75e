/*
 * Receives the TrackInfo loaded for one item and shows dialog 2 on activity. It closes dialog 3
 * and ends the lookup first. It takes title and description from the item and artist, album and
 * year from the result, and clears the shoutcast field. The scroll is reset only after the fields
 * are set, right before showDialog.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Fills the activity's info fields from the fetched track info, then shows dialog 2.
 */
final class Audio219512TrackInfoListener
implements TrackInfoCallback {
    final Audio219512 activity;
    final AudioItem item;

    Audio219512TrackInfoListener(Audio219512 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.endTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared here whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.fillEmptyTrackInfoTexts();
        // Set only after every info field is filled.
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoScroll();
        this.activity.showDialog(2);
    }
}
