package com.galrotia.lagupramukalengkap;

/**
 * Result listener bound to one AudioItem.
 */
final class Audio219550StreamInfoListener
  implements MetadataFetchTask.ResultListener
{
  final Audio219550 owner;
  final AudioItem item;

  Audio219550StreamInfoListener(Audio219550 paramAudio2195501, AudioItem paramAudioItem)
  {
    this.owner = paramAudio2195501; this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    this.owner.showTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the string in lastBadHtml; other errors are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastBadHtml = paramString;
  }
}
