package com.ixlerel.dev470543.app678250;

/**
 * Routes the fetch for one item back to the outer screen.
 */
final class Audioplayer_1590812464_eb0db550d7$16 implements HtmlFetchTask.FetchListener {
  final Audioplayer_1590812464_eb0db550d7 outer;
  
  final AudioItem item;
  
  Audioplayer_1590812464_eb0db550d7$16(Audioplayer_1590812464_eb0db550d7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onFetched(FetchResult fetchResult) {
    Audioplayer_1590812464_eb0db550d7.showTrackInfo(this.outer, this.item, fetchResult);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the html. Other codes leave lastBadHtml as it was.
    if (code == -3 || code == -1)
      this.outer.lastBadHtml = html; 
  }
}
