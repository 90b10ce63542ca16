/*
 * Screens subclass this and answer its abstract questions, which the framework's creation order
 * then uses: isToolbarEnabled before and after the layout is set, isDetailActivity and
 * isParentReachable for the Up arrow, and getParentClassNamesArray again when Up is tapped.
 * ReachabilityChecker answers the reachability question by asking the package manager about the
 * first parent.
 */
package com.ixlerel.dev470543.app678250;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens. onCreate has the screen set its content view, then sets up the
 * support toolbar (the window's action bar): Up shows when the screen is a detail screen or its
 * parent is reachable. Once the screen is created, the toolbar's colour is handed to
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether Up can lead from a screen to the parent its class names array names first. */
    public static class ReachabilityChecker {

        /**
         * True when that parent is another activity of this app. style names the navigation look
         * the screens use: "material", whose toolbar shows Up.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Only the first name counts; an empty array, or a screen naming itself first, gives
            // no Up target. Example: asked from MainActivity with parents holding only
            // MainActivity's class name, the answer is false.
            String[] parents = activity.getParentClassNamesArray();
            if (parents.length == 0 || parents[0].equals(activity.getClass().getName()))
                return false;
            try {
                // getActivityInfo throws NameNotFoundException when no activity of that class is
                // declared in this app's package, which the ComponentName takes from activity; the
                // returned info itself is not needed.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /**
     * Read twice in onCreate and again in onPostCreate, so it must give the same answer throughout
     * creation.
     */
    protected abstract boolean isToolbarEnabled();

    /** Class names of the screen's parents, for Up. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Together with isDetailActivity, decides whether onCreate shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /** A detail screen goes back to where it came from on Up instead of starting its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's colours are known: primaryColor for backgrounds, trimColor for
     * what is drawn on them. -1 means none, so the screen takes them from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int trimColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is added, hence before setContentView.
        if (!isToolbarEnabled())
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView();
        // getSupportActionBar is taken as non-null here, so an enabled toolbar needs an action bar
        // in place once setContentView returns.
        if (isToolbarEnabled())
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is a plain colour, not an image to take a swatch from, so that colour is the
        // swatch; -1 leaves the trim colour to the toolbar theme.
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        // setTitle changes the activity title, which the support action bar shows.
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu once it has filled menu with inflater; every screen passes false. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The result is Activity's own answer for menu, true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /** For the ad service to call once ads may load after the screen has started. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the Up arrow reports.
        if (item.getItemId() == android.R.id.home) {
            // A non-detail screen starts getParentClassNamesArray()[0], so it needs at least one
            // name; CLEAR_TOP closes the activities above that parent when it is already in the
            // task instead of stacking another copy.
            if (!isDetailActivity())
                startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Both paths finish this screen, which is how a detail screen returns to the screen
            // below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
