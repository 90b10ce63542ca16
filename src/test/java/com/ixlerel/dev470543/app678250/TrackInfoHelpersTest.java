/*
 * Runs four checks against each of four screens, with the parameters giving the screen class, the
 * name of its bad-page field, and the classes of its fetch listener, tag callback, plain runnable
 * and error runnable. Each test opens the screen through setup(), builds one helper through
 * reflection as the screen would, calls it, and then reads the six text fields of the latest
 * dialog, the bad-page field, or the latest toast.
 */
package com.ixlerel.dev470543.app678250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** The four track info helpers of each screen, called as the screen would call them, on the screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PlayerScreenTest.ManagedDialogs.class)
public class TrackInfoHelpersTest {

    /** Each screen with the field its fetch listener keeps a bad page in and its four helpers. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row follows the constructor's order: screen, field name, then the fetch, tag, plain
        // and error helpers.
        return List.of(
                new Object[] {Audioplayer_1590812411_31ed983fd0.class, "lastFetchedHtml", TrackInfoFetchListener.class,
                        TrackInfoLoadCallback.class, ShowTrackInfoRunnable.class, TrackInfoErrorRunnable.class},
                new Object[] {Audioplayer_1590812424_05939a544d.class, "lastBadHtml", Audioplayer_1590812424_05939a544d$16.class,
                        Audioplayer_1590812424_05939a544d$17.class, Audioplayer_1590812424_05939a544d$18.class, Audioplayer_1590812424_05939a544d$19.class},
                new Object[] {Audioplayer_1590812441_f297f2a603.class, "lastBadHtml", Audioplayer_1590812441_f297f2a603$16.class,
                        Audioplayer_1590812441_f297f2a603$17.class, Audioplayer_1590812441_f297f2a603$18.class, Audioplayer_1590812441_f297f2a603$19.class},
                new Object[] {Audioplayer_1590812464_eb0db550d7.class, "lastBadHtml", Audioplayer_1590812464_eb0db550d7.TrackInfoFetchListener.class,
                        Audioplayer_1590812464_eb0db550d7.TrackInfoLoadCallback.class, Audioplayer_1590812464_eb0db550d7.ShowTrackInfoRunnable.class,
                        Audioplayer_1590812464_eb0db550d7.TrackInfoErrorRunnable.class});
    }

    private final Class<? extends Activity> screen;
    private final String badPage;
    private final Class<?>[] helpers;
    /**
     * The helpers get this item, which is why "Station" and "About it" appear in every expected
     * dialog.
     */
    private final AudioItem item = new AudioItem("http://127.0.0.1:8089/live1", "Station", "About it", AudioItem.Type.LIVE_STREAM);
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoHelpersTest(Class<? extends Activity> screen, String badPage, Class<?> fetch, Class<?> info, Class<?> plain, Class<?> error) {
        this.screen = screen;
        this.badPage = badPage;
        // Index 0 is fetch, 1 is tag, 2 is plain and 3 is error, the kinds helper() takes.
        this.helpers = new Class<?>[] {fetch, info, plain, error};
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void close() {
        // Closes the screen through pause, stop and destroy, so each test starts from a new
        // screen.
        controller.pause().stop().destroy();
    }

    /** The helper of that kind (0 to 3) for this screen, made as the screen would make it. */
    private Object helper(int kind) throws Exception {
        // Uses the first declared constructor; the error helper takes only the activity, and the
        // others take the activity and the item.
        Constructor<?> made = helpers[kind].getDeclaredConstructors()[0];
        // Needed because the helper constructors need not be public.
        made.setAccessible(true);
        return kind == 3 ? made.newInstance(activity) : made.newInstance(activity, item);
    }

    /** The shown track info dialog: title, artist, album, year, stream and description, "" for a hidden one. */
    private List<String> dialog() throws Exception {
        // Running the host first lets a dialog the helper posted appear before it is read.
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            // A hidden field gives "", so the list also records which fields are shown.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return texts;
    }

    private String badPage() throws Exception {
        // Reads the screen's bad-page field by the name passed in the parameters.
        return (String) screen.getDeclaredField(badPage).get(activity);
    }

    @Test
    public void fetchListenerShowsTheStreamOrKeepsTheBadPageForCodesMinus3AndMinus1() throws Exception {
        HtmlFetchTask.FetchListener listener = (HtmlFetchTask.FetchListener) helper(0);
        // The values 12, 9, 40, 100 and 128 come out as listeners, unique, peak, max and bitrate
        // in the stream text, and the song is added to the title after a blank line.
        listener.onFetched(new FetchResult(12, 1, 40, 100, 9, 128, "Artist - Song"));
        assertEquals(List.of("Station\n\nArtist - Song", "", "", "", "The stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "About it"), dialog());

        // Codes -3 and -1 store the page; -2 leaves the page stored earlier.
        listener.onError("page one", -3);
        assertEquals("page one", badPage());
        listener.onError("page two", -2);
        assertEquals("page one", badPage());
        listener.onError("page three", -1);
        assertEquals("page three", badPage());
    }

    @Test
    public void tagCallbackShowsArtistAlbumAndYear() throws Exception {
        TrackInfo info = new TrackInfo();
        info.artist = "Band";
        info.album = "Record";
        info.year = "1999";
        ((TrackInfoCallback) helper(1)).onTrackInfo(info);
        // The tag callback fills artist, album and year but shows no stream text.
        assertEquals(List.of("Station", "Band", "Record", "1999", "", "About it"), dialog());
    }

    @Test
    public void plainRunnableShowsTitleAndDescriptionOnly() throws Exception {
        // An earlier track's stream text is not kept.
        ((HtmlFetchTask.FetchListener) helper(0)).onFetched(new FetchResult(12, 1, 40, 100, 9, 128, "Artist - Song"));
        // The first dialog finishes before the plain runnable runs, and its stream text must not
        // carry over into the next one.
        host.run();
        ((Runnable) helper(2)).run();
        assertEquals(List.of("Station", "", "", "", "", "About it"), dialog());
    }

    @Test
    public void errorRunnableRemovesTheProgressDialogAndSaysSo() throws Exception {
        // The dialog with id 3 is shown first, and the error runnable is expected to dismiss it.
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ((Runnable) helper(3)).run();
        assertFalse(progress.isShowing());
        // Besides dismissing that dialog, the error runnable shows this toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
