/*
 * Passes a metadata fetch result for one AudioItem on to the owner, and on error statuses -3 or -1
 * records the failing source in the owner's lastBadSource; other statuses are ignored.
 */
package com.galrotia.lagupramukalengkap;

final class MetadataResultListener 
implements MetadataFetchTask.ResultListener {

	public MetadataResultListener( Audio219526 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackResult r) {
		owner.setTrackMetadata(item, r);
	}

	@Override
	public void onError(String src, int status) {
        switch(status) {
        case -3:
        case -1:
        	owner.lastBadSource = src;
        }
	}

	final Audio219526 owner;
	final AudioItem item;
}
