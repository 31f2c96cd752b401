/*
 * Maps hardware media keys to the app's play/pause, next and previous broadcast actions, sending
 * one broadcast per key press.
 */
package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns media button presses (headset, remote control) into the same broadcasts the playback
 * notification's controls send to ZumoService.
 */
public class ZumoMediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down events pass, so one press and release sends one broadcast rather than two.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset hook and the separate play and pause keys all map to the single
            // play/pause toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "com.elrador.droid.action.ACTION_PLAY_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "com.elrador.droid.action.ACTION_NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "com.elrador.droid.action.ACTION_PREV";
                break;
            // Any other key, stop included, sends nothing.
            default:
                return;
        }
        context.sendBroadcast(new Intent(action));
    }
}
