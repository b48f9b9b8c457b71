/*
 * A bound Android service that owns one AdvancedMusicPlayer from onCreate to onDestroy. Clients
 * bind, get the service through LocalBinder, and call playback and loop controls, which delegate
 * to the player. The player's update events come back through onUpdate, are mapped to this
 * service's UpdateEvent, and are sent to every registered listener. Favourite handling goes
 * through MusicConfig using the service as the Context. START_STICKY asks the system to recreate
 * the service if it is killed while started.
 */
package com.zalrirel.android.app.base.service.music;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.List;

public class ServiceMusic extends Service implements AdvancedMusicPlayer.Listener {
    private static final String TAG = "ServiceMusic";

    private final IBinder mBinder = new LocalBinder();
    private AdvancedMusicPlayer mMusicPlayer;

    /**
     * Guarded by its own lock; listeners must not register or unregister from inside onUpdate,
     * since the list is iterated directly while notifying.
     */
    private final List<Listener> mListenerList = new ArrayList<Listener>();

    public class LocalBinder extends Binder {
        public ServiceMusic getService() {
            return ServiceMusic.this;
        }
    }

    public interface Listener {
        public void onUpdate(UpdateEvent updateEvent);
    }

    public enum UpdateEvent {
        SONG,
        LOOP_METHOD,
        PLAY_STATE,
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        LogExt.d(TAG, "onCreate()");
        mMusicPlayer = new AdvancedMusicPlayer(getApplicationContext());
        mMusicPlayer.setListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogExt.d(TAG, "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogExt.d(TAG, "onDestroy()");
        // The player is created in onCreate and released here, so it lives exactly as long as the
        // service.
        mMusicPlayer.release();
    }

    public AdvancedMusicPlayer.LoopMethod getLoopMethod() {
        return mMusicPlayer.getLoopMethod();
    }

    public long getCurrentSongId() {
        return mMusicPlayer.getCurrentSongId();
    }

    public boolean isPlaying() {
        return mMusicPlayer.isPlaying();
    }

    public void registerListener(Listener listener) {
        synchronized (mListenerList) {
            mListenerList.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    private void notifyListener(UpdateEvent updateEvent) {
        synchronized (mListenerList) {
            // Listeners are called in registration order while the lock is held, so a slow
            // listener delays register and unregister on other threads.
            for (Listener listener : mListenerList) {
                listener.onUpdate(updateEvent);
            }
        }
    }

    public void play(long currentSongId, long songIdListId, long songPosition) {
        mMusicPlayer.play(currentSongId, songIdListId, songPosition, false);
    }

    public void changePlayState() {
        mMusicPlayer.changePlayState();
    }

    public void previousSong() {
        mMusicPlayer.previousSong();
    }

    public void nextSong() {
        mMusicPlayer.nextSong();
    }

    public void changeLoopMethod() {
        mMusicPlayer.changeLoopMethod();
    }

    @Override
    public void onUpdate(AdvancedMusicPlayer.UpdateEvent updateEvent) {
        // Each player event maps to the service event of the same name; any other value is
        // ignored.
        switch (updateEvent) {
            case LOOP_METHOD:
                notifyListener(UpdateEvent.LOOP_METHOD);
                break;
            case SONG:
                notifyListener(UpdateEvent.SONG);
                break;
            case PLAY_STATE:
                notifyListener(UpdateEvent.PLAY_STATE);
                break;
            default:
                break;
        }
    }

    public boolean isFavorite(long songId) {
        return MusicConfig.isFavorite(this, songId);
    }

    public void toggleFavorite(long songId) {
        MusicConfig.toggleFavorite(this, songId);
    }

    public List<Long> getFavoriteSongIdList() {
        return MusicConfig.getFavoriteSongIdList(this);
    }

    public void playFavorite(long songId) {
        // Differs from play only in its arguments: -1 for the list id and position, and true for
        // the final flag.
        mMusicPlayer.play(songId, -1L, -1L, true);
    }
}
