/*
 * Callback that copies a TrackInfo lookup result and the item's title and description into the
 * activity's track-info fields through Audio219439's static helpers, then opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219439TrackInfoListener
implements TrackInfoCallback
{
    final Audio219439 activity;
    final AudioItem item;

    Audio219439TrackInfoListener(Audio219439 audio219439, AudioItem audioitem)
    {
        activity = audio219439;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // This is the lookup result path. A null result blanks artist, album and year, so values
        // from an earlier item do not remain.
        activity.removeDialog(3);
        // Clearing the lookup state before any field is written is the same first step as in
        // Audio219439BasicTrackInfoRunnable.
        Audio219439.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an audio item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio219439.updateTrackInfoFields(activity);
        // The flag is set before showDialog(2) so the dialog is built in track-info mode.
        activity.showingTrackInfo = true;
        // The view reset comes after updateTrackInfoFields here, whereas the basic runnable resets
        // the view before filling the fields.
        Audio219439.resetTrackInfoView(activity);
        activity.showDialog(2);
    }
}
