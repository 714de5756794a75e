package com.galrotia.lagupramukalengkap;

final class Audio219430TrackInfoListener implements TrackInfoCallback {

    final AudioItem item;
    final Audio219430 audio;

    Audio219430TrackInfoListener(Audio219430 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the track-info fields and then opens dialog 2. A null trackInfo leaves artist, album
     * and year empty rather than null.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never has Shoutcast data, so the field is always reset to empty.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoTextdata();
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
