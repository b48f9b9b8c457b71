/*
 * Plays songs from the device's MediaStore through a BasicMusicPlayer, using a state machine built
 * from one object per playback state. The public request methods and the loader, audio-focus and
 * player callbacks each post a message to mHandler, which hands it to mCurrentState, so state code
 * and the play list run one message at a time. PlayRequest holds the last filter asked for.
 * PlayData holds the loaded cursor, the current row and song, and the loop method. Media keys
 * reach mMediaButtonEventReceiver through RemoteControlReceiver's rebroadcast while audio focus is
 * held, and release moves to EndState, which ignores every later message.
 */
package com.zalrirel.android.app.base.service.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.zalrirel.android.util.LogExt;

import java.util.List;
import java.util.Random;

/**
 * Each listener callback here only posts a message, so the real reaction always happens in the
 * current state on the handler's thread.
 */
class AdvancedMusicPlayer implements Loader.OnLoadCompleteListener<Cursor>,
        AudioManager.OnAudioFocusChangeListener, BasicMusicPlayer.Listener {
    private static final String TAG = "AdvancedMusicPlayer";

    /**
     * Only the song id column is queried; loadData and getSongId read nothing else from the
     * cursor.
     */
    private static final String[] SONG_PROJECTION = { MediaStore.Audio.Media._ID };
    /**
     * Id passed to registerListener for the single cursor loader this class runs.
     */
    private static final int ID_LOAD_CURSOR = 0;

    /**
     * Codes for the public requests; the object or argument each carries is read back in
     * handleMessage.
     */
    private static final int MSG_PLAY = 0;
    private static final int MSG_CHANGE_PLAY_STATE = 1;
    private static final int MSG_PREVIOUS_SONG = 2;
    private static final int MSG_NEXT_SONG = 3;
    private static final int MSG_RELEASE = 4;

    /**
     * Codes for callbacks that are moved onto the handler thread before a state sees them.
     */
    private static final int MSG_LOAD_CURSOR_COMPLETE = 5;
    private static final int MSG_AUDIO_FOCUS_CHANGE = 6;
    private static final int MSG_BASIC_MUSIC_PLAYER_STATE_CHANGE = 7;

    private AudioManager mAudioManager;
    private Context mContext;
    private BasicMusicPlayer mMusicPlayer;

    /**
     * Reused for every request and filled by set. Its default of -1 ids and no favorite makes
     * startLoadingPlayList query all songs.
     */
    private PlayRequest mPlayRequest = new PlayRequest();
    private PlayData mPlayData = new PlayData();

    /**
     * One instance per state. setState compares by identity, so these objects must not be replaced
     * while the player is in use.
     */
    private StateInterface mIdleState = new IdleState();
    private StateInterface mPlayState = new PlayState();
    private StateInterface mPlayFinishedState = new PlayFinishedState();
    private StateInterface mUserPausedState = new UserPausedState();
    private StateInterface mAudioFocusLossState = new AudioFocusLossState();
    private StateInterface mAudioFocusLossTransientState = new AudioFocusLossTransientState();
    private StateInterface mEndState = new EndState();
    /**
     * Starts idle: only play and release change anything until the first request.
     */
    private StateInterface mCurrentState = mIdleState;

    private Listener mListener;
    private ComponentName mMediaButtonEventReceiverComponentName;
    /**
     * Guards register and unregister so each runs once per pairing. Context.unregisterReceiver
     * throws for a receiver that is not registered.
     */
    private boolean mMediaButtonEventReceiverRegistered;

    /**
     * Making this object the BasicMusicPlayer's listener is what feeds prepare, start and song-end
     * events back into the state machine.
     */
    public AdvancedMusicPlayer(Context context) {
        mContext = context;
        mMediaButtonEventReceiverComponentName = new ComponentName(mContext,
                RemoteControlReceiver.class.getName());
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mMusicPlayer = new BasicMusicPlayer(context);
        mMusicPlayer.setListener(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void notifyListener(UpdateEvent updateEvent) {
        if (mListener != null) {
            mListener.onUpdate(updateEvent);
        }
    }

    /**
     * Reads a volatile field, so callers on other threads see the latest value written on the
     * handler thread.
     */
    public LoopMethod getLoopMethod() {
        return mPlayData.mLoopMethod;
    }

    public long getCurrentSongId() {
        return mPlayData.mCurrentSongId;
    }

    /**
     * True only in PlayState, which includes loading and preparing a song. It is false in the
     * focus-loss, paused and finished states.
     */
    public boolean isPlaying() {
        return mCurrentState == mPlayState;
    }

    /**
     * songId is the first song played, before the list finishes loading. A favorite request wins
     * over albumId, and albumId wins over artistId; a negative id means that filter is not used.
     */
    public void play(long songId, long artistId, long albumId, boolean favorite) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAY,
                new PlayRequest(songId, artistId, albumId, favorite)));
    }

    public void changePlayState() {
        mHandler.sendEmptyMessage(MSG_CHANGE_PLAY_STATE);
    }

    public void previousSong() {
        mHandler.sendEmptyMessage(MSG_PREVIOUS_SONG);
    }

    public void nextSong() {
        mHandler.sendEmptyMessage(MSG_NEXT_SONG);
    }

    /**
     * Runs directly on the caller's thread, not through the handler. It affects only the next
     * getNextSongId or getPreviousSongId call, not the song playing now.
     */
    public void changeLoopMethod() {
        mPlayData.changeLoopMethod();
        notifyListener(UpdateEvent.LOOP_METHOD);
    }

    /**
     * Queued like every other request, so earlier play or skip messages are handled before the
     * player is released.
     */
    public void release() {
        mHandler.sendEmptyMessage(MSG_RELEASE);
    }

    /**
     * Does nothing when the state is already current, so enter never runs twice in a row. The old
     * state leaves before the field changes, and enter may itself call setState again, as
     * PlayState.enter does when focus is refused.
     */
    private void setState(StateInterface state) {
        if (mCurrentState != state) {
            mCurrentState.leave();
            mCurrentState = state;
            state.enter();
        }
    }

    /**
     * Chooses one filter, in the order favorites, album, artist, else all songs, and sorts by
     * title so row order is play order. For example, album 12 gives selection "album_id=?" with
     * args ["12"]. The listener is registered before loading starts, and mDataLoading keeps
     * PlayState.enter from starting a second load.
     */
    private void startLoadingPlayList() {
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        if (mPlayRequest.mFavorite) {
            List<Long> favoriteSongs = MusicConfig.getFavoriteSongIdList(mContext);
            selection = getFavoriteSelection(favoriteSongs);
            selectionArgs = getFavoriteSelectionArgs(favoriteSongs);
        } else if (mPlayRequest.mAlbumId >= 0) {
            selectionArgs = new String[] { mPlayRequest.mAlbumId + "" };
            selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
        } else if (mPlayRequest.mArtistId >= 0) {
            selectionArgs = new String[] { mPlayRequest.mArtistId + "" };
            selection = MediaStore.Audio.Media.ARTIST_ID + "=?";
        }
        mPlayData.mCursorLoader = new CursorLoader(mContext, contentUri, SONG_PROJECTION,
                selection, selectionArgs, "title ASC");
        mPlayData.mCursorLoader.registerListener(ID_LOAD_CURSOR, this);
        mPlayData.mCursorLoader.startLoading();
        mPlayData.mDataLoading = true;
    }

    /**
     * Builds one placeholder per id to match getFavoriteSelectionArgs. For example, three ids give
     * "_id in (?,?,?)".
     */
    private String getFavoriteSelection(List<Long> songIds) {
        StringBuilder builder = new StringBuilder();
        builder.append(MediaStore.Audio.Media._ID + " in (?");
        for (int i = 1; i < songIds.size(); ++i) {
            builder.append(",?");
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Converts the ids to strings in list order, one per placeholder.
     */
    private String[] getFavoriteSelectionArgs(List<Long> songIds) {
        String[] selectionArgs = new String[songIds.size()];
        int i = 0;
        for (long songId : songIds) {
            selectionArgs[i++] = Long.toString(songId);
        }
        return selectionArgs;
    }

    /**
     * Asks for lasting focus on the music stream and returns true only when it is granted.
     * PlayState.enter goes to PlayFinishedState otherwise.
     */
    private boolean requestAudioFocus() {
        LogExt.d(TAG, "requestAudioFocus");
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            return true;
        } else {
            return false;
        }
    }

    private void abandonAudioFocus() {
        LogExt.d(TAG, "abandonAudioFocus()");
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Posts the loader together with the cursor so the handler can tell a result from a loader
     * that reset has already dropped.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_CURSOR_COMPLETE,
                new Object[] { loader, data }));
    }

    /**
     * Media-button registration follows focus at once here, outside the handler; a duckable loss
     * leaves it registered. The focus code then travels to the current state in arg1.
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            registerMediaButtonEventReceiver();
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            unregisterMediaButtonEventReceiver();
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            unregisterMediaButtonEventReceiver();
            break;
        default:
            break;
        }
        // The -1 in arg2 is not read by any state.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_AUDIO_FOCUS_CHANGE, focusChange, -1));
    }

    /**
     * Removing any still-queued player state means only the latest of several quick changes
     * reaches the current state.
     */
    @Override
    public void onStateChange(BasicMusicPlayer.State state) {
        mHandler.removeMessages(MSG_BASIC_MUSIC_PLAYER_STATE_CHANGE);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_BASIC_MUSIC_PLAYER_STATE_CHANGE, state));
    }

    /**
     * Registers the in-app receiver for the rebroadcast action first, then names
     * RemoteControlReceiver to AudioManager as the media-button target.
     */
    private void registerMediaButtonEventReceiver() {
        LogExt.d(TAG, "registerMediaButtonEventReceiver()");
        if (mMediaButtonEventReceiverRegistered) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter(
                RemoteControlReceiver.ACTION_SEND_MEDIA_BUTTON_EVENT);
        mContext.registerReceiver(mMediaButtonEventReceiver, intentFilter);
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mMediaButtonEventReceiverComponentName);
        LogExt.d(TAG, "done");
        mMediaButtonEventReceiverRegistered = true;
    }

    /**
     * Undoes registerMediaButtonEventReceiver in reverse order and clears the flag so a second
     * call returns early.
     */
    private void unregisterMediaButtonEventReceiver() {
        LogExt.d(TAG, "unregisterMediaButtonEventReceiver()");
        if (mMediaButtonEventReceiverRegistered == false) {
            return;
        }

        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(mMediaButtonEventReceiverComponentName);
        mContext.unregisterReceiver(mMediaButtonEventReceiver);
        LogExt.d(TAG, "done");
        mMediaButtonEventReceiverRegistered = false;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * constructor must run on a looper thread. Every state method runs from here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogExt.d(TAG, "handleMessage(" + msg.what + "), current state is " + mCurrentState);
            switch (msg.what) {
            case MSG_PLAY:
                mCurrentState.play((PlayRequest)msg.obj);
                break;
            case MSG_CHANGE_PLAY_STATE:
                mCurrentState.changePlayState();
                break;
            case MSG_PREVIOUS_SONG:
                mCurrentState.previousSong();
                break;
            case MSG_NEXT_SONG:
                mCurrentState.nextSong();
                break;
            case MSG_RELEASE:
                mCurrentState.release();
                break;
            // The cursor arrives as the second element, paired with the loader that produced it.
            case MSG_LOAD_CURSOR_COMPLETE:
                Object[] result = (Object[])msg.obj;
                Cursor loadedCursor = (Cursor)result[1];
                // A result from a loader that reset has dropped or replaced is closed here,
                // because no state will ever own that cursor.
                if (result[0] != mPlayData.mCursorLoader) {
                    if (loadedCursor != null) {
                        loadedCursor.close();
                    }
                    break;
                }
                // From here the cursor belongs to PlayData, and reset closes it later.
                mCurrentState.onLoadPlayDataComplete(loadedCursor);
                break;
            case MSG_AUDIO_FOCUS_CHANGE:
                mCurrentState.onAudioFocusChange(msg.arg1);
                break;
            case MSG_BASIC_MUSIC_PLAYER_STATE_CHANGE:
                mCurrentState.onBasicMusicPlayerStateChange((BasicMusicPlayer.State)msg.obj);
                break;
            }
        }
    };

    /**
     * Handles the key codes that RemoteControlReceiver rebroadcasts. Play and pause call setState
     * directly, while next and previous post messages. A missing extra reads as -1 and matches no
     * case.
     */
    private BroadcastReceiver mMediaButtonEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogExt.d(TAG, "onReceive(...)");
            int keyCode = intent.getIntExtra(RemoteControlReceiver.KEY_EVENT, -1);
            LogExt.d(TAG, "key code is " + keyCode);
            switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggle: pause if currently playing, otherwise enter PlayState, which resumes a
                // paused player or restarts the current song.
                if (isPlaying()) {
                    setState(mUserPausedState);
                } else {
                    setState(mPlayState);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                setState(mPlayState);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                setState(mUserPausedState);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                nextSong();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                previousSong();
                break;
            }
        }
    };

    /**
     * The loaded play list and the position in it. It is used only from the handler, apart from
     * the two volatile fields.
     */
    private class PlayData {

        /**
         * Marks "not set yet". It is distinct from -1, which as a position means the current song
         * was not found in the list and as a returned id means nothing more to play.
         */
        private static final int INVALID_VALUE = -1000;

        /**
         * Volatile because getLoopMethod and getCurrentSongId read these from callers' threads.
         */
        public volatile LoopMethod mLoopMethod = LoopMethod.ONCE;
        public volatile long mCurrentSongId = INVALID_VALUE;
        /**
         * INVALID_VALUE until loadData runs, -1 if the current song is not in the cursor,
         * otherwise that song's row.
         */
        public int mCurrentSongPosition = INVALID_VALUE;
        public CursorLoader mCursorLoader;
        public Cursor mCursor;
        /**
         * mDataLoading is set when a query starts, and mDataLoaded only after loadData runs, even
         * for a null or empty cursor.
         */
        public boolean mDataLoading;
        public boolean mDataLoaded;
        /**
         * Records that the first song ended or failed before the list arrived, so
         * onLoadPlayDataComplete can move on once it has the list.
         */
        public boolean mFirstSongFinished;

        public void changeLoopMethod() {
            mLoopMethod = getNextLoopMethod();
        }

        /**
         * Cycles ONCE, ALWAYS, CURRENT_SONG, RANDOM and back to ONCE. The enum has only these four
         * values, so the throw is reached only if a value is added.
         */
        public LoopMethod getNextLoopMethod() {
            switch (mPlayData.mLoopMethod) {
            case ONCE:
                return LoopMethod.ALWAYS;
            case ALWAYS:
                return LoopMethod.CURRENT_SONG;
            case CURRENT_SONG:
                return LoopMethod.RANDOM;
            case RANDOM:
                return LoopMethod.ONCE;
            }
            throw new RuntimeException("why here");
        }

        /**
         * Keeps the cursor and scans its rows for mCurrentSongId, which PlayState.enter sets
         * before this result can be handled. For example, if the song sits in row 3, the position
         * becomes 3. If no row matches, it becomes -1, so a later ONCE step moves to row 0.
         */
        public void loadData(Cursor cursor) {
            mCursor = cursor;
            if (mCursor == null) {
                LogExt.w(TAG, "fail to query");
            } else if (mCursor.moveToFirst()) {
                int columnIndex = mCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                do {
                    long songId = mCursor.getLong(columnIndex);
                    if (songId == mCurrentSongId) {
                        mCurrentSongPosition = mCursor.getPosition();
                        break;
                    }
                } while (mCursor.moveToNext());
                if (mCurrentSongPosition == INVALID_VALUE) {
                    mCurrentSongPosition = -1;
                }
            } else {
                LogExt.w(TAG, "no media on device");
            }
            mDataLoaded = true;
        }

        /**
         * Before the list loads, it returns the current id unchanged. A null cursor ends play in
         * ONCE and repeats the current song otherwise. Otherwise it moves the position and updates
         * mCurrentSongId as a side effect; callers treat a negative result as the end.
         */
        public long getNextSongId() {
            if (mDataLoaded == false) {
                return mCurrentSongId;
            }

            if (mCursor == null) {
                switch (mLoopMethod) {
                case ONCE:
                    return -1;
                case ALWAYS:
                case CURRENT_SONG:
                case RANDOM:
                    return mCurrentSongId;
                }
                throw new RuntimeException();
            }

            switch (mLoopMethod) {
            case ONCE:
                // With 5 rows and the position at 4, ONCE returns -1 and ALWAYS wraps to row 0.
                if (mCurrentSongPosition == mCursor.getCount() - 1) {
                    return -1;
                } else {
                    mCurrentSongId = getSongId(++mCurrentSongPosition);
                    return mCurrentSongId;
                }
            case ALWAYS:
                if (mCurrentSongPosition == mCursor.getCount() - 1) {
                    mCurrentSongPosition = 0;
                } else {
                    ++mCurrentSongPosition;
                }
                mCurrentSongId = getSongId(mCurrentSongPosition);
                return mCurrentSongId;
            case CURRENT_SONG:
                return mCurrentSongId;
            case RANDOM:
                // May pick the current song again, since any row is allowed. An empty cursor ends
                // play.
                if (mCursor.getCount() == 0) {
                    return -1;
                }
                Random random = new Random();
                mCurrentSongPosition = random
                        .nextInt(mPlayData.mCursor.getCount());
                mCurrentSongId = getSongId(mCurrentSongPosition);
                return mCurrentSongId;
            }
            throw new RuntimeException();
        }

        /**
         * Returns -1 when moveToPosition fails, which callers read as nothing to play.
         */
        private long getSongId(int position) {
            long songId = -1;
            if (mPlayData.mCursor.moveToPosition(position)) {
                int columnIndex = mPlayData.mCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                songId = mPlayData.mCursor.getLong(columnIndex);
            }
            return songId;
        }

        /**
         * Mirrors getNextSongId going backwards. In ONCE, a position of 0 or -1 (song not found)
         * ends play, while ALWAYS wraps from row 0 to the last row, for example to row 4 of 5.
         * RANDOM picks any row, as it does going forward.
         */
        public long getPreviousSongId() {
            if (mDataLoaded == false) {
                return mCurrentSongId;
            }

            if (mCursor == null) {
                switch (mLoopMethod) {
                case ONCE:
                    return -1;
                case ALWAYS:
                case CURRENT_SONG:
                case RANDOM:
                    return mCurrentSongId;
                }
                throw new RuntimeException();
            }

            switch (mLoopMethod) {
            case ONCE:
                if (mCurrentSongPosition <= 0) {
                    return -1;
                } else {
                    mCurrentSongId = getSongId(--mCurrentSongPosition);
                    return mCurrentSongId;
                }
            case ALWAYS:
                if (mCurrentSongPosition == 0) {
                    mCurrentSongPosition = mCursor.getCount() - 1;
                } else {
                    --mCurrentSongPosition;
                }
                mCurrentSongId = getSongId(mCurrentSongPosition);
                return mCurrentSongId;
            case CURRENT_SONG:
                return mCurrentSongId;
            case RANDOM:
                if (mCursor.getCount() == 0) {
                    return -1;
                }
                Random random = new Random();
                mCurrentSongPosition = random
                        .nextInt(mPlayData.mCursor.getCount());
                mCurrentSongId = getSongId(mCurrentSongPosition);
                return mCurrentSongId;
            }
            throw new RuntimeException();
        }

        /**
         * Run before each new request and at release. Dropping mCursorLoader makes the handler
         * close any result still queued from the old loader, and the old cursor is closed here.
         * The loop method is kept on purpose across requests.
         */
        public void reset(Loader.OnLoadCompleteListener<Cursor> listener) {
            if (mCursorLoader != null) {
                mCursorLoader.unregisterListener(listener);
                mCursorLoader.cancelLoad();
                mCursorLoader.stopLoading();
                mCursorLoader = null;
            }
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            mCurrentSongId = INVALID_VALUE;
            mCurrentSongPosition = INVALID_VALUE;
            mDataLoading = false;
            mDataLoaded = false;
            mFirstSongFinished = false;
        }

        /**
         * Goes back to row 0 so a finished list can play again from the top. Without a loaded,
         * non-null cursor it keeps the last song id.
         */
        public void resetCurrentSong() {
            if (mDataLoaded && mCursor != null) {
                mCurrentSongPosition = 0;
                mCurrentSongId = getSongId(0);
            }
        }
    };

    /**
     * The filter and first song of a play call. A default instance has -1 ids and no favorite.
     */
    private class PlayRequest {
        public long mMediaId;
        public long mArtistId;
        public long mAlbumId;
        public boolean mFavorite;

        public PlayRequest() {
            mMediaId = -1;
            mArtistId = -1;
            mAlbumId = -1;
        }

        public PlayRequest(long mediaId, long artistId, long albumId, boolean favorite) {
            mMediaId = mediaId;
            mArtistId = artistId;
            mAlbumId = albumId;
            mFavorite = favorite;
        }

        /**
         * Copies field by field, so mPlayRequest stays the same object for its whole life.
         */
        public void set(PlayRequest request) {
            mMediaId = request.mMediaId;
            mArtistId = request.mArtistId;
            mAlbumId = request.mAlbumId;
            mFavorite = request.mFavorite;
        }

        @Override
        public String toString() {
            return "PlayRequest(" + mMediaId + ", " + mArtistId + ", " + mAlbumId + ", "
                    + mFavorite + ")";
        }
    }

    /**
     * One method per handler message, plus the enter and leave hooks that setState calls on a
     * change.
     */
    private interface StateInterface {
        public void enter();
        public void leave();
        public void play(PlayRequest playRequest);
        public void changePlayState();
        public void previousSong();
        public void nextSong();
        public void release();
        public void onLoadPlayDataComplete(Cursor cursor);
        public void onBasicMusicPlayerStateChange(BasicMusicPlayer.State state);
        public void onAudioFocusChange(int focusChange);
    }

    /**
     * Defaults shared by the states: play starts a new request, release ends the player, load
     * results are stored, and skips, toggles and player events are ignored.
     */
    private abstract class AbstractState implements StateInterface {
        /**
         * The request is copied before reset, and reset runs before setState. PlayState.enter
         * starts a new load only when data is neither loading nor loaded.
         */
        public void play(PlayRequest playRequest) {
            mPlayRequest.set(playRequest);
            mPlayData.reset(AdvancedMusicPlayer.this);
            setState(mPlayState);
        }

        public void changePlayState() {
        }

        public void previousSong() {
        }

        public void nextSong() {
        }

        @Override
        public void release() {
            setState(mEndState);
        }

        @Override
        public void onLoadPlayDataComplete(Cursor cursor) {
            mPlayData.loadData(cursor);
        }

        @Override
        public void onBasicMusicPlayerStateChange(BasicMusicPlayer.State state) {
        }
    }

    /**
     * The only state in which songs advance. It starts songs and reacts to player progress, focus
     * changes and late play lists.
     */
    private class PlayState extends AbstractState {
        @Override
        public void enter() {
            notifyListener(UpdateEvent.PLAY_STATE);
            if (requestAudioFocus()) {
                registerMediaButtonEventReceiver();
                if (mPlayData.mDataLoaded == false && mPlayData.mDataLoading == false) {
                    startLoadingPlayList();
                    // Set after the query is started but before its result can be handled, because
                    // that result arrives later through the handler where loadData reads this id.
                    mPlayData.mCurrentSongId = mPlayRequest.mMediaId;
                    initializePlay();
                } else {
                    if (mMusicPlayer.getState() == BasicMusicPlayer.State.PAUSED) {
                        // start
                        mMusicPlayer.start();
                    } else {
                        initializePlay();
                    }
                }
            } else {
                // fail to request audio focus
                setState(mPlayFinishedState);
            }
        }

        /**
         * Only sets the source. Preparing and starting follow from the INITIALIZED and PREPARED
         * events in onBasicMusicPlayerStateChange.
         */
        private void initializePlay() {
            mMusicPlayer.reset();
            mMusicPlayer.setDataSource(mPlayData.mCurrentSongId);
        }

        /**
         * getNextSongId has already moved mCurrentSongId, so initializePlay picks up the new song.
         * A negative result ends play.
         */
        private void startNextSongIfPossible() {
            long songId = mPlayData.getNextSongId();
            if (songId >= 0) {
                initializePlay();
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void leave() {
        }

        /**
         * Re-entering the same state through setState would do nothing, so this resets the player
         * and data and calls enter directly.
         */
        @Override
        public void play(PlayRequest playRequest) {
            mMusicPlayer.reset();
            mPlayRequest.set(playRequest);
            mPlayData.reset(AdvancedMusicPlayer.this);
            enter();
        }

        @Override
        public void changePlayState() {
            setState(mUserPausedState);
        }

        @Override
        public void previousSong() {
            long songId = mPlayData.getPreviousSongId();
            if (songId >= 0) {
                initializePlay();
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void nextSong() {
            startNextSongIfPossible();
        }

        /**
         * A duckable loss drops the volume to 0.1 and a regain restores 1.0. The other losses
         * leave this state.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mMusicPlayer.setVolume(1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                setState(mAudioFocusLossState);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                setState(mAudioFocusLossTransientState);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mMusicPlayer.setVolume(0.1f);
                break;
            default:
                break;
            }
        }

        /**
         * A completed song and a playback error both move on. If the list has not loaded yet, the
         * move is deferred by setting mFirstSongFinished.
         */
        @Override
        public void onBasicMusicPlayerStateChange(BasicMusicPlayer.State state) {
            switch (state) {
            case INITIALIZED:
                notifyListener(UpdateEvent.SONG);
                mMusicPlayer.prepare();
                break;
            case PREPARED:
                mMusicPlayer.start();
                break;
            case PLAYBACK_COMPLETED:
                if (mPlayData.mDataLoaded) {
                    startNextSongIfPossible();
                } else {
                    mPlayData.mFirstSongFinished = true;
                }
                break;
            case ERROR:
                if (mPlayData.mDataLoaded) {
                    startNextSongIfPossible();
                } else {
                    mPlayData.mFirstSongFinished = true;
                }
                break;
            default:
                break;
            }
        }

        /**
         * Performs the move deferred by onBasicMusicPlayerStateChange once the list is known.
         */
        @Override
        public void onLoadPlayDataComplete(Cursor cursor) {
            mPlayData.loadData(cursor);
            if (mPlayData.mFirstSongFinished) {
                startNextSongIfPossible();
            }
        }
    }

    /**
     * Reached when the list runs out or focus is refused. The player is reset but the play list is
     * kept, and focus is not abandoned.
     */
    private class PlayFinishedState extends AbstractState {
        @Override
        public void enter() {
            notifyListener(UpdateEvent.PLAY_STATE);
            mMusicPlayer.reset();
        }

        @Override
        public void leave() {
        }

        /**
         * Restarts the same list from its first row.
         */
        @Override
        public void changePlayState() {
            mPlayData.resetCurrentSong();
            setState(mPlayState);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mMusicPlayer.setVolume(1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mMusicPlayer.setVolume(0.1f);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Permanent focus loss: the player is paused. A regain, a toggle or a skip returns to
     * PlayState, which asks for focus again.
     */
    private class AudioFocusLossState extends AbstractState {
        @Override
        public void enter() {
            notifyListener(UpdateEvent.PLAY_STATE);
            mMusicPlayer.pause();
        }

        @Override
        public void leave() {
        }

        @Override
        public void changePlayState() {
            setState(mPlayState);
        }

        /**
         * The player is reset before entering PlayState so that enter starts the newly chosen song
         * rather than resuming the paused one. The other paused states do the same.
         */
        @Override
        public void previousSong() {
            long songId = mPlayData.getPreviousSongId();
            if (songId >= 0) {
                mMusicPlayer.reset();
                setState(mPlayState);
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void nextSong() {
            long songId = mPlayData.getNextSongId();
            if (songId >= 0) {
                mMusicPlayer.reset();
                setState(mPlayState);
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mMusicPlayer.setVolume(1.0f);
                setState(mPlayState);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mMusicPlayer.setVolume(0.1f);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Temporary focus loss. A started player is paused so it can resume; in any other player state
     * it is reset, so PlayState starts the current song again.
     */
    private class AudioFocusLossTransientState extends AbstractState {
        @Override
        public void enter() {
            notifyListener(UpdateEvent.PLAY_STATE);
            switch (mMusicPlayer.getState()) {
            case STARTED:
                mMusicPlayer.pause();
                break;
            default:
                mMusicPlayer.reset();
                break;
            }
        }

        @Override
        public void leave() {
        }

        @Override
        public void changePlayState() {
            setState(mPlayState);
        }

        @Override
        public void previousSong() {
            long songId = mPlayData.getPreviousSongId();
            if (songId >= 0) {
                mMusicPlayer.reset();
                setState(mPlayState);
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void nextSong() {
            long songId = mPlayData.getNextSongId();
            if (songId >= 0) {
                mMusicPlayer.reset();
                setState(mPlayState);
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mMusicPlayer.setVolume(1.0f);
                setState(mPlayState);
                break;
            // A transient loss that becomes permanent moves on to AudioFocusLossState.
            case AudioManager.AUDIOFOCUS_LOSS:
                setState(mAudioFocusLossState);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mMusicPlayer.setVolume(0.1f);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Pause chosen by the user. It pauses or resets the player like the transient-loss state, but
     * a focus regain only restores the volume and does not resume.
     */
    private class UserPausedState extends AbstractState {
        @Override
        public void enter() {
            notifyListener(UpdateEvent.PLAY_STATE);
            switch (mMusicPlayer.getState()) {
            case STARTED:
                mMusicPlayer.pause();
                break;
            default:
                mMusicPlayer.reset();
                break;
            }
        }

        @Override
        public void leave() {
        }

        @Override
        public void changePlayState() {
            setState(mPlayState);
        }

        @Override
        public void previousSong() {
            long songId = mPlayData.getPreviousSongId();
            if (songId >= 0) {
                mMusicPlayer.reset();
                setState(mPlayState);
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void nextSong() {
            long songId = mPlayData.getNextSongId();
            if (songId >= 0) {
                mMusicPlayer.reset();
                setState(mPlayState);
            } else {
                setState(mPlayFinishedState);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mMusicPlayer.setVolume(1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mMusicPlayer.setVolume(0.1f);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Initial state, left only through play or release.
     */
    private class IdleState extends AbstractState {
        @Override
        public void enter() {
        }

        @Override
        public void leave() {
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    }

    /**
     * Final state. On entry it releases the player, cancels the load and closes the cursor,
     * abandons focus and drops media buttons. Every event is then ignored, so nothing reaches the
     * released player.
     */
    private class EndState extends AbstractState {
        @Override
        public void enter() {
            mMusicPlayer.release();
            mPlayData.reset(AdvancedMusicPlayer.this);
            abandonAudioFocus();
            unregisterMediaButtonEventReceiver();
        }

        @Override
        public void leave() {
        }

        @Override
        public void play(PlayRequest playRequest) {
        }

        @Override
        public void changePlayState() {
        }

        @Override
        public void release() {
        }

        @Override
        public void previousSong() {
        }

        @Override
        public void nextSong() {
        }

        @Override
        public void onLoadPlayDataComplete(Cursor cursor) {
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
        }

        @Override
        public void onBasicMusicPlayerStateChange(BasicMusicPlayer.State state) {
        }
    }

    /**
     * Public and static so the system can create it by the component name registered with
     * AudioManager.
     */
    public static class RemoteControlReceiver extends BroadcastReceiver {
        private static final String TAG = "RemoteControlReceiver";

        /**
         * Action of the rebroadcast that mMediaButtonEventReceiver is registered for.
         */
        public static final String ACTION_SEND_MEDIA_BUTTON_EVENT =
                "com.zalrirel.app.android.sauna.appbase.action.send_media_button_event";

        /**
         * Extra that carries the key code between this receiver and mMediaButtonEventReceiver.
         */
        private static final String KEY_EVENT = "key.event";

        /**
         * Forwards hardware media keys as an app broadcast carrying only the key code; only key
         * down is forwarded, so that one press acts once.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogExt.d(TAG, "onReceive(...)");
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                Intent delegateIntent = new Intent(ACTION_SEND_MEDIA_BUTTON_EVENT);
                delegateIntent.putExtra(KEY_EVENT, event.getKeyCode());
                context.sendBroadcast(delegateIntent);
            }
        }

    }

    /**
     * SONG is sent when a new song is initialized, and LOOP_METHOD by changeLoopMethod. PLAY_STATE
     * is sent on entering the play, paused, focus-loss and finished states, but not idle or end.
     */
    public static enum UpdateEvent {
        SONG,
        LOOP_METHOD,
        PLAY_STATE,
    }

    /**
     * ONCE stops at either end of the list, ALWAYS wraps around, CURRENT_SONG repeats the song,
     * and RANDOM picks any row.
     */
    public static enum LoopMethod {
        ONCE,
        ALWAYS,
        CURRENT_SONG,
        RANDOM,
    }

    /**
     * onUpdate runs on the handler thread for song and play-state events, but on the caller's
     * thread for LOOP_METHOD.
     */
    public interface Listener {
        void onUpdate(UpdateEvent updateEvent);
    }
}
