/*
 * Declares the callback through which the music player reports song selection, playback state,
 * buffering and errors, as a Binder interface. Most calls carry the ZumoSong concerned. An
 * implementer subclasses Stub, which acts as its own binder.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoSong;

/**
 * Passed to ZumoService to learn when the music player changes state; errorType is a
 * MusicPlayerError ordinal.
 */
public interface IZumoServicePlayerCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServicePlayerCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServicePlayerCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void onSongSelected(ZumoSong song) throws RemoteException;
    public void onPlaybackStarted(ZumoSong song) throws RemoteException;
    public void onPlaybackPaused(ZumoSong song) throws RemoteException;
    /**
     * Carries no song; clearMusicList tells whether the list of songs should be emptied along with
     * stopping.
     */
    public void onPlaybackStopped(boolean clearMusicList) throws RemoteException;
    /**
     * percent is the buffering progress, for example 40 when 40 percent is buffered.
     */
    public void onBufferingUpdate(int percent) throws RemoteException;
    /**
     * what and extra are passed next to errorType as further error codes.
     */
    public void onPlaybackError(ZumoSong song, int errorType, int what, int extra) throws RemoteException;
}
