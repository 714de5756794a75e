/*
 * Callback that turns a TrackInfo lookup result for one AudioItem into the activity's track-info
 * fields, passes them through fillEmptyTrackInfoTexts and then opens dialog 2; it mirrors
 * Audio219440BasicTrackInfoRunnable except that artist, album and year can come from the result.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219440TrackInfoListener implements TrackInfoCallback {
    final Audio219440 outer;
    final AudioItem item;

    Audio219440TrackInfoListener(Audio219440 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields are rebuilt before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is blank whether or not track info was found.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.fillEmptyTrackInfoTexts();
        this.outer.showingTrackInfo = true;
        // The scroll reset happens after the fields are prepared, the opposite order to the basic
        // runnable.
        this.outer.resetTrackInfoScroll();
        this.outer.showDialog(2);
    }
}
