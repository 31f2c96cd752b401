/*
 * Test helper that drives the music screens through the app harness and the bound service. It
 * either builds its own harness over a media folder and binds the service, or reuses both from a
 * TransferFixture. signedIn waits for the service to start, signs in and waits for the song count.
 * Navigation reads the last activity the app started and launches it with follow(). The static
 * helpers search the shown view tree for exact text, wait up to 10 s for it, and click list rows
 * by their text.
 */
package com.elrador.droid.activities.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.AppHarness;
import com.elrador.droid.activities.ZumoDashboardActivity;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.services.IZumoService;
import com.elrador.sync.TransferFixture;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the music screens as a user does, against the stand-in (test helper). */
public class MusicScreens {
    /**
     * Shared with the tests, which call app.stop() when they finish.
     */
    final AppHarness app;
    /**
     * Service interface the tests call directly; the polling loops below treat a thrown call as
     * "not yet".
     */
    final IZumoService service;

    MusicScreens(File media) throws IOException {
        app = new AppHarness(media, AppHarness.users());
        // onBind(null) yields the service's binder, which asInterface wraps as the service
        // interface.
        service = IZumoService.Stub.asInterface(app.startService().onBind(null));
    }

    /** A signed-in device on Wi-Fi with storage mounted, which can download. */
    MusicScreens(TransferFixture device) {
        app = device.app;
        service = device.service;
    }

    /** Signs in through the service and waits until the desktop's songs are synced. */
    MusicScreens signedIn(int songs) throws Exception {
        // Polls up to 10 s until isStarted answers true; an exception counts as not started.
        assertTrue(AppHarness.waitFor(() -> {
            try {
                return service.isStarted();
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // The test expects signin to return null.
        assertNull(service.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null));
        assertTrue("songs synced", AppHarness.waitFor(() -> {
            try {
                // The count uses the unfiltered view filter, and >= lets it exceed the target, as
                // when the phone adds songs of its own.
                return service.getSongCount(null, null, null, ViewFilter.getUnfilteredViewFilter()) >= songs;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        return this;
    }

    /** The dashboard, once its rows show. */
    Activity dashboard() {
        Activity dashboard = app.launch(ZumoDashboardActivity.class, new Intent()).get();
        ListView rows = dashboard.findViewById(android.R.id.list);
        // More than three laid-out rows is taken as the dashboard having filled.
        assertTrue(AppHarness.waitFor(() -> rows.getChildCount() > 3, 10000));
        return dashboard;
    }

    /** Taps the dashboard's Music row and opens the screen it starts. */
    ActivityController<Activity> openMusic() {
        clickRow(dashboard().findViewById(android.R.id.list), "Music");
        return follow();
    }

    /** Launches the activity the app last started, with the app's intent. */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> follow() {
        // Taking the intent off the queue means each started activity is followed at most once;
        // null means the last action started nothing.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        try {
            // Launches the class named by the intent's component and passes the intent itself, so
            // its extras reach the activity; an intent without a component cannot be followed this
            // way.
            return app.launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    ZumoSong song(String title) throws Exception {
        // Returns the first song in the full list whose title matches exactly; when two songs
        // share a title, the first one listed wins.
        for (ZumoSong s : service.getSongs(null, null, null, ViewFilter.getUnfilteredViewFilter(), -1, -1)) {
            if (title.equals(s.getTitle())) {
                return s;
            }
        }
        throw new AssertionError("no song " + title);
    }

    /** Taps a tab of the tab strip. */
    public static void tab(Activity activity, String label) {
        // Waits for the label anywhere in the window, then clicks that view.
        awaitText(activity.getWindow().getDecorView(), label).performClick();
    }

    /** The list of the activity's fragment of that type, once it shows the text. */
    static ListView list(Activity activity, Class<? extends ZumoListFragment> type, String text) {
        // The first fragment of the type wins, and its list is returned only once it shows the
        // text, so callers get a filled list.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                ListView list = ((ZumoListFragment) f).getListView();
                awaitText(list, text);
                return list;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View awaitText(View root, String text) {
        // On timeout the message lists every shown text, so a failure shows what was on screen.
        assertTrue("'" + text + "' in " + AppHarness.shownTexts(root),
                AppHarness.waitFor(() -> withText(root, text) != null, 10000));
        // Searches again because the wait keeps only a boolean.
        return withText(root, text);
    }

    static View withText(View v, String text) {
        // Matches only shown TextViews whose whole text is equal, so hidden views and partial
        // matches never count; the search is depth-first and returns the first hit.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row that shows the text. */
    static void clickRow(ListView list, String text) {
        awaitText(list, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                // Child i counts from the first visible row, so the adapter position adds
                // getFirstVisiblePosition: when row 10 is first, child 2 is position 12.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Reached only if the text shows outside every child row, or leaves between the wait and
        // the scan.
        fail("no row " + text);
    }
}
