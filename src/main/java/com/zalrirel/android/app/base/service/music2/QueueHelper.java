/*
 * Builds a media-session play queue from a category media ID and finds items in it.
 * getPlayingQueue splits the ID into a category type and value and asks MusicProvider for the
 * matching tracks. convertToQueue then turns each track into a QueueItem whose media ID carries
 * those same two categories. getMusicIndexOnQueue returns -1 on a miss, and isIndexPlayable
 * rejects that value.
 */
package com.zalrirel.android.app.base.service.music2;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.List;

public class QueueHelper {
    private static final String TAG = "QueueHelper";


    /**
     * Returns null, not an empty list, in three cases: the ID does not split into exactly two
     * parts, the type is none of the four handled ones, or a provider method returns null. The
     * last case is logged as an unrecognized type.
     */
    public static List<MediaSessionCompat.QueueItem> getPlayingQueue(String mediaId, MusicProvider musicProvider) {
        String[] hierarchy = MediaIDHelper.getHierarchy(mediaId);
        if (hierarchy.length != 2) {
            LogExt.e(TAG, "Could not build a playing queue for this mediaId: " + mediaId);
            return null;
        }
        String categoryType = hierarchy[0];
        String categoryValue = hierarchy[1];
        Iterable<MediaMetadataCompat> tracks = null;
        LogExt.d(TAG, "Creating playing queue for " + categoryType + ",  " + categoryValue);
        if (categoryType.equals("__BY_ARTIST__")) {
            tracks = musicProvider.getMusicsByArtist(categoryValue);
        } else if (categoryType.equals("__ALL__")) {
            tracks = musicProvider.getMusicAll();
        } else if (categoryType.equals("__BY_ALBUM__")) {
            tracks = musicProvider.getMusicsByAlbum(categoryValue);
        } else if (categoryType.equals("__FAVORITE__")) {
            tracks = musicProvider.getMusicFavorite();
        }
        if (tracks == null) {
            LogExt.e(TAG, "Unrecognized category type: " + categoryType + " for mediaId " + mediaId);
            return null;
        }
        return convertToQueue(tracks, hierarchy[0], hierarchy[1]);
    }

    /**
     * Scans the queue in iteration order and compares mediaId with each item's description media
     * ID. For queues built by convertToQueue that ID carries the categories, so a raw track ID
     * will not match. mediaId must be non-null, because equals is called on it.
     */
    public static int getMusicIndexOnQueue(Iterable<MediaSessionCompat.QueueItem> queue,
                                           String mediaId) {
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (mediaId.equals(item.getDescription().getMediaId())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Each track's media ID must parse as a long, because it also becomes the QueueItem's queue
     * ID. A non-numeric ID throws NumberFormatException and aborts the whole queue. Artist, album
     * and album-art URI travel in extras, and the title goes in the description.
     */
    private static List<MediaSessionCompat.QueueItem> convertToQueue(Iterable<MediaMetadataCompat> tracks, String... categories) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (MediaMetadataCompat track : tracks) {

            String hierarchyAwareMediaID = MediaIDHelper.createMediaID(track.getDescription().getMediaId(), categories);
            Bundle extras = new Bundle();
            extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(hierarchyAwareMediaID)
                    .setTitle(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setExtras(extras)
                    .build();
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, Long.parseLong(track.getDescription().getMediaId()));
            queue.add(item);
        }
        return queue;

    }

    /**
     * A null queue counts as unplayable. For a queue of 3, indices 0 to 2 pass, while 3 and the -1
     * miss value fail.
     */
    public static boolean isIndexPlayable(int index, List<MediaSessionCompat.QueueItem> queue) {
        return (queue != null && index >= 0 && index < queue.size());
    }


}
