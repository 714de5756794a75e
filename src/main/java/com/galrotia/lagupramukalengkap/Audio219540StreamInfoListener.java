/*
 * Listener for a metadata fetch, bound to one item on Audio219540. onResult hands each result to
 * showTrackInfo, and onError writes to outer.lastBadHtml only for some codes and otherwise does
 * nothing. Both fields are final and set in the constructor, so one instance serves exactly one
 * item and one activity.
 */
package com.galrotia.lagupramukalengkap;

/**
 * The Class Audio219540StreamInfoListener.
 */
    final class Audio219540StreamInfoListener implements MetadataFetchTask.ResultListener {

        /**
         * ResultListener methods for MetadataFetchTask
         * @param result the result
         */
        @Override
        public final void onResult(TrackResult result) {
            // The listener is bound to one item, so each result reaches showTrackInfo together
            // with the item it was fetched for.
            outer.showTrackInfo(item, result);
        }

        /**
         * On error.
         * @param html the html
         * @param error the error
         */
        @Override
        public final void onError(String html, int error) {
            // Only error codes -3 and -1 keep the html in lastBadHtml. Other codes are ignored.
            switch (error) {
                // With no default case, any other code leaves the switch without touching
                // lastBadHtml, so a value stored earlier stays.
                case -3:
                case -1:
                    outer.lastBadHtml = html;
                    break;
            }
        }

        /**
         * Instantiates a new Audio219540StreamInfoListener.
         * @param audio219540 the audio219540
         * @param item the item
         */
        Audio219540StreamInfoListener(final Audio219540 audio219540, final AudioItem item) {
            outer = audio219540;
            this.item = item;
        }

        /** The item. */
        final AudioItem item;

        /** The outer activity. */
        final Audio219540    outer;
    }
