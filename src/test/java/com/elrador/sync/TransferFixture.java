package com.elrador.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.elrador.api.parcelable.MetadataCounts;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppHarness;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.ZumoMainNavActivity;
import com.elrador.droid.activities.files.FolderListActivity;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.Storage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/** A signed-in device on Wi-Fi with storage mounted, and what a user does on the list screens. */
public class TransferFixture {
    /**
     * Owns the running service; stop() stops it through this harness.
     */
    public final AppHarness app;
    public final IZumoService service;

    public TransferFixture() throws Exception {
        this(AppHarness.sampleMedia());
    }

    public TransferFixture(File media) throws Exception {
        app = new AppHarness(media, AppHarness.users());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100,000 blocks in total, with 50,000 free and 50,000 available, for the
        // external storage directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ConnectivityManager cm = (ConnectivityManager) AppHarness.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network with subtype 0, marked available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the per-type entry and the active network are set, so a lookup through either path
        // sees Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Created under the "media" authority, so that content URIs there resolve to the stub
        // below.
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
        IZumoService z = IZumoService.Stub.asInterface(app.startService().onBind(null));
        service = z;
        assertTrue(AppHarness.waitFor(() -> call(() -> z.isStarted()), 10000));
        assertNull(z.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null));
        // Up to 20 s for the totals of 3 songs, 3 photos and 2 videos, with the unfiltered song
        // count also at 3.
        assertTrue(AppHarness.waitFor(() -> call(() -> {
            MetadataCounts c = z.getTotalMetadataCounts();
            return c.getSongCount() == 3 && c.getPhotoCount() == 3 && c.getVideoCount() == 2
                    && z.getSongCount(null, null, null, ViewFilter.getUnfilteredViewFilter()) == 3;
        }), 20000));
    }

    /**
     * The device's media index as the download paths use it: it lists nothing, and removing the
     * entry of a file it never indexed removes no rows (Robolectric's own provider throws there).
     */
    public static class MediaIndex extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor is empty but has the requested columns, or a single "_id" column when
            // none are requested, so column lookups succeed.
            return new MatrixCursor(columns == null ? new String[] {"_id"} : columns);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Always 0 rows, which is the "never indexed" answer the download paths expect.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public interface Check {
        boolean get() throws Exception;
    }

    /**
     * Maps a thrown exception to false, so a failing call inside a poll counts as "not yet".
     */
    public static boolean call(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    public static File downloads() {
        return Storage.getMediaStorageDirectory(false, Storage.StorageType.Downloads);
    }

    /** The file under dir holding the same bytes as the stand-in's media file, or null. */
    public File landed(File dir, String mediaPath) throws Exception {
        // The desktop bytes are read first; a missing media file throws rather than returning
        // null.
        byte[] desktop = Files.readAllBytes(new File(app.media, mediaPath).toPath());
        String name = new File(mediaPath).getName();
        if (!dir.exists()) {
            return null;
        }
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            // A candidate is named exactly like the media file or ends in "_" plus that name, so
            // "3_notes.txt" also qualifies for "notes.txt". Its bytes must still equal the
            // desktop's, and the first such file found in the walk is returned.
            return files.map(java.nio.file.Path::toFile)
                    .filter(f -> f.isFile() && (f.getName().equals(name) || f.getName().endsWith("_" + name)))
                    .filter(f -> call(() -> Arrays.equals(desktop, Files.readAllBytes(f.toPath()))))
                    .findFirst().orElse(null);
        }
    }

    /** Waits until the queue is done and the files hold the stand-in's bytes. */
    public boolean waitDownloaded(String... mediaPaths) {
        // Both conditions must hold within 15 s: the transfer list is empty and every path has
        // landed with matching bytes.
        return AppHarness.waitFor(() -> call(() -> service.getTransferItems(null, false).isEmpty())
                && Stream.of(mediaPaths).allMatch(p -> call(() -> landed(downloads(), p) != null)), 15000);
    }

    /** A folder's child, after fetching the folder's listing as the file screens do. */
    public ZumoFile file(ZumoFile folder, String name) {
        // The refresh result is ignored. Only the first page, up to 100 entries at offset 0, is
        // searched, and with duplicate names the last one in that page is kept.
        call(() -> service.updateFileIfNecessary(folder, null));
        ZumoFile[] found = new ZumoFile[1];
        AppHarness.waitFor(() -> call(() -> {
            for (ZumoFile f : service.pagedList(folder, 100, 0, ViewFilter.getUnfilteredViewFilter())) {
                if (name.equals(f.getFileName())) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        }), 10000);
        assertNotNull(name, found[0]);
        return found[0];
    }

    public ZumoFile file(String path) throws Exception {
        ZumoFile f = service.getServerRoot(StandInServer.SERVER_ID);
        for (String name : path.split("/")) {
            f = file(f, name);
        }
        return f;
    }

    /** Chooses "select several" from a list screen's options menu, as the framework shows it. */
    public static void selectSeveral(Activity screen) {
        Menu menu = new RoboMenu(screen);
        // Create then prepare, in the framework's order, so that items shown or hidden in prepare
        // are reflected before the lookup.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(8);
        assertNotNull("select several offered", item);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The action mode a list screen is in after the user chose "select several". */
    public static ActionMode selectionMode(Activity screen) throws Exception {
        // Reads the fragment's private mMultiSelect field and then that object's mMode field.
        // Fragments of other types are skipped, and the first fragment with a non-null
        // mMultiSelect supplies the mode.
        Field multiSelect = ZumoListFragment.class.getDeclaredField("mMultiSelect");
        multiSelect.setAccessible(true);
        for (Fragment fragment : screen.getFragmentManager().getFragments()) {
            Object support = fragment instanceof ZumoListFragment ? multiSelect.get(fragment) : null;
            if (support != null) {
                Field mode = support.getClass().getDeclaredField("mMode");
                mode.setAccessible(true);
                return (ActionMode) mode.get(support);
            }
        }
        throw new AssertionError("not selecting");
    }

    public Activity browse(CategoryInfo.Category category, String musicTab) {
        if (musicTab != null) {
            // commit() writes synchronously, so the launched screen reads this tab name.
            PreferenceManager.getDefaultSharedPreferences(AppHarness.context()).edit().putString(
                    "com.elrador.droid.activities.music.MusicTabsManager.TAB_POSITION_PREFERENCE",
                    musicTab).commit();
        }
        Intent intent = new Intent(AppHarness.context(), ZumoMainNavActivity.class)
                .putExtra("com.elrador.droid.activities.ZumoTabActivity.GoHome", category);
        // Launches through the harness and returns the created activity.
        return app.launch(ZumoMainNavActivity.class, intent).get();
    }

    /** Taps a folder row and opens the folder screen the app starts. */
    public Activity openFolder(Activity screen, String folder) {
        tap(row(screen, folder));
        // Takes the intent the tap started; null means the tap opened nothing, which fails the
        // assertion.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        return app.launch(FolderListActivity.class, next).get();
    }

    public static View row(Activity screen, String text) {
        View[] found = new View[1];
        // Polls for up to 10 s because list rows may be filled after the screen is created.
        AppHarness.waitFor(() -> (found[0] = row(screen.getWindow().getDecorView(), text)) != null, 10000);
        assertNotNull("no row " + text, found[0]);
        return found[0];
    }

    private static View row(View v, String text) {
        // Hidden views and everything under them are never searched.
        if (v == null || !v.isShown()) {
            return null;
        }
        // A row is a direct child of an AbsListView whose shown texts include the text. The search
        // is depth-first, and the first match in child order wins.
        if (v.getParent() instanceof AbsListView && AppHarness.shownTexts(v).contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    public static void tap(View row) {
        AbsListView list = (AbsListView) row.getParent();
        // Clicking through the list rather than the view fires the list's item-click listener with
        // the row's position and id.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /** Long-presses a row and returns the titles of the context menu shown. */
    public static List<String> contextMenu(View row) {
        assertTrue(row.performLongClick());
        // The latest dialog is taken to be the context menu, an AlertDialog whose list items are
        // MenuItems; it stays open for choose.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    public static void choose(String title) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Only the first item with exactly this title is clicked; no match fails the test.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no menu item " + title);
    }

    public void stop() {
        app.stop();
    }
}
