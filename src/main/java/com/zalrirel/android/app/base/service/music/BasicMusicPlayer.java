/*
 * Wraps an Android MediaPlayer in a state machine whose states mirror the player's lifecycle. Each
 * public command is passed to the current state object. That object either moves to another state
 * through setState, which calls leave on the old state and enter on the new one, or throws
 * RuntimeException when the command is not allowed there. Entering a state makes the matching
 * MediaPlayer call and reports the new State to the Listener. Player callbacks go through the same
 * current state. Typical order: setDataSource, prepare, start, then pause or stop; reset returns
 * to IDLE and release ends the player.
 */
package com.zalrirel.android.app.base.service.music;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.zalrirel.android.util.LogExt;

class BasicMusicPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "BasicMusicPlayer";

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private Listener mListener;

    /**
     * One instance per state, shared for the player's life; setState compares them by identity.
     */
    private StateInterface mIdleState = new IdleState();
    private StateInterface mInitializedState = new InitializedState();
    private StateInterface mPreparingState = new PreparingState();
    private StateInterface mPreparedState = new PreparedState();
    private StateInterface mStartedState = new StartedState();
    private StateInterface mPlaybackCompletedState = new PlaybackCompletedState();
    private StateInterface mPausedState = new PausedState();
    private StateInterface mStoppedState = new StoppedState();
    private StateInterface mErrorState = new ErrorState();
    private StateInterface mEndState = new EndState();
    /**
     * Starts as IDLE without calling enter, so construction reports no state to the listener.
     */
    private StateInterface mCurrentState = mIdleState;

    /**
     * Holds -1 while no song is set; IdleState.enter sets it back to -1.
     */
    private long mSongId = -1;
    /**
     * Error codes stay at -1 until the first error, then keep the latest values, including after a
     * reset.
     */
    private int mError = -1;
    private int mErrorExtra = -1;
    /**
     * Kept so StartedState.enter can apply the latest volume even when it was set in a state that
     * did not apply it.
     */
    private float mVolume = 1.0f;

    /**
     * Reported as the error code, with extra -1, when setting the data source throws in
     * InitializedState.enter.
     */
    public static final int MEDIA_ERROR_INVALID_SOURCE = 1000000;

    public BasicMusicPlayer(Context context) {
        mContext = context;
        initMediaPlayer();
    }

    /**
     * Registers this object for the prepared, completion and error callbacks, which then pass
     * through the current state.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void notifyListener(State state) {
        if (mListener != null) {
            mListener.onStateChange(state);
        }
    }

    public long getSongId() {
        return mSongId;
    }

    public int getLastError() {
        return mError;
    }

    public int getLastErrorExtra() {
        return mErrorExtra;
    }

    /**
     * Commands and player callbacks are synchronized on this object, so a transition and its enter
     * work finish before another event is handled.
     */
    public synchronized void setDataSource(long songId) {
        mCurrentState.setDataSource(songId);
    }

    public synchronized void prepare() {
        mCurrentState.prepare();
    }

    public synchronized void start() {
        mCurrentState.start();
    }

    public synchronized void pause() {
        mCurrentState.pause();
    }

    public synchronized void stop() {
        mCurrentState.stop();
    }

    public synchronized void reset() {
        mCurrentState.reset();
    }

    public synchronized void release() {
        mCurrentState.release();
    }

    /**
     * The volume is stored even when the current state ignores it, as ErrorState does.
     */
    public void setVolume(float volume) {
        mVolume = volume;
        mCurrentState.setVolume(volume);
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from any MediaPlayer other than mMediaPlayer.
        if (mMediaPlayer != mediaPlayer) {
            return;
        }
        mCurrentState.onPrepared();
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
        if (mMediaPlayer != mediaPlayer) {
            return;
        }
        mCurrentState.onCompletion();
    }

    @Override
    public synchronized boolean onError(MediaPlayer mediaPlayer, int error, int extra) {
        if (mMediaPlayer != mediaPlayer) {
            return false;
        }
        mCurrentState.onError(error, extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion afterwards.
        return true;
    }

    ///////////////////////////////////////////////////////////
    // Music Player State Machine

    public enum State {
        IDLE,             // initial state, after construction or reset()
        INITIALIZED,      // setDataSource()
        PREPARING,        // prepareAsync()
        PREPARED,         // onPrepared()
        STARTED,          // after start()
        PLAYBACK_COMPLETED, // onCompletion()
        PAUSED,           // pause() from STARTED/PLAYBACK_COMPLETED state
        STOPPED,          // stop()
        ERROR,            // onError()
        END,
    }

    public State getState() {
        return mCurrentState.getState();
    }

    /**
     * Does nothing when the target is already current, so enter side effects are not repeated.
     * enter may itself change state: if setting the data source throws in InitializedState.enter,
     * onError moves on to ErrorState. That nested call works because mCurrentState is assigned
     * before enter runs.
     */
    private synchronized void setState(StateInterface newState) {
        LogExt.d(TAG, "setState(" + newState + "), while current state is " + mCurrentState);
        if (mCurrentState != newState) {
            mCurrentState.leave();
            mCurrentState = newState;
            mCurrentState.enter();
        }
    }

    public interface Listener {
        public void onStateChange(State newState);
    }

    private interface StateInterface {
        public void enter();
        public void leave();

        public void setDataSource(long songId);
        public void setVolume(float volume);
        public void prepare();
        public void start();
        public void pause();
        public void stop();
        public void reset();
        public void release();

        public void onError(int error, int extra);
        public void onCompletion();
        public void onPrepared();

        public State getState();
    }

    /**
     * Default behaviour for all states: commands not allowed in a state throw, reset and release
     * work from any state, and an error records its codes and moves to ErrorState.
     */
    private abstract class AbstractState implements StateInterface {
        public void setDataSource(long songId) {
            throw new RuntimeException();
        }
        public void setVolume(float volume) {
            mMediaPlayer.setVolume(volume, volume);
        }
        public void prepare() {
            throw new RuntimeException();
        }
        public void start() {
            throw new RuntimeException();
        }
        public void pause() {
            throw new RuntimeException();
        }
        public void stop() {
            throw new RuntimeException();
        }
        public void reset() {
            LogExt.d(TAG, "AbstractState.reset()");
            setState(mIdleState);
        }
        /**
         * EndState releases the MediaPlayer, records the state and notifies.
         */
        public void release() {
            setState(mEndState);
        }
        public void onCompletion() {
            // Do nothing
        }
        public void onError(int error, int extra) {
            mError = error;
            mErrorExtra = extra;
            setState(mErrorState);
        }
        public void onPrepared() {
            // Do nothing
        }
    }

    private class IdleState extends AbstractState {
        @Override
        public void enter() {
            LogExt.d(TAG, "IdleState.enter()");
            // Clears the song and resets the MediaPlayer, so a reset from any state, including
            // ERROR, leaves the player ready for a new data source.
            mSongId = -1;
            mMediaPlayer.reset();
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        @Override
        public void reset() {
            // Do nothing
        }

        @Override
        public void setDataSource(long songId) {
            LogExt.d(TAG, "IdleState.setDataSource(" + songId + ")");
            mSongId = songId;
            setState(mInitializedState);
        }

        @Override
        public State getState() {
            return State.IDLE;
        }
    }

    private class InitializedState extends AbstractState {
        @Override
        public void enter() {
            LogExt.d(TAG, "InitializedState.enter()");
            // Asks MediaPlayer to hold a partial wake lock, which keeps the CPU running while
            // audio plays.
            mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            // The song id is appended to the external audio media URI; for example, id 42 becomes
            // that content URI followed by "/42".
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSongId);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mMediaPlayer.setDataSource(mContext, uri);
                notifyListener(getState());
            } catch (Exception e) {
                LogExt.e(TAG, "song id is " + mSongId, e);
                // A failure reports ERROR to the listener instead of INITIALIZED.
                onError(MEDIA_ERROR_INVALID_SOURCE, -1);
            }
        }
        @Override
        public void leave() {
        }

        public void prepare() {
            LogExt.d(TAG, "InitializedState.prepare()");
            setState(mPreparingState);
        }

        @Override
        public State getState() {
            return State.INITIALIZED;
        }
    }

    private class PreparingState extends AbstractState {
        @Override
        public void enter() {
            // prepareAsync returns at once; the move to PREPARED happens only when the onPrepared
            // callback arrives, and until then only reset and release are accepted.
            mMediaPlayer.prepareAsync();
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        @Override
        public void onPrepared() {
            setState(mPreparedState);
        }
        @Override
        public State getState() {
            return State.PREPARING;
        }
    }

    private class PreparedState extends AbstractState {
        @Override
        public void enter() {
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        @Override
        public void start() {
            setState(mStartedState);
        }
        @Override
        public void stop() {
            setState(mStoppedState);
        }
        @Override
        public State getState() {
            return State.PREPARED;
        }
    }

    private class StartedState extends AbstractState {
        @Override
        public void enter() {
            // The stored volume is applied before playback begins, so a volume chosen while idle
            // or paused takes effect.
            mMediaPlayer.setVolume(mVolume, mVolume);
            mMediaPlayer.start();
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        @Override
        public void start() {
            // Already started, so it calls the player again without a transition; setState would
            // skip a same-state change anyway.
            mMediaPlayer.start();
        }
        @Override
        public void pause() {
            setState(mPausedState);
        }
        @Override
        public void stop() {
            setState(mStoppedState);
        }
        @Override
        public void onCompletion() {
            setState(mPlaybackCompletedState);
        }
        @Override
        public State getState() {
            return State.STARTED;
        }
    }

    private class PlaybackCompletedState extends AbstractState {
        @Override
        public void enter() {
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        /**
         * Re-entering StartedState calls MediaPlayer.start, which plays the finished track again
         * from its beginning.
         */
        @Override
        public void start() {
            setState(mStartedState);
        }
        @Override
        public void pause() {
            setState(mPausedState);
        }
        @Override
        public void stop() {
            setState(mStoppedState);
        }
        @Override
        public State getState() {
            return State.PLAYBACK_COMPLETED;
        }
    }

    private class PausedState extends AbstractState {
        @Override
        public void enter() {
            mMediaPlayer.pause();
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        /**
         * Pausing twice keeps the player paused and sends no second notification.
         */
        public void pause() {
            // Do nothing
        }

        @Override
        public void start() {
            setState(mStartedState);
        }
        @Override
        public void stop() {
            setState(mStoppedState);
        }
        @Override
        public State getState() {
            return State.PAUSED;
        }
    }

    private class StoppedState extends AbstractState {
        @Override
        public void enter() {
            mMediaPlayer.stop();
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        @Override
        public void start() {
            setState(mStartedState);
        }
        @Override
        public void stop() {
            // Do nothing
        }
        /**
         * A stopped MediaPlayer needs preparing again before it can play, so prepare goes back
         * through PreparingState.
         */
        @Override
        public void prepare() {
            setState(mPreparingState);
        }
        @Override
        public State getState() {
            return State.STOPPED;
        }
    }

    private class ErrorState extends AbstractState {
        @Override
        public void enter() {
            LogExt.d(TAG, "ErrorState.enter()");
            notifyListener(getState());
        }

        @Override
        public void leave() {
        }

        /**
         * Further errors update the stored codes and notify again without a transition; from here
         * only reset or release are accepted.
         */
        @Override
        public void onError(int error, int extra) {
            mError = error;
            mErrorExtra = extra;
            notifyListener(getState());
        }

        @Override
        public State getState() {
            return State.ERROR;
        }
        @Override
        public void setVolume(float volume) {
            // Do nothing
        }
    }

    private class EndState extends AbstractState {
        @Override
        public void enter() {
            // Releases the MediaPlayer. release is a no-op here, so the player is never released
            // twice, and late errors are ignored.
            mMediaPlayer.release();
            notifyListener(getState());
        }
        @Override
        public void leave() {
        }

        @Override
        public void release() {
            // Do nothing
        }
        @Override
        public void onError(int error, int extra) {
            // Do nothing
        }
        @Override
        public State getState() {
            return State.END;
        }
    }
}
