package com.elrador.droid.autoupload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.AppHarness;
import com.elrador.droid.autoupload.fsm.FSMContext;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.LocalMusicSyncService;
import com.elrador.droid.services.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Test rig for auto-upload jobs: the app against the stand-in, a fake MediaStore, Wi-Fi and
 * battery state, and a pump that runs the intents the app starts for its IntentServices.
 */
public class AutoUploadRig {
    public final AppHarness app;
    public final FakeMediaStore media = FakeMediaStore.install();
    public final Context ctx = AppHarness.context();
    /** The camera folder on the device's storage. */
    public final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    public IZumoService service;

    public AutoUploadRig() throws IOException {
        app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        camera.mkdirs();
        setWifi(true);
        setCharging(false);
    }

    /** Signs in through the service's binder and waits until the desktop server is reachable. */
    public IZumoService signIn() throws Exception {
        service = IZumoService.Stub.asInterface(app.startService().onBind(null));
        AppHarness.waitFor(() -> call(() -> service.isStarted()), 10000);
        service.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null);
        if (!pumpUntil(() -> call(() -> desktop() != null && desktop().isReachable()), 30000)) {
            throw new AssertionError("desktop server never reachable");
        }
        return service;
    }

    private LocalServerStatus desktop() throws Exception {
        for (LocalServerStatus s : service.getLocalServerInfo()) {
            if (s.getServerId().equals(StandInServer.SERVER_ID)) {
                return s;
            }
        }
        return null;
    }

    /** Auto upload switched on, to the stand-in's desktop server when chooseHost. */
    public void enable(boolean chooseHost) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("auto_upload", true)
                .putString("auto_upload_location", chooseHost ? StandInServer.SERVER_ID : null).commit();
    }

    /**
     * The first media broadcast of the process, which starts auto upload (sent without its file:
     * data, as Robolectric registers manifest receivers by action only).
     */
    public void start() {
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        if (!pumpUntil(() -> handled.contains("START_AUTOUPLOAD_SERVICE"), 30000)) {
            throw new AssertionError("auto upload not started");
        }
    }

    /** A photo taken with the camera: the file and its MediaStore row. */
    public long addPhoto(String name, long taken) throws IOException {
        File f = new File(camera, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(("photo " + name).getBytes());
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return Long.parseLong(ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                .getLastPathSegment());
    }

    public File uploaded(String name) {
        return new File(app.media, StandInServer.AUTO_UPLOAD_FOLDER + "/" + name);
    }

    /** Rows in the upload queue. */
    public int queued() {
        File db = ctx.getDatabasePath("uploadQueue.db");
        if (!db.exists()) {
            return 0;
        }
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = d.rawQuery("SELECT _ID FROM Uploads", null)) {
            return c.getCount();
        } catch (SQLiteException e) {
            return 0; // not created yet
        }
    }

    public String state() {
        return FSMContext.getInstance().getState().getClass().getSimpleName();
    }

    public void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", connected));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** The sticky battery state (plugged into AC or on battery). */
    public void setCharging(boolean plugged) {
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** The actions UploadService has handled, in order (without their common prefix). */
    public static final List<String> handled = new CopyOnWriteArrayList<String>();

    /** Runs the next intent started for UploadService or LocalMusicSyncService; false when none is left. */
    public static boolean runNext() {
        Application a = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(a).getNextStartedService()) != null) {
            String target = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (target.equals(UploadService.class.getName())) {
                handled.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(UploadService.class, i).create().handleIntent();
                return true;
            } else if (target.equals(LocalMusicSyncService.class.getName())) {
                Robolectric.buildIntentService(LocalMusicSyncService.class, i).create().handleIntent();
                return true;
            }
        }
        return false;
    }

    /** Runs started intents one by one, and the main looper, until the condition holds. */
    public static boolean pumpUntil(BooleanSupplier condition, long ms) {
        return AppHarness.waitFor(() -> {
            while (!condition.getAsBoolean()) {
                if (!runNext()) {
                    return false;
                }
            }
            return true;
        }, ms);
    }

    /** An auto-upload action for UploadService, as the app sends them. */
    public Intent action(String name) {
        return new Intent("com.elrador.droid.service.autoupload." + name, null, ctx, UploadService.class);
    }

    public interface Check {
        boolean get() throws Exception;
    }

    public static boolean call(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    public NotificationManager notifications() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
