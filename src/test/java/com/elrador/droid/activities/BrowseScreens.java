package com.elrador.droid.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.elrador.api.parcelable.MetadataCounts;
import com.elrador.droid.AppHarness;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.ZumoService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives the browse screens (Photos, Videos, Files) as a user does, against the stand-in, on a
 * device with mounted storage where ZumoService runs (test helper).
 */
public class BrowseScreens {
    public final AppHarness app;
    private final IZumoService service;

    /** Precondition of the browse jobs: the user signed in through the service, media synced. */
    public BrowseScreens(File media) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = new AppHarness(media, AppHarness.users());
        ZumoService running = app.startService();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(AppHarness.context(), ZumoService.class);
        shadowOf((ActivityManager) AppHarness.context().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        service = IZumoService.Stub.asInterface(running.onBind(null));
        assertTrue(AppHarness.waitFor(() -> {
            try {
                return service.isStarted();
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertNull(service.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null));
        assertTrue("media synced", AppHarness.waitFor(() -> {
            try {
                MetadataCounts c = service.getTotalMetadataCounts();
                return c != null && c.getPhotoCount() == 3 && c.getVideoCount() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }

    /** The sample media, its videos given MP4 headers (duration, size) as real videos have. */
    public static File media() throws IOException {
        File media = AppHarness.sampleMedia();
        mp4(new File(media, "Videos/trip.mp4"), 65);
        mp4(new File(media, "Videos/Holiday/party.mp4"), 125);
        return media;
    }

    private static void mp4(File file, int seconds) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(236);
        b.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes());
        b.putInt(216).put("moov".getBytes());
        b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0);
        b.putInt(1000).putInt(seconds * 1000);
        b.position(b.position() + 80);
        b.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes()).putInt(0);
        b.position(b.position() + 72);
        b.putInt(320 << 16).putInt(240 << 16);
        Files.write(file.toPath(), b.array());
    }

    /** ZumoMainNavActivity on a category, as the dashboard's Photos or Videos row opens it. */
    public Activity browse(CategoryInfo.Category category) {
        return browse(category, null);
    }

    /** ZumoMainNavActivity on a category and server, as the dashboard's device row opens it. */
    public Activity browse(CategoryInfo.Category category, String serverId) {
        Intent intent = new Intent(AppHarness.context(), ZumoMainNavActivity.class);
        intent.putExtra("com.elrador.droid.activities.ZumoTabActivity.GoHome", category);
        if (serverId != null) {
            intent.putExtra("com.elrador.constants.ZDConstants.serverId", serverId);
        }
        return app.launch(ZumoMainNavActivity.class, intent).get();
    }

    /** Launches the activity the app started last, with the app's intent. */
    @SuppressWarnings("unchecked")
    public Activity follow() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        Class<?> type = Class.forName(next.getComponent().getClassName());
        return app.launch((Class<Activity>) type, next).get();
    }

    /** The list or grid of the screen once it shows the text. */
    public static AbsListView list(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        assertTrue("'" + text + "' in " + AppHarness.shownTexts(root),
                AppHarness.waitFor(() -> listShowing(root, text) != null, 10000));
        return listShowing(root, text);
    }

    /** The innermost list or grid showing the text. */
    private static AbsListView listShowing(View v, String text) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AbsListView found = listShowing(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return v instanceof AbsListView && v.isShown() && AppHarness.shownTexts(v).contains(text)
                ? (AbsListView) v : null;
    }

    /** Taps the item of a list or grid that shows the text. */
    public static void tap(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.shownTexts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no '" + text + "' in " + AppHarness.shownTexts(list));
    }

    /** The texts shown, in order, that are among the given ones. */
    public static List<String> shownOf(View root, String... texts) {
        List<String> shown = new ArrayList<String>(AppHarness.shownTexts(root));
        shown.retainAll(Arrays.asList(texts));
        return shown;
    }

    /** The thumbnail file the app cached for a file id at a size, or null. */
    public static File cachedThumbnail(long fileId, int size) {
        String name = fileId + "." + size + "x" + size + ".thumb";
        File found = find(AppHarness.context().getExternalCacheDir(), name);
        try {
            // The app writes the file in place: it counts once an image can be read from it.
            return found != null && ImageIO.read(found) != null ? found : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], name)
                    : files[i].getName().equals(name) ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
