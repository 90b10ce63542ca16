/*
 * Listens to an HTML fetch for one AudioItem. A successful result is passed with the item to the
 * activity's showTrackInfo; failures only record the returned html on the activity.
 */
package com.ixlerel.dev470543.app678250;

final class Audioplayer_1590812424_05939a544d$16 implements HtmlFetchTask.FetchListener {
    final Audioplayer_1590812424_05939a544d activity;
    /**
     * The item the fetch was started for, which is handed back with the result.
     */
    final AudioItem item;

    Audioplayer_1590812424_05939a544d$16(Audioplayer_1590812424_05939a544d activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the html. Any other value leaves lastBadHtml as
        // it was.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
