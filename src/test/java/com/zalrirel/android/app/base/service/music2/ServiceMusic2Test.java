/*
 * Exercises the media browser service through a media client, as another app would: browsing from
 * the root, playing by media id, using the transport controls and sending custom actions. setUp
 * records created players, adds three songs and connects the client. The tests read the session's
 * playback state, whose active queue item id is the song id, and its custom actions, whose names
 * carry the loop mode and the favourite flag. Items under MEDIA_ID_MUSICS_ALL come in title order,
 * ids[1], ids[0], ids[2], and one test checks MediaIDHelper's id format on its own.
 */
package com.zalrirel.android.app.base.service.music2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.raldaria.heater.host.MusicHost;
import com.raldaria.heater.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceMusic2Test {

    private final Phone phone = new Phone(System.out);
    private final List<MediaPlayer> players = new ArrayList<>();
    /** MusicHost.SONGS: ids[0] Morning Tide, ids[1] Ember Waltz, ids[2] Northern Lines (by title 1, 0, 2). */
    private long[] ids;
    private MusicHost.MediaClient client;
    private MediaControllerCompat.TransportControls controls;

    @Before
    public void setUp() throws Exception {
        // Every player the service creates lands in players, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ids = MusicHost.putSongs(phone.app, MusicHost.SONGS);
        client = new MusicHost.MediaClient(phone);
        // All playback commands in these tests go through these controls, as a separate client's
        // would.
        controls = client.controller.getTransportControls();
    }

    @Test
    public void aMediaClientBrowsesFromTheRootThenPlaysPausesAndSkips() {
        List<String> categories = new ArrayList<>();
        // The root's children are the four browsable categories, and the assert below fixes their
        // order.
        for (MediaBrowserCompat.MediaItem item : client.children(client.browser.getRoot())) {
            assertTrue(item.isBrowsable());
            categories.add(item.getMediaId());
        }
        assertEquals(List.of(ServiceMusic2.MEDIA_ID_MUSICS_ALL, ServiceMusic2.MEDIA_ID_MUSICS_BY_ARTIST,
                ServiceMusic2.MEDIA_ID_MUSICS_BY_ALBUM, ServiceMusic2.MEDIA_ID_MUSICS_FAVORITE), categories);
        List<MediaBrowserCompat.MediaItem> all = client.children(ServiceMusic2.MEDIA_ID_MUSICS_ALL);
        assertEquals("Ember Waltz", all.get(0).getDescription().getTitle().toString());
        assertTrue(all.get(0).isPlayable());

        // The media id is passed back exactly as the browse tree gave it.
        controls.playFromMediaId(all.get(0).getMediaId(), null);
        phone.waitSeconds(2);
        assertState(PlaybackStateCompat.STATE_PLAYING, ids[1]);
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(MusicHost.fileOf(phone.app, ids[1]), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        controls.pause();
        phone.waitSeconds(1);
        assertState(PlaybackStateCompat.STATE_PAUSED, ids[1]);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        // Skipping while paused starts playing the next song by title.
        controls.skipToNext();
        phone.waitSeconds(1);
        assertState(PlaybackStateCompat.STATE_PLAYING, ids[0]);
    }

    @Test
    public void theLoopModeActionCyclesAndDecidesWhatASkipPastEitherEndOfTheQueueDoes() {
        List<MediaBrowserCompat.MediaItem> all = client.children(ServiceMusic2.MEDIA_ID_MUSICS_ALL);
        // This is the last item, ids[2]. In ONCE mode a skip past the end keeps it playing,
        // whereas the ServiceMusic test expects play to stop.
        controls.playFromMediaId(all.get(2).getMediaId(), null);
        phone.waitSeconds(1);
        controls.skipToNext();
        phone.waitSeconds(1);
        assertState(PlaybackStateCompat.STATE_PLAYING, ids[2]);
        controls.playFromMediaId(all.get(0).getMediaId(), null);
        phone.waitSeconds(1);
        // A skip back from the first item also keeps the current song playing.
        controls.skipToPrevious();
        phone.waitSeconds(1);
        assertState(PlaybackStateCompat.STATE_PLAYING, ids[1]);
        assertEquals("ONCE", customAction(ServiceMusic2.CMD_LOOP_METHOD));

        // Custom actions are queued to the session, and idle runs them before the state is read.
        controls.sendCustomAction(ServiceMusic2.CMD_LOOP_METHOD, null);
        phone.idle();
        assertEquals("ALWAYS", customAction(ServiceMusic2.CMD_LOOP_METHOD));
        // In ALWAYS the ends wrap: previous from the first song gives the last, and next from the
        // last gives the first.
        controls.skipToPrevious();
        phone.waitSeconds(1);
        assertState(PlaybackStateCompat.STATE_PLAYING, ids[2]);
        controls.skipToNext();
        phone.waitSeconds(1);
        assertState(PlaybackStateCompat.STATE_PLAYING, ids[1]);

        for (String next : new String[] {"CURRENT_SONG", "RANDOM", "ONCE"}) {
            controls.sendCustomAction(ServiceMusic2.CMD_LOOP_METHOD, null);
            phone.idle();
            assertEquals(next, customAction(ServiceMusic2.CMD_LOOP_METHOD));
        }
    }

    @Test
    public void aSkipInRandomModeBeforeAnySongIsChosenPlaysNothing() {
        // Three steps from ONCE reach RANDOM, and no song has been chosen yet.
        for (int i = 0; i < 3; i++) controls.sendCustomAction(ServiceMusic2.CMD_LOOP_METHOD, null);
        phone.idle();
        controls.skipToNext();
        controls.skipToPrevious();
        phone.waitSeconds(1);
        // Neither skip started a song, so the session still reports STATE_NONE.
        assertEquals(PlaybackStateCompat.STATE_NONE, client.controller.getPlaybackState().getState());
    }

    @Test
    public void theFavouriteActionStoresTheSongInMusicConfAndItsListShowsIt() {
        // Index 1 by title is ids[0].
        controls.playFromMediaId(client.children(ServiceMusic2.MEDIA_ID_MUSICS_ALL).get(1).getMediaId(), null);
        phone.waitSeconds(1);
        // The favourite action applies to the song playing now.
        controls.sendCustomAction(ServiceMusic2.CMD_FAVORITE, null);
        phone.idle();
        assertEquals("true", customAction(ServiceMusic2.CMD_FAVORITE));
        assertTrue(phone.app.getSharedPreferences("music.conf", Context.MODE_PRIVATE)
                .contains(Long.toString(ids[0])));
        List<MediaBrowserCompat.MediaItem> favourites = client.children(ServiceMusic2.MEDIA_ID_MUSICS_FAVORITE);
        assertEquals(1, favourites.size());
        assertEquals("Morning Tide", favourites.get(0).getDescription().getTitle().toString());

        controls.sendCustomAction(ServiceMusic2.CMD_FAVORITE, null);
        phone.idle();
        assertEquals("false", customAction(ServiceMusic2.CMD_FAVORITE));
        // A second toggle removes the song, and the favourites category becomes empty.
        assertTrue(client.children(ServiceMusic2.MEDIA_ID_MUSICS_FAVORITE).isEmpty());
    }

    @Test
    public void mediaIdsAreBuiltAndSplitTheWayTheBrowseTreeAndTheQueueReadThem() {
        // The expected string fixes the format: category, then '/', the category value, '|', and
        // the music id. The value keeps its own '/' and '|', so the readers split at the first '/'
        // and the last '|'.
        String leaf = MediaIDHelper.createMediaID("42", ServiceMusic2.MEDIA_ID_MUSICS_BY_ARTIST, "AC/DC|7");
        assertEquals("__BY_ARTIST__/AC/DC|7|42", leaf);
        assertArrayEquals(new String[] {"__BY_ARTIST__", "AC/DC|7"}, MediaIDHelper.getHierarchy(leaf));
        assertEquals("42", MediaIDHelper.extractMusicIDFromMediaID(leaf));
        assertEquals("AC/DC|7", MediaIDHelper.extractBrowseCategoryValueFromMediaID(leaf));

        String album = MediaIDHelper.createBrowseCategoryMediaID(ServiceMusic2.MEDIA_ID_MUSICS_BY_ALBUM, "Live/Loud");
        assertTrue(album.startsWith(ServiceMusic2.MEDIA_ID_MUSICS_BY_ALBUM));
        assertEquals("Live/Loud", MediaIDHelper.extractBrowseCategoryValueFromMediaID(album));
        // A category id carries no music id, so nothing is extracted.
        assertNull(MediaIDHelper.extractMusicIDFromMediaID(album));

        assertArrayEquals(new String[] {ServiceMusic2.MEDIA_ID_MUSICS_ALL},
                MediaIDHelper.getHierarchy(ServiceMusic2.MEDIA_ID_MUSICS_ALL));
        assertNull(MediaIDHelper.extractBrowseCategoryValueFromMediaID(ServiceMusic2.MEDIA_ID_MUSICS_ALL));
        // The bare ALL id, which holds no category value or music id, yields no queue.
        assertNull(QueueHelper.getPlayingQueue(ServiceMusic2.MEDIA_ID_MUSICS_ALL, new MusicProvider(phone.app)));
    }

    private void assertState(int state, long songId) {
        // Only the state and the active item are compared, not the position.
        PlaybackStateCompat playback = client.controller.getPlaybackState();
        assertEquals(state, playback.getState());
        assertEquals(songId, playback.getActiveQueueItemId());
    }

    /** The session's custom actions carry their state in their names. */
    private String customAction(String action) {
        // Returns the name of the first custom action with that action string, or null if the
        // state has none.
        for (PlaybackStateCompat.CustomAction custom : client.controller.getPlaybackState().getCustomActions()) {
            if (custom.getAction().equals(action)) return custom.getName().toString();
        }
        return null;
    }
}
