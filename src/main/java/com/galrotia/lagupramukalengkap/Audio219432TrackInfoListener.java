/*
 * Receives a TrackInfo for the item captured at construction and copies its artist, album and
 * year, with the item's own title and description, into the outer activity's track info fields.
 * The shoutcast field is always cleared, updateTrackInfoTextdata is called on the filled fields,
 * and the dialog opens only after showingTrackInfo is set.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219432TrackInfoListener implements TrackInfoCallback
{
    final Audio219432 outer;
    final AudioItem trackItem;

    Audio219432TrackInfoListener(Audio219432 audio219432, AudioItem audioitem)
    {
        outer = audio219432;
        trackItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed and the fetch stopped before the fields are filled. Dialog 2 is shown
        // last, after every field is set.
        outer.removeDialog(3);
        outer.stopCurrentTrackInfoFetch();
        outer.trackInfoTitle = trackItem.title;

        // When info is null, the fields are set to empty strings so values from an earlier track
        // are not shown.
        if (info != null)
        {
            // A non-null info is copied field by field as it is, so any null inside it is passed
            // on to updateTrackInfoTextdata.
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
