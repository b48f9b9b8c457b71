/*
 * Runs a media browser service that exposes a music library as a browse tree and plays a queue of
 * tracks through a MediaSessionCompat. Browse requests go through onLoadChildren into
 * loadChildrenImpl, which turns MusicProvider data into browsable category items or playable track
 * items. Picking a playable id in onPlayFromMediaId builds mPlayingQueue and sets
 * mCurrentIndexOnQueue, and play, skip, completion and state updates then read these two fields.
 * Transport commands arrive in MediaSessionCallback and player events in PlaybackCallback, and
 * both end in updatePlaybackState, which republishes actions, custom actions and position to the
 * session. After a stop or pause, DelayedStopHandler stops the service once STOP_DELAY passes with
 * nothing playing, and a Bluetooth A2DP disconnect stops playback.
 */
package com.zalrirel.android.app.base.service.music2;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.zalrirel.android.util.LogExt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ServiceMusic2 extends MediaBrowserServiceCompat {

    private static final String TAG = "ServiceMusic2";

    /**
     * Category values used in hierarchy-aware ids for the all and favorite lists, which have no
     * artist or album name to put in that slot.
     */
    private static final String CATEGORY_TYPE_ALL_VALUE = "all";
    private static final String CATEGORY_TYPE_FAVORITE_VALUE = "favorite";

    /**
     * Root id handed to every client by onGetRoot; loadChildrenImpl answers it with the four
     * category ids below.
     */
    public static final String MEDIA_ID_ROOT = "__ROOT__";

    /**
     * The artist and album ids also prefix the child ids built by
     * MediaIDHelper.createBrowseCategoryMediaID, which loadChildrenImpl matches with startsWith.
     */
    public static final String MEDIA_ID_MUSICS_ALL = "__ALL__";
    public static final String MEDIA_ID_MUSICS_BY_ARTIST = "__BY_ARTIST__";
    public static final String MEDIA_ID_MUSICS_BY_ALBUM = "__BY_ALBUM__";
    public static final String MEDIA_ID_MUSICS_FAVORITE = "__FAVORITE__";


    public static final String ACTION_CMD = "com.example.android.mediabrowserservice.ACTION_CMD";

    public static final String CMD_NAME = "CMD_NAME";

    public static final String CMD_PAUSE = "CMD_PAUSE";

    /**
     * Both custom action names are published in setCustomAction and handled in
     * MediaSessionCallback.onCustomAction.
     */
    public static final String CMD_FAVORITE = "CMD_FAVORITE";

    public static final String CMD_LOOP_METHOD = "CMD_LOOP_METHOD";

    // 播放停止后等待30秒, 看是否有新的任务发上来, 如有, 则取消销毁服务.
    private static final int STOP_DELAY = 30000;

    /**
     * The cycle between modes is fixed by getNextLoopMethod, not by declaration order;
     * onSkipToNext, onSkipToPrevious and onCompletion each switch on the current value.
     */
    public static enum LoopMethod {
        /**
         * 顺序播放, 到列表末尾时停止播放
         */
        ONCE,
        /**
         * 列表循环, 到列表末尾时从头开始
         */
        ALWAYS,
        /**
         * 单曲循环
         */
        CURRENT_SONG,
        /**
         * 随机
         */
        RANDOM
    }

    private MusicProvider mMusicProvider;

    private MediaSessionCompat mMediaSession;

    /**
     * Replaced as a whole by onPlayFromMediaId and then published to the session as its queue.
     */
    private List<MediaSessionCompat.QueueItem> mPlayingQueue;
    /**
     * Index into mPlayingQueue, 0 by default; reads that fetch an item first check
     * QueueHelper.isIndexPlayable, while the skip code only compares it with the queue size.
     */
    private int mCurrentIndexOnQueue;
    /**
     * Set when handlePlayRequest calls startService and cleared on stop, so startService is not
     * repeated for each track.
     */
    private boolean mServiceStarted;

    private Playback mPlayback;

    /**
     * 用于定时停止服务.
     */
    private DelayedStopHandler mDelayedStopHandler = new DelayedStopHandler(this);

    /**
     * Changed only by the CMD_LOOP_METHOD custom action.
     */
    private LoopMethod mLoopMethod = LoopMethod.ONCE;

    @Override
    public void onCreate() {
        super.onCreate();
        LogExt.d(TAG, "onCreate()");

        mPlayingQueue = new ArrayList<>();

        mMusicProvider = new MusicProvider(this);

        // Publishing the token lets browser clients build a controller for this session; their
        // transport calls reach MediaSessionCallback.
        mMediaSession = new MediaSessionCompat(this, TAG);
        setSessionToken(mMediaSession.getSessionToken());
        mMediaSession.setCallback(new MediaSessionCallback());  // 接收各项回调.
        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mPlayback = new Playback(this, mMusicProvider);
        // The first updatePlaybackState below publishes this STATE_NONE.
        mPlayback.setState(PlaybackStateCompat.STATE_NONE);
        mPlayback.setCallback(new PlaybackCallback());  // 接收各项播放回调.
        mPlayback.start();

        // Must follow creation of both mPlayback and mMediaSession, because updatePlaybackState
        // reads the first and writes to the second.
        updatePlaybackState(null);

        registerAclEventReceiver();
    }

    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per registration;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mAclEventReceiverRegistered;

    /**
     * Stops playback when the A2DP headset or speaker disconnects, so audio does not switch to the
     * phone speaker.
     */
    private BroadcastReceiver mAclEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogExt.d(TAG, "onReceive(...)");
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            LogExt.d(TAG, "action=" + action);

            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields the fallback value, which is not taken as a disconnect;
                // only STATE_DISCONNECTED triggers a stop, not connecting or disconnecting.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1000);
                if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    handleStopRequest(null);
                }
            }
        }
    };

    /**
     * Called from onCreate; the flag makes a second call a no-op.
     */
    private void registerAclEventReceiver() {
        if (!mAclEventReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(mAclEventReceiver, filter);
            mAclEventReceiverRegistered = true;
        }
    }

    /**
     * 更新播放状态.
     * @param error 默认为 null.
     */
    private void updatePlaybackState(String error) {
        LogExt.d(TAG, "updatePlaybackState, playback state=" + mPlayback.getState());
        // Position stays unknown unless the player reports it is connected.
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (mPlayback != null && mPlayback.isConnected()) {
            position = mPlayback.getCurrentStreamPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());

        setCustomAction(stateBuilder);

        // An error message overrides whatever state the player holds, so controllers see
        // STATE_ERROR with that text.
        int state = mPlayback.getState();

        // If there is an error message, send it to the playback state:
        if (error != null) {
            // Error states are really only supposed to be used for errors that cause playback
            // to stop unexpectedly and persist until the user takes action to fix it.
            stateBuilder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // Speed 1.0 and the elapsed-realtime stamp let controllers advance the shown position
        // between updates on their own.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());

        // Set the activeQueueItemId if the current index is valid.
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, mPlayingQueue)) {
            // Lets controllers highlight the current queue entry; if the index is not playable the
            // active item is left unset.
            MediaSessionCompat.QueueItem item = mPlayingQueue.get(mCurrentIndexOnQueue);
            stateBuilder.setActiveQueueItemId(item.getQueueId());
        }

        mMediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Builds the action mask from the queue and player. Example: an empty queue gives only PLAY
     * and PLAY_FROM_MEDIA_ID; a queue of 5 while paused adds SKIP_TO_NEXT and SKIP_TO_PREVIOUS,
     * and PAUSE is added only while playing.
     */
    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mPlayingQueue == null || mPlayingQueue.isEmpty()) {
            return actions;
        }
        if (mPlayback.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }
        actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        return actions;
    }

    /**
     * Adds the favorite and loop-mode actions, but only when there is a current track; with no
     * track a controller gets neither action.
     */
    private void setCustomAction(PlaybackStateCompat.Builder stateBuilder) {
        MediaMetadataCompat currentMusic = getCurrentPlayingMusic();
        if (currentMusic != null) {
            // Set appropriate favorite icon
            String musicId = currentMusic.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

            boolean favorite = mMusicProvider.isFavorite(musicId);
            String customActionIcon = Boolean.toString(favorite);
            // The second argument is the action's display name, so the favorite state reaches
            // controllers as the text true or false.
            stateBuilder.addCustomAction(CMD_FAVORITE, customActionIcon, 1);


            // The loop action likewise carries the enum name, for example ONCE, so a controller
            // can show the mode that is active now.
            stateBuilder.addCustomAction(CMD_LOOP_METHOD, mLoopMethod.toString(), 1);
        }
    }

    /**
     * Looks up the full metadata for the current queue entry, or returns null when the index is
     * outside the queue.
     */
    private MediaMetadataCompat getCurrentPlayingMusic() {
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, mPlayingQueue)) {
            MediaSessionCompat.QueueItem item = mPlayingQueue.get(mCurrentIndexOnQueue);
            if (item != null) {
                LogExt.d(TAG, "getCurrentPlayingMusic for musicId="
                    + item.getDescription().getMediaId());

                // Queue item ids are hierarchy-aware, so the plain music id is extracted before
                // asking the provider.
                return mMusicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(item.getDescription()
                                .getMediaId()));
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 将媒体按键事件转交给 MediaSession 处理.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
        // MediaButtonReceiver.handleIntent has already routed any media-button key event in the
        // intent to the session callback.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogExt.d(TAG, "onDestroy");
        // Service is being killed, so make sure we release our resources
        handleStopRequest(null);

        // Must come after handleStopRequest, which has just queued a delayed stop message;
        // removing it here keeps the handler from acting on a destroyed service.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mMediaSession.release();

        // Pairs with registerAclEventReceiver in onCreate.
        unregisterAclEventReceiver();
    }

    private void unregisterAclEventReceiver() {
        if (mAclEventReceiverRegistered) {
            unregisterReceiver(mAclEventReceiver);
            mAclEventReceiverRegistered = false;
        }
    }

    /**
     * Stops the player, publishes the final state with the optional error, and ends the started
     * state. Besides calling stopSelf at once, it queues a delayed stop message that
     * DelayedStopHandler handles after STOP_DELAY.
     */
    private void handleStopRequest(String error) {
        LogExt.d(TAG, "handleStopRequest: mState=" + mPlayback.getState() + " error=" + error);
        // The true argument is passed to Playback.stop on every stop path in this class.
        mPlayback.stop(true);
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mDelayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        updatePlaybackState(error);

        stopSelf();
        // Cleared so the next handlePlayRequest calls startService again.
        mServiceStarted = false;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every caller gets the same root with no extras, whatever its package, uid or hints.
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!mMusicProvider.isInitialized()) {
            // Detaching lets the result be sent later from the provider callback, after this
            // method has returned.
            result.detach();

            mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
                @Override
                public void onMusicReady(boolean success) {
                    if (success) {
                        loadChildrenImpl(parentId, result);
                    } else {
                        // On a failed load the client still gets an answer, an empty list.
                        result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
                    }
                }
            });
        } else {
            loadChildrenImpl(parentId, result);
        }
    }

    /**
     * Builds the children of one browse node and always sends exactly one result, possibly empty.
     */
    private void loadChildrenImpl(String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogExt.d(TAG, "loadChildrenImpl(" + parentId + ")");
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Branch order matters: the exact category ids are tested before the startsWith tests,
        // otherwise the artist or album category id would be parsed as if it named one artist or
        // album.
        if (MEDIA_ID_ROOT.equals(parentId)) {
            for (String category : new String[] {MEDIA_ID_MUSICS_ALL, MEDIA_ID_MUSICS_BY_ARTIST,
                    MEDIA_ID_MUSICS_BY_ALBUM, MEDIA_ID_MUSICS_FAVORITE}) {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(category).setTitle(category).build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

        } else if (MEDIA_ID_MUSICS_BY_ARTIST.equals(parentId)) {
            LogExt.d(TAG, "loadChildrenImpl.ARTIST");
            // Each artist becomes a browsable node whose id joins the category id and the artist
            // name, which the startsWith branch below splits again.
            for (String artist : mMusicProvider.getArtists()) {
                // 这里返回 artist 作为下一级的 id
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.createBrowseCategoryMediaID(parentId, artist))
                    .setTitle(artist)
                    .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }

        } else if (parentId.startsWith(MEDIA_ID_MUSICS_BY_ARTIST)) {
            // 解析 ARTISTS 产生的下一层目录. 即对艺术家目录内容展开.
            String artist = MediaIDHelper.extractBrowseCategoryValueFromMediaID(parentId);
            // Lists that artist's tracks as playable items; the artist and album go into extras so
            // a list row can show both under the title.
            LogExt.d(TAG, "loadChildrenImpl.SONGS_BY_ARTIST  artist=" + artist);

            for (MediaMetadataCompat track : mMusicProvider.getMusicsByArtist(artist)) {
                // Use a hierarchy-aware mediaID, so the proper queue can be created
                // based on where the music was selected from.
                String hierarchyAwareMediaID = MediaIDHelper.createMediaID(
                        track.getDescription().getMediaId(), MEDIA_ID_MUSICS_BY_ARTIST, artist);

                // 为 extra 添加额外字段, 即将两个字段显示到一栏中.
                Bundle extras = new Bundle();
                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

                // 可播放的
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(hierarchyAwareMediaID)
                    .setTitle(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setExtras(extras)
                    .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }

        } else if (MEDIA_ID_MUSICS_ALL.equals(parentId)) {
            LogExt.d(TAG, "loadChildrenImpl.SONGS_ALL");

            // Tracks from the all list get the all category value in their id, so a play request
            // from here can be told apart from one made by artist, album or favorites.
            for (MediaMetadataCompat track : mMusicProvider.getMusicAll()) {
                String hierarchyAwareMediaID = MediaIDHelper.createMediaID(
                        track.getDescription().getMediaId(), parentId, CATEGORY_TYPE_ALL_VALUE);

                // 为 extra 添加额外字段, 即将两个字段显示到一栏中.
                Bundle extras = new Bundle();
                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

                // 可播放的
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(hierarchyAwareMediaID)
                    .setTitle(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setExtras(extras)
                    .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }

        } else if (MEDIA_ID_MUSICS_BY_ALBUM.equals(parentId)) {
            LogExt.d(TAG, "loadChildrenImpl.ALBUM");
            for (String album : mMusicProvider.getAlbums()) {
                // 这里返回 album 作为下一级的 id
                MediaMetadataCompat track = mMusicProvider.getMusicsByAlbum(album).iterator().next();
                Bundle extras = new Bundle();
                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.createBrowseCategoryMediaID(parentId, album))
                    .setTitle(album)
                    .setExtras(extras)
                    .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }

        } else if (parentId.startsWith(MEDIA_ID_MUSICS_BY_ALBUM)) {
            // 解析 Album 产生的下一层目录.
            String album = MediaIDHelper.extractBrowseCategoryValueFromMediaID(parentId);
            LogExt.d(TAG, "loadChildrenImpl.SONGS_BY_ALBUM  album=" + album);
            // Same item layout as the artist tracks, with the album name in the hierarchy-aware
            // id.
            for (MediaMetadataCompat track : mMusicProvider.getMusicsByAlbum(album)) {
                String hierarchyAwareMediaID = MediaIDHelper.createMediaID(
                        track.getDescription().getMediaId(), MEDIA_ID_MUSICS_BY_ALBUM, album);

                // 为 extra 添加额外字段, 即将两个字段显示到一栏中.
                Bundle extras = new Bundle();
                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

                // 可播放的
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(hierarchyAwareMediaID)
                    .setTitle(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setExtras(extras)
                    .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }

        } else if (MEDIA_ID_MUSICS_FAVORITE.equals(parentId)) {
            LogExt.d(TAG, "loadChildrenImpl.SONGS_FAVORITE");

            // Favorites are read from the provider at each request, so a toggle through
            // CMD_FAVORITE appears the next time this node is loaded.
            for (MediaMetadataCompat track : mMusicProvider.getMusicFavorite()) {
                String hierarchyAwareMediaID = MediaIDHelper.createMediaID(
                    track.getDescription().getMediaId(), parentId, CATEGORY_TYPE_FAVORITE_VALUE);

                // 为 extra 添加额外字段, 即将两个字段显示到一栏中.
                Bundle extras = new Bundle();
                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                    track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                    track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

                // 可播放的
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(hierarchyAwareMediaID)
                    .setTitle(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setExtras(extras)
                    .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }

        } else {
            // An unknown id is not an error for the client: an empty list is sent below.
            LogExt.w(TAG, "Skipping unmatched parentMediaId: " + parentId);
        }
        LogExt.d(TAG, "loadChildrenImpl sending " + mediaItems.size() + " results for " + parentId);
        result.sendResult(mediaItems);
    }

    /**
     * Resumes or starts the current queue entry; it cancels any pending delayed stop first so the
     * service is not stopped while playback begins.
     */
    private void handlePlayRequest() {
        LogExt.d(TAG, "handlePlayRequest: mState=" + mPlayback.getState());

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        if (!mServiceStarted) {
            LogExt.d(TAG, "Starting service");
            // Starting the service itself keeps it alive after browser clients unbind, until
            // stopSelf is called.
            Intent intent = new Intent(getApplicationContext(), ServiceMusic2.class);
            startService(intent);

            mServiceStarted = true;
        }

        // An active session is what routes media buttons and transport controls to this service.
        if (!mMediaSession.isActive()) {
            mMediaSession.setActive(true);
        }

        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, mPlayingQueue)) {
            // Metadata is set before play so controllers show the new track when the playing state
            // arrives.
            updateMetadata();
            mPlayback.play(mPlayingQueue.get(mCurrentIndexOnQueue));
        }
    }

    /**
     * Publishes the provider's metadata for the current queue entry, or an error state when the
     * index is outside the queue.
     */
    private void updateMetadata() {
        if (!QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, mPlayingQueue)) {
            LogExt.e(TAG, "Can't retrieve current metadata.");
            updatePlaybackState("Unable to retrieve metadata");
            return;
        }
        MediaSessionCompat.QueueItem queueItem = mPlayingQueue.get(mCurrentIndexOnQueue);
        String queueMusicId = MediaIDHelper.extractMusicIDFromMediaID(queueItem.getDescription().getMediaId());
        MediaMetadataCompat track = mMusicProvider.getMusic(queueMusicId);
        final String trackId = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // The provider must return the track it was asked for; a different id means queue and
        // library disagree, and this is logged and thrown instead of showing the wrong track.
        if (!queueMusicId.equals(trackId)) {
            IllegalStateException e = new IllegalStateException("track ID should match musicId.");
            LogExt.e(TAG, "track ID should match musicId. musicId=" + queueMusicId +
                    " trackId=" + trackId + " mediaId from queueItem=" + queueItem.getDescription().getMediaId() +
                    " title from queueItem=" + queueItem.getDescription().getTitle() +
                    " mediaId from track=" + track.getDescription().getMediaId() + " title from track=" +
                    track.getDescription().getTitle(), e);
            throw e;
        }
        LogExt.d(TAG, "Updating metadata for MusicID= " + queueMusicId);
        mMediaSession.setMetadata(track);
    }

    /**
     * Pauses and restarts the stop countdown, so a service left paused for STOP_DELAY stops unless
     * play is requested first.
     */
    private void handlePauseRequest() {
        LogExt.d(TAG, "handlePauseRequest: mState=" + mPlayback.getState());
        mPlayback.pause();

        // reset the delayed stop handler.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mDelayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
    }

    /**
     * Handles the delayed stop message; the weak reference keeps a pending message from holding
     * the service in memory.
     */
    private static class DelayedStopHandler extends Handler {
        private final WeakReference<ServiceMusic2> mWeakReference;

        private DelayedStopHandler(ServiceMusic2 service) {
            mWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ServiceMusic2 service = mWeakReference.get();
            if (service != null && service.mPlayback != null) {
                // If playback resumed before the delay ran out the service keeps running; no new
                // message is queued here.
                if (service.mPlayback.isPlaying()) {
                    LogExt.d(TAG, "Ignoring delayed stop since the media player is in use.");
                    return;
                }
                LogExt.d(TAG, "Stopping service with delay handler.");
                service.stopSelf();
                service.mServiceStarted = false;
            }
        }
    }

    /**
     * Receives transport controls and custom actions from session controllers.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            LogExt.d(TAG, "play");
            // Play with no queue does nothing; a queue exists only after onPlayFromMediaId.
            if (mPlayingQueue == null || mPlayingQueue.isEmpty()) {
                return;
            }

            handlePlayRequest();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            LogExt.d(TAG, "playFromMediaId mediaId:" + mediaId + "  extras=" + extras);

            mPlayingQueue = QueueHelper.getPlayingQueue(mediaId, mMusicProvider);
            // The new queue is published before the empty check, so an empty result still replaces
            // what controllers show.
            mMediaSession.setQueue(mPlayingQueue);

            // The category value from the chosen id, such as an artist or album name, becomes the
            // queue title.
            String queueTitle = MediaIDHelper.extractBrowseCategoryValueFromMediaID(mediaId);
            mMediaSession.setQueueTitle(queueTitle);

            if (mPlayingQueue == null || mPlayingQueue.isEmpty()) {
                return;
            }

            // A negative index means the chosen id is not in the queue built for it, and playback
            // is not started.
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(mPlayingQueue, mediaId);

            if (mCurrentIndexOnQueue < 0) {
                LogExt.e(TAG, "playFromMediaId: media ID " + mediaId + " could not be found on queue. Ignoring.");
                return;
            }

            handlePlayRequest();
        }

        @Override
        public void onPause() {
            LogExt.d(TAG, "pause. current state=" + mPlayback.getState());
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            LogExt.d(TAG, "stop. current state=" + mPlayback.getState());
            handleStopRequest(null);
        }

        @Override
        public void onSkipToNext() {
            // Moves through the queue by loop mode. Example with 3 tracks at index 2: ONCE stays
            // at 2 without playing, ALWAYS wraps to 0 and plays, CURRENT_SONG does nothing, RANDOM
            // picks any index from 0 to 2, which may be the same one.
            LogExt.d(TAG, "skipToNext");
            switch (mLoopMethod) {
                case ONCE:
                    mCurrentIndexOnQueue++;
                    if (mCurrentIndexOnQueue >= mPlayingQueue.size()) {
                        // Undoes the increment so the index stays on the last track.
                        mCurrentIndexOnQueue--;
                    } else {
                        handlePlayRequest();
                    }
                    break;
                case ALWAYS:
                    mCurrentIndexOnQueue++;
                    if (mCurrentIndexOnQueue >= mPlayingQueue.size()) {
                        // Wraps to the first track.
                        mCurrentIndexOnQueue = 0;
                    }
                    handlePlayRequest();
                    break;
                case CURRENT_SONG:
                    // In single-song mode skip buttons are ignored; the song repeats only on
                    // completion.
                    break;
                case RANDOM:
                    if (mPlayingQueue == null || mPlayingQueue.isEmpty()) {
                        break;
                    }
                    // A new Random is used per call; nextInt(size) gives 0 to size minus 1, so the
                    // index stays in range.
                    mCurrentIndexOnQueue = new Random().nextInt(mPlayingQueue.size());
                    handlePlayRequest();
                    break;
            }
        }

        @Override
        public void onSkipToPrevious() {
            LogExt.d(TAG, "skipToPrevious");
            switch (mLoopMethod) {
                case ONCE:
                    // Mirror of skip next. Example with 3 tracks at index 0: ONCE stays at 0
                    // without playing, ALWAYS wraps to index 2 and plays.
                    mCurrentIndexOnQueue--;
                    if (mCurrentIndexOnQueue < 0) {
                        mCurrentIndexOnQueue++;
                    } else {
                        handlePlayRequest();
                    }
                    break;
                case ALWAYS:
                    mCurrentIndexOnQueue--;
                    if (mCurrentIndexOnQueue < 0) {
                        // Wraps to the last track.
                        mCurrentIndexOnQueue = mPlayingQueue.size() - 1;
                    }
                    handlePlayRequest();
                    break;
                case CURRENT_SONG:
                    break;
                case RANDOM:
                    if (mPlayingQueue == null || mPlayingQueue.isEmpty()) {
                        break;
                    }
                    mCurrentIndexOnQueue = new Random().nextInt(mPlayingQueue.size());
                    handlePlayRequest();
                    break;
            }
        }

        @Override
        public void onCustomAction(@NonNull String action, @Nullable Bundle extras) {
            // Toggles the current track's favorite flag, then republishes state so the action name
            // shows the new true or false value.
            if (CMD_FAVORITE.equals(action)) {
                LogExt.i(TAG, "onCustomAction: favorite for current track");
                MediaMetadataCompat currentMusic = getCurrentPlayingMusic();
                if (currentMusic != null) {
                    final String mediaId = currentMusic.getString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

                    // The metadata media id is passed to the provider as stored, with no
                    // extraction step.
                    mMusicProvider.setFavorite(mediaId, !mMusicProvider.isFavorite(mediaId));
                }
                // playback state needs to be updated because the "Favorite" icon on the
                // custom action will change to reflect the new favorite state.
                updatePlaybackState(null);
            } else if (CMD_LOOP_METHOD.equals(action)) {
                // Advances the mode one step and republishes it through the loop action name.
                mLoopMethod = getNextLoopMethod();
                updatePlaybackState(null);
            } else {
                LogExt.e(TAG, "Unsupported action: " + action);
            }
        }
    }

    private class PlaybackCallback implements Playback.Callback {
        @Override
        public void onCompletion() {
            // The media player finished playing the current song, so we go ahead and start the next.
            if (mPlayingQueue != null && !mPlayingQueue.isEmpty()) {
                // Chooses the next track when one finishes. Example with 3 tracks finishing index
                // 2: ONCE resets to 0 and stops, so a later play starts from the first track;
                // ALWAYS wraps to 0 and plays; CURRENT_SONG replays index 2.
                switch (mLoopMethod) {
                    case ONCE:
                        mCurrentIndexOnQueue++;
                        if (mCurrentIndexOnQueue >= mPlayingQueue.size()) {
                            // Set before handleStopRequest so the next onPlay starts from the
                            // beginning.
                            mCurrentIndexOnQueue = 0;
                            handleStopRequest(null);
                        } else {
                            handlePlayRequest();
                        }
                        break;
                    case ALWAYS:
                        mCurrentIndexOnQueue++;
                        if (mCurrentIndexOnQueue >= mPlayingQueue.size()) {
                            mCurrentIndexOnQueue = 0;
                        }
                        handlePlayRequest();
                        break;
                    case CURRENT_SONG:
                        // The index is unchanged, so the same entry plays again.
                        handlePlayRequest();
                        break;
                    case RANDOM:
                        // Any index may be chosen, including the one that just finished.
                        mCurrentIndexOnQueue = new Random().nextInt(mPlayingQueue.size());
                        handlePlayRequest();
                        break;
                }
            } else {
                // If there is nothing to play, we stop and release the resources:
                handleStopRequest(null);
            }
        }

        @Override
        public void onPlaybackStatusChanged(int state) {
            // Each player state change rebuilds the full session state, including actions and
            // custom actions.
            updatePlaybackState(null);
        }

        @Override
        public void onError(String error) {
            // The message is published with STATE_ERROR; playback is not stopped here.
            updatePlaybackState(error);
        }
    }

    /**
     * 返回下一个循环方式.
     */
    private LoopMethod getNextLoopMethod() {
        // Cycle: ONCE, ALWAYS, CURRENT_SONG, RANDOM, then back to ONCE.
        switch (mLoopMethod) {
            case ONCE:
                return LoopMethod.ALWAYS;
            case ALWAYS:
                return LoopMethod.CURRENT_SONG;
            case CURRENT_SONG:
                return LoopMethod.RANDOM;
            case RANDOM:
                return LoopMethod.ONCE;
        }
        // Reached only if a constant is added to LoopMethod without a case here.
        throw new RuntimeException();
    }
}
