/*
 * Passes metadata fetch results for one AudioItem to Audio219506: a result goes to showTrackInfo,
 * and for error codes -3 and -1 the error string is kept in lastBadHtml. Other error codes are
 * ignored.
 */
package com.galrotia.lagupramukalengkap;

final class PlaylistLoadListener implements MetadataFetchTask.ResultListener {
    final Audio219506 outer;

    final AudioItem item;

    PlaylistLoadListener(Audio219506 audio219506, AudioItem audioitem) {
        outer = audio219506;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
