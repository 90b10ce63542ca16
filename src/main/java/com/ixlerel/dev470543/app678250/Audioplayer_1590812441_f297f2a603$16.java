/*
 * Listens for an HTML fetch for one audio item on the player's behalf: a result goes to the
 * player's showTrackInfo with the item, and an error response is kept in lastBadHtml only for
 * error codes -3 and -1, while other errors are ignored.
 */
package com.ixlerel.dev470543.app678250;

final class Audioplayer_1590812441_f297f2a603$16 implements HtmlFetchTask.FetchListener {

    final Audioplayer_1590812441_f297f2a603 player;
    final AudioItem item;
    
    Audioplayer_1590812441_f297f2a603$16(Audioplayer_1590812441_f297f2a603 audioplayer, AudioItem audioitem) {
        super();
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onFetched(FetchResult result) {
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int errorCode) {

        if (errorCode == -3 || errorCode == -1) {
            player.lastBadHtml = response;
        }
    }

}
