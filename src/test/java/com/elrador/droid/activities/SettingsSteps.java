package com.elrador.droid.activities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.services.IZumoService;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the settings and dashboard job tests share: a signed-in user, taps on rows and texts. */
final class SettingsSteps {
    private SettingsSteps() {
    }

    /** Precondition: the user signed in through the service and the desktop server is known. */
    static IZumoService signIn(AppHarness app) throws Exception {
        IZumoService z = IZumoService.Stub.asInterface(app.startService().onBind(null));
        assertTrue(AppHarness.waitFor(() -> call(() -> z.isStarted()), 10000));
        z.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null);
        assertTrue(AppHarness.waitFor(() -> call(() -> z.isUserSetup()), 15000));
        return z;
    }

    interface Check {
        boolean get() throws Exception;
    }

    static boolean call(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    /** The latest alert dialog once it is on screen (taps before that are lost). */
    static AlertDialog dialog() {
        assertTrue(AppHarness.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.getWindow().getDecorView().isAttachedToWindow();
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The list of a settings fragment of ZumoSettingsActivity. */
    static ListView list(Activity settings, int fragmentId) {
        return settings.getFragmentManager().findFragmentById(fragmentId).getView()
                .findViewById(android.R.id.list);
    }

    /** Taps the preference row with this title. */
    static void tap(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no row " + title);
    }

    /** The shown row that holds this text, or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown view whose text is exactly this, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An app store is installed, so the dashboard may offer updates. */
    static void installStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        String app = AppHarness.context().getPackageName();
        shadowOf(AppHarness.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)), store);
    }
}
