/*
 * Fills the Audio219506 track-info fields for one AudioItem when track info arrives, then shows
 * dialog 2 in place of dialog 3. Title and description come from the item, and artist, album and
 * year from the TrackInfo. The shoutcast field is always cleared.
 */
package com.galrotia.lagupramukalengkap;

final class PlaylistLoadedCallback implements TrackInfoCallback {
    final Audio219506 outer;

    final AudioItem item;

    PlaylistLoadedCallback(Audio219506 audio219506, AudioItem audioitem) {
        outer = audio219506;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoTextdata();
        // Set before prepareTrackInfoDialog so the scroll is reset with the flag already on.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

}
