/*
 * Drives one MediaPlayer for queue items whose media IDs end in a MediaStore track ID, and keeps
 * its output in step with audio focus. play, pause and stop set the wish to play and manage the
 * player. Focus changes and onPrepared update mAudioFocus and mPrepared. All of them end in
 * configMediaPlayerState, which alone starts, pauses or ducks a prepared player and reports
 * STATE_PLAYING or STATE_PAUSED. Loading reports STATE_BUFFERING and stop reports STATE_STOPPED;
 * an error sets STATE_ERROR and reaches the callback through onError. The player is created lazily
 * and released by stop.
 */
package com.zalrirel.android.app.base.service.music2;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.zalrirel.android.util.LogExt;

/**
 * Plays one queue item at a time with a MediaPlayer, holding audio focus while playback is
 * wanted, and reports its PlaybackStateCompat.STATE_* value through Callback. Must be used on the
 * main thread; the MediaPlayer and focus callbacks arrive there too.
 */
public class Playback implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "Playback";

    // Volume while another app holds focus but lets us duck, the same level the music package uses.
    private static final float VOLUME_DUCK = 0.1f;
    private static final float VOLUME_NORMAL = 1.0f;

    /**
     * Ordered by how much output is allowed: configMediaPlayerState pauses on NO_DUCK, plays at
     * the 0.1 duck volume on CAN_DUCK, and plays at full volume when FOCUSED.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    public interface Callback {
        /**
         * The current item played to its end. The receiver answers with play or stop.
         */
        void onCompletion();

        /**
         * @param state the new PlaybackStateCompat.STATE_* value, also returned by getState.
         */
        void onPlaybackStatusChanged(int state);

        /**
         * Playback failed; getState returns STATE_ERROR until the next play.
         */
        void onError(String error);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private Callback mCallback;

    /**
     * Starts at 0, which is PlaybackStateCompat.STATE_NONE, until the first play, pause, stop,
     * error or setState.
     */
    private int mState;
    /**
     * Whether playback is wanted: set by play, cleared by pause, stop, an error and a permanent
     * focus loss. A transient focus loss keeps it, so playback resumes when focus returns.
     */
    private boolean mPlayOnFocusGain;
    /**
     * Starts with no focus. Only tryToGetAudioFocus and onAudioFocusChange raise it.
     */
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    /**
     * True from onPrepared until the stream ends, fails or the player is reset or released; only
     * then can the player be started, paused or asked for its position.
     */
    private boolean mPrepared;
    /**
     * The hierarchy-aware media ID of the item loaded in the player.
     */
    private String mCurrentMediaId;

    /**
     * The stream is opened from the item's media ID, so the provider is not consulted here.
     */
    public Playback(Context context, MusicProvider musicProvider) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Creates the media player ahead of the first play; play creates it again after stop has
     * released it.
     */
    public void start() {
        createMediaPlayerIfNeeded();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Overwrites the state without notifying the callback or touching the player.
     */
    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    /**
     * True while a stream is loaded, so getCurrentStreamPosition has a position to report.
     */
    public boolean isConnected() {
        // Both checks are needed: after stop the player is null, and between reset and onPrepared
        // it exists but cannot report a position.
        return mMediaPlayer != null && mPrepared;
    }

    /**
     * Position in ms of the loaded stream, or PLAYBACK_POSITION_UNKNOWN when none is loaded.
     */
    public long getCurrentStreamPosition() {
        if (isConnected()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    /**
     * True while playback is wanted: playing, buffering, or paused only by a transient focus
     * loss.
     */
    public boolean isPlaying() {
        return mPlayOnFocusGain || mState == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * Plays the item from its start, or resumes it when the same item is still loaded (paused or
     * playing). Reports STATE_BUFFERING while a new stream is prepared, then STATE_PLAYING, or
     * STATE_PAUSED when audio focus is not granted.
     */
    public void play(MediaSessionCompat.QueueItem item) {
        // Set before asking for focus, so a refused request can clear it again inside
        // tryToGetAudioFocus.
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        String mediaId = item.getDescription().getMediaId();
        // Whole hierarchy-aware IDs are compared, so "__ALL__/all|42" and "__BY_ARTIST__/Adele|42"
        // count as different and the stream is reloaded.
        boolean mediaHasChanged = !TextUtils.equals(mediaId, mCurrentMediaId);
        // For example, the same item paused with the stream prepared resumes in place. After
        // onCompletion, mPrepared is false, so the same item reloads from its start.
        if (!mediaHasChanged && isConnected()
                && (mState == PlaybackStateCompat.STATE_PAUSED || mState == PlaybackStateCompat.STATE_PLAYING)) {
            configMediaPlayerState();
            return;
        }

        mCurrentMediaId = mediaId;
        LogExt.d(TAG, "play: loading mediaId=" + mediaId);
        try {
            // A non-leaf ID makes extractMusicIDFromMediaID return null, and Long.parseLong(null)
            // throws NumberFormatException, which the catch below turns into an error.
            long songId = Long.parseLong(MediaIDHelper.extractMusicIDFromMediaID(mediaId));
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            createMediaPlayerIfNeeded();
            // reset returns the player to idle, so setDataSource is allowed even while a stream is
            // loaded or playing. mPrepared is cleared to match.
            mMediaPlayer.reset();
            mPrepared = false;
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mContext, uri);
            // Asynchronous: onPrepared starts playback, or leaves it paused without focus.
            mMediaPlayer.prepareAsync();
            // onPrepared is delivered on this same main thread, so it cannot overwrite BUFFERING
            // before this line runs. An exception above skips BUFFERING and goes straight to the
            // error.
            mState = PlaybackStateCompat.STATE_BUFFERING;
            notifyStateChanged();
        } catch (Exception e) {
            // A media ID without a decimal music ID, or a source that cannot be opened.
            LogExt.e(TAG, "Exception playing mediaId=" + mediaId, e);
            handleError("Cannot play " + mediaId + ": " + e);
        }
    }

    /**
     * Pauses the loaded stream, or, while it is still preparing, makes it stay paused once
     * prepared. Audio focus is kept.
     */
    public void pause() {
        // Cleared first, so configMediaPlayerState pauses now and a later onPrepared leaves the
        // stream paused too.
        mPlayOnFocusGain = false;
        if (isConnected()) {
            configMediaPlayerState();
            return;
        }
        // Only BUFFERING becomes PAUSED. Any other state, such as STOPPED or ERROR, is reported
        // again unchanged.
        if (mState == PlaybackStateCompat.STATE_BUFFERING) {
            mState = PlaybackStateCompat.STATE_PAUSED;
        }
        notifyStateChanged();
    }

    /**
     * Moves to STATE_STOPPED, gives up audio focus and releases the media player.
     *
     * @param notifyListeners whether Callback.onPlaybackStatusChanged is called.
     */
    public void stop(boolean notifyListeners) {
        mState = PlaybackStateCompat.STATE_STOPPED;
        // Cleared so that no later focus callback wants playback again. With the player released,
        // configMediaPlayerState would return early anyway.
        mPlayOnFocusGain = false;
        if (notifyListeners) {
            notifyStateChanged();
        }
        giveUpAudioFocus();
        releaseMediaPlayer();
    }

    private void notifyStateChanged() {
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    /**
     * The player is kept but counts as unloaded while mPrepared is false, so the next play reloads
     * even the same item.
     */
    private void handleError(String error) {
        mState = PlaybackStateCompat.STATE_ERROR;
        mPlayOnFocusGain = false;
        mPrepared = false;
        giveUpAudioFocus();
        if (mCallback != null) {
            mCallback.onError(error);
        }
    }

    private void createMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // The partial wake lock keeps the CPU on while playing with the screen off.
            mMediaPlayer.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        }
    }

    /**
     * mCurrentMediaId is cleared, so the next play of any item loads it afresh.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mCurrentMediaId = null;
    }

    private void tryToGetAudioFocus() {
        // Only a full grant skips the request; a ducked or lost focus asks again.
        if (mAudioFocus == AUDIO_FOCUSED) {
            return;
        }
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_FOCUSED;
        } else {
            // A refused request brings no later focus callback, so playback is not left pending:
            // the item loads paused and a later play asks again.
            LogExt.w(TAG, "Audio focus request refused");
            mPlayOnFocusGain = false;
        }
    }

    private void giveUpAudioFocus() {
        // Abandoned even after a focus loss, which leaves this listener registered until then.
        mAudioManager.abandonAudioFocus(this);
        mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    }

    /**
     * Starts, pauses or ducks the loaded stream to match mPlayOnFocusGain and the focus held, and
     * reports the resulting state. Does nothing before the stream is prepared; onPrepared calls
     * it again.
     */
    private void configMediaPlayerState() {
        if (!isConnected()) {
            return;
        }
        // Playback wanted and FOCUSED plays at full volume, wanted and CAN_DUCK plays at the duck
        // volume, and NO_DUCK or not wanted pauses.
        if (!mPlayOnFocusGain || mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            mState = PlaybackStateCompat.STATE_PAUSED;
        } else {
            float volume = mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK ? VOLUME_DUCK : VOLUME_NORMAL;
            // Set on every pass, so regaining focus after a duck restores full volume.
            mMediaPlayer.setVolume(volume, volume);
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            mState = PlaybackStateCompat.STATE_PLAYING;
        }
        notifyStateChanged();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogExt.d(TAG, "onAudioFocusChange(" + focusChange + ")");
        // A transient loss pauses but keeps mPlayOnFocusGain, so the following GAIN resumes
        // playback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AUDIO_FOCUSED;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mAudioFocus = AUDIO_NO_FOCUS_CAN_DUCK;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Another player took over for good; no gain follows, so playback is not resumed.
                mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
                mPlayOnFocusGain = false;
                break;
            default:
                // Other focus values change nothing and skip the reconfiguration.
                return;
        }
        configMediaPlayerState();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        LogExt.d(TAG, "onPrepared");
        mPrepared = true;
        // Starts playback, or leaves it paused if pause was called while preparing or focus was
        // refused.
        configMediaPlayerState();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        LogExt.d(TAG, "onCompletion");
        // The stream is used up: a play of the same item loads it again from its start. The
        // state is left for the callback's answer, play or stop, to set.
        mPrepared = false;
        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LogExt.e(TAG, "MediaPlayer error: what=" + what + ", extra=" + extra);
        handleError("MediaPlayer error " + what + " (" + extra + ")");
        // Handled, so MediaPlayer does not call onCompletion after it.
        return true;
    }
}
