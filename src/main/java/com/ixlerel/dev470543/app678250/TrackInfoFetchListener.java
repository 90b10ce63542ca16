/*
 * Passes a fetch result for one audio item to the activity, and keeps the returned HTML on the
 * activity for two error codes.
 */
package com.ixlerel.dev470543.app678250;

final class TrackInfoFetchListener implements HtmlFetchTask.FetchListener {

    final Audioplayer_1590812411_31ed983fd0 activity;

    final AudioItem item;

    TrackInfoFetchListener(Audioplayer_1590812411_31ed983fd0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        activity.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only these two codes store the HTML; any other error is ignored.
        if (error == -3 || error == -1) {
            activity.lastFetchedHtml = html;
        }
    }
}
