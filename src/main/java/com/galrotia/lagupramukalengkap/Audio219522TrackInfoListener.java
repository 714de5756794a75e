/*
 * Receives tag data for one AudioItem and turns it into the owner's track info dialog. It closes
 * the loading dialog and ends the lookup. It then copies the item's title and description and the
 * tag's artist, album and year into the owner's trackInfo fields. Finally it marks the dialog as
 * showing and opens it. The fields are all set before showDialog(2), so the dialog is filled from
 * the new values.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219522TrackInfoListener implements TrackInfoCallback {

    final Audio219522 owner;

    final AudioItem item;

    Audio219522TrackInfoListener(Audio219522 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null trackInfo falls back to empty strings, so no field keeps the values of the
        // previously shown track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path. Title and description always come
        // from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoTextdata();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
