/*
 * Loads a snapshot of MediaStore audio tracks as MediaMetadataCompat items and serves them whole,
 * by ID, by artist and by album. retrieveMediaAsync moves the provider from NON_INITIALIZED to
 * INITIALIZING, queues the callbacks and runs loadCatalogue on a new thread. onCatalogueLoaded
 * then swaps in the result on the main thread and drains the queue. Getters read whichever
 * Catalogue is current, so before a load they see an empty one. Favorites are not part of the
 * catalogue: they are looked up in MusicConfig by the decimal _ID, which is also each item's media
 * ID.
 */
package com.zalrirel.android.app.base.service.music2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import com.zalrirel.android.app.base.service.music.MusicConfig;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The music catalogue: every track in the phone's MediaStore, keyed by its decimal _ID and grouped
 * by artist and by album. Favorites are kept in MusicConfig, shared with the music package.
 *
 * The catalogue is read on a worker thread, but it is published, and all getters are meant to be
 * called, on the main thread only.
 */
public class MusicProvider {
    private static final String TAG = "MusicProvider";

    /**
     * loadCatalogue appends each track's ALBUM_ID to this base and stores the result as
     * METADATA_KEY_ALBUM_ART_URI, without checking that any art is there.
     */
    private static final Uri ALBUM_ART_BASE_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Only these columns are read. loadCatalogue looks each one up with getColumnIndexOrThrow, so
     * a missing column becomes an IllegalArgumentException, which is caught as a RuntimeException
     * and reported as a failed load.
     */
    private static final String[] TRACK_PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID
    };

    /**
     * Only INITIALIZED makes retrieveMediaAsync answer at once. A failed load returns to
     * NON_INITIALIZED.
     */
    private enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    public interface Callback {
        /**
         * Called on the main thread once the catalogue is loaded (success true) or could not be
         * read (success false).
         */
        void onMusicReady(boolean success);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so posted results and callbacks run on the main thread whichever
     * thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private State mCurrentState = State.NON_INITIALIZED;
    /**
     * Callbacks waiting for the load in progress; a second request during a load joins it instead
     * of starting another query.
     */
    private final List<Callback> mPendingCallbacks = new ArrayList<>();

    /**
     * Starts empty, so getters called before the first successful load return empty collections,
     * and getMusic returns null, instead of throwing.
     */
    private Catalogue mCatalogue = new Catalogue();

    public MusicProvider(Context context) {
        mContext = context;
    }

    public boolean isInitialized() {
        return mCurrentState == State.INITIALIZED;
    }

    /**
     * Reads the catalogue on a worker thread and calls back on the main thread. When it is already
     * loaded the callback is posted at once with success true. After a failure the provider stays
     * uninitialized, so the next call queries again. Must be called on the main thread.
     */
    public void retrieveMediaAsync(Callback callback) {
        LogExt.d(TAG, "retrieveMediaAsync, state=" + mCurrentState);
        // Posted rather than called directly, so the callback always runs after this method
        // returns, just as on the loading path.
        if (mCurrentState == State.INITIALIZED) {
            postResult(callback, true);
            return;
        }
        // A null callback still starts a load; nobody is told when it ends.
        if (callback != null) {
            mPendingCallbacks.add(callback);
        }
        // A load is already running: the callback just queued is answered by it, and no second
        // thread starts.
        if (mCurrentState == State.INITIALIZING) {
            return;
        }
        mCurrentState = State.INITIALIZING;
        // The worker fills only its own local Catalogue. Shared fields change only in
        // onCatalogueLoaded, on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Catalogue catalogue = loadCatalogue();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCatalogueLoaded(catalogue);
                    }
                });
            }
        }, TAG).start();
    }

    private void postResult(final Callback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMusicReady(success);
            }
        });
    }

    /**
     * Runs on the main thread: publishes the catalogue and answers every waiting callback.
     */
    private void onCatalogueLoaded(Catalogue catalogue) {
        boolean success = catalogue != null;
        if (success) {
            // A failure leaves mCatalogue untouched. That can only be the empty initial catalogue,
            // because an initialized provider never loads again.
            mCatalogue = catalogue;
            mCurrentState = State.INITIALIZED;
        } else {
            mCurrentState = State.NON_INITIALIZED;
        }
        LogExt.d(TAG, "onCatalogueLoaded, success=" + success);
        // The list is copied and cleared before any callback runs. A callback that calls
        // retrieveMediaAsync again after a failure then starts a fresh load with its own entry,
        // instead of changing the list being iterated.
        List<Callback> callbacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (Callback callback : callbacks) {
            callback.onMusicReady(success);
        }
    }

    /**
     * Runs on the worker thread. Returns null when MediaStore cannot be read, e.g. without the
     * storage permission or with no media provider.
     */
    private Catalogue loadCatalogue() {
        Cursor cursor = null;
        try {
            // Sorted by title, like the playlist of the music package, which fixes the order of
            // every list below.
            cursor = mContext.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_PROJECTION,
                    null, null, MediaStore.Audio.Media.TITLE + " ASC");
            if (cursor == null) {
                LogExt.e(TAG, "MediaStore query returned no cursor");
                return null;
            }
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

            Catalogue catalogue = new Catalogue();
            while (cursor.moveToNext()) {
                // Stored through Long.toString, so _ID 42 becomes the media ID "42", the bare
                // decimal form MediaIDHelper expects after the leaf separator.
                long id = cursor.getLong(idColumn);
                String title = cursor.getString(titleColumn);
                // A missing artist or album is grouped under MediaStore's own "<unknown>", so
                // every group key is a non-null name that round-trips through a media ID.
                String artist = cursor.getString(artistColumn);
                if (artist == null) {
                    artist = MediaStore.UNKNOWN_STRING;
                }
                String album = cursor.getString(albumColumn);
                if (album == null) {
                    album = MediaStore.UNKNOWN_STRING;
                }
                long albumId = cursor.getLong(albumIdColumn);
                // For example, album ID 7 gives the base URI with "/7" appended.
                String albumArtUri = ContentUris.withAppendedId(ALBUM_ART_BASE_URI, albumId).toString();

                MediaMetadataCompat track = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Long.toString(id))
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUri)
                        .build();
                // add only appends, so every list and group keeps the cursor's title order.
                catalogue.add(track, artist, album);
            }
            LogExt.d(TAG, "loaded " + catalogue.mMusicAll.size() + " tracks");
            return catalogue;
        } catch (RuntimeException e) {
            // SecurityException without the storage permission lands here too.
            LogExt.e(TAG, "Could not read MediaStore", e);
            return null;
        } finally {
            // Runs on every path, including the null return and a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Artist names, sorted.
     */
    public Collection<String> getArtists() {
        // TreeMap keys come in String natural order, which is case-sensitive, so "Zed" sorts
        // before "abba". The view wraps the current Catalogue's map and does not follow a later
        // swap to a newly loaded one.
        return Collections.unmodifiableSet(mCatalogue.mMusicListByArtist.keySet());
    }

    /**
     * Album names, sorted; each has at least one track.
     */
    public Collection<String> getAlbums() {
        return Collections.unmodifiableSet(mCatalogue.mMusicListByAlbum.keySet());
    }

    /**
     * The artist's tracks in title order; empty for an unknown or null artist.
     */
    public List<MediaMetadataCompat> getMusicsByArtist(String artist) {
        return getGroup(mCatalogue.mMusicListByArtist, artist);
    }

    /**
     * The album's tracks in title order; empty for an unknown or null album.
     */
    public List<MediaMetadataCompat> getMusicsByAlbum(String album) {
        return getGroup(mCatalogue.mMusicListByAlbum, album);
    }

    private static List<MediaMetadataCompat> getGroup(Map<String, List<MediaMetadataCompat>> groups, String name) {
        // TreeMap.get throws on null, and a browse ID without a value part yields null here.
        if (name == null || !groups.containsKey(name)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(groups.get(name));
    }

    /**
     * Every track in title order.
     */
    public List<MediaMetadataCompat> getMusicAll() {
        return Collections.unmodifiableList(mCatalogue.mMusicAll);
    }

    /**
     * The favorite tracks in title order. Stored favorites no longer in MediaStore are skipped.
     */
    public List<MediaMetadataCompat> getMusicFavorite() {
        // Stored as strings, so membership compares directly with METADATA_KEY_MEDIA_ID. The set
        // also collapses duplicate stored IDs.
        Set<String> favoriteIds = new HashSet<>();
        for (long songId : MusicConfig.getFavoriteSongIdList(mContext)) {
            favoriteIds.add(Long.toString(songId));
        }
        List<MediaMetadataCompat> favorites = new ArrayList<>();
        // Walking mMusicAll instead of the stored IDs keeps title order and drops IDs that are no
        // longer loaded.
        for (MediaMetadataCompat track : mCatalogue.mMusicAll) {
            if (favoriteIds.contains(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                favorites.add(track);
            }
        }
        // Unlike the other getters, this returns a new modifiable list on every call.
        return favorites;
    }

    /**
     * The track whose METADATA_KEY_MEDIA_ID equals musicId, or null when there is none.
     */
    public MediaMetadataCompat getMusic(String musicId) {
        // Exact string match only: "042" or a hierarchy-aware ID such as "__ALL__/all|42" gives
        // null, so callers must pass the bare ID.
        return mCatalogue.mMusicListById.get(musicId);
    }

    /**
     * @param musicId the decimal MediaStore _ID.
     */
    public boolean isFavorite(String musicId) {
        // Long.parseLong throws NumberFormatException for a null or non-decimal ID, so only bare
        // IDs are accepted.
        return MusicConfig.isFavorite(mContext, Long.parseLong(musicId));
    }

    /**
     * Stores the flag; MusicConfig only toggles, so it is called only when the flag changes.
     *
     * @param musicId the decimal MediaStore _ID.
     */
    public void setFavorite(String musicId, boolean favorite) {
        long songId = Long.parseLong(musicId);
        // For example, if the stored flag is false and favorite is true, it toggles once. If both
        // are true, nothing happens, so repeated calls with the same flag toggle at most once.
        if (MusicConfig.isFavorite(mContext, songId) != favorite) {
            MusicConfig.toggleFavorite(mContext, songId);
        }
    }

    /**
     * One loaded snapshot of MediaStore. Built on the worker thread and replaced as a whole, so a
     * reader never sees it half filled.
     */
    private static class Catalogue {
        private final List<MediaMetadataCompat> mMusicAll = new ArrayList<>();
        /**
         * The lists below share the same MediaMetadataCompat objects with this map.
         */
        private final Map<String, MediaMetadataCompat> mMusicListById = new HashMap<>();
        /**
         * TreeMap keeps the keys sorted, which gives getArtists and getAlbums their order.
         */
        private final Map<String, List<MediaMetadataCompat>> mMusicListByArtist = new TreeMap<>();
        private final Map<String, List<MediaMetadataCompat>> mMusicListByAlbum = new TreeMap<>();

        private void add(MediaMetadataCompat track, String artist, String album) {
            mMusicAll.add(track);
            mMusicListById.put(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), track);
            addToGroup(mMusicListByArtist, artist, track);
            addToGroup(mMusicListByAlbum, album, track);
        }

        private static void addToGroup(Map<String, List<MediaMetadataCompat>> groups, String name,
                                       MediaMetadataCompat track) {
            // A group is created with its first track, so every key has at least one track.
            List<MediaMetadataCompat> list = groups.get(name);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(name, list);
            }
            list.add(track);
        }
    }
}
