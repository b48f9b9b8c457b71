/*
 * Exercises the bound music service inside Robolectric, with songs placed in the media store and
 * Robolectric's MediaPlayer shadow standing in for playback. setUp records every player the
 * service creates, adds three songs and binds the service. Each test then calls the service, lets
 * virtual time run with waitSeconds, and checks the playing flag, the current song, the player's
 * state or the stored favourites. Songs play in title order, ids[1], ids[0], ids[2], which is why
 * a skip from ids[1] lands on ids[0].
 */
package com.zalrirel.android.app.base.service.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.raldaria.heater.host.MusicHost;
import com.raldaria.heater.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceMusicTest {

    private final Phone phone = new Phone(System.out);
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player the
     * service made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** MusicHost.SONGS: ids[0] Morning Tide, ids[1] Ember Waltz, ids[2] Northern Lines (by title 1, 0, 2). */
    private long[] ids;
    private ServiceMusic music;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The ids come back in the order of MusicHost.SONGS, not in title order.
        ids = MusicHost.putSongs(phone.app, MusicHost.SONGS);
        music = MusicHost.bindServiceMusic(phone);
    }

    @Test
    public void playsMediaStoreSongsResumesAfterAPauseSkipsAndReleasesThePlayer() {
        // Playlist loads go through AsyncTask. Pausing its executor keeps the load queued until
        // runAll, so the first half of the test runs with only the chosen song known.
        PausedExecutorService playlistLoads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(playlistLoads);
        music.play(ids[1], -1, -1);
        // After two seconds of virtual time, the position is near 2000 ms when the song is paused.
        phone.waitSeconds(2);
        assertTrue(music.isPlaying());
        assertEquals(ids[1], music.getCurrentSongId());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(MusicHost.fileOf(phone.app, ids[1]), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // paused and played again before the playlist has loaded: the song goes on where it was
        music.changePlayState();
        phone.waitSeconds(1);
        assertFalse(music.isPlaying());
        music.changePlayState();
        phone.waitSeconds(1);
        assertTrue(music.isPlaying());
        // A position above 2000 ms shows that play resumed where it stopped instead of restarting
        // at 0.
        assertTrue(players.get(0).getCurrentPosition() > 2000);

        // Runs the queued playlist load, and idle delivers its result; the skip that follows needs
        // the list to know which song comes next.
        playlistLoads.runAll();
        phone.idle();
        music.nextSong();
        phone.waitSeconds(1);
        assertEquals(ids[0], music.getCurrentSongId());
        assertTrue(music.isPlaying());

        // The list is copied first because unbinding removes entries from it. Once every
        // connection is unbound, the test expects the service's player to be released, which is
        // its END state.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(phone.app).getBoundServiceConnections())) {
            phone.app.unbindService(connection);
        }
        phone.idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void oneMediaKeyPressActsOnce() {
        music.play(ids[1], -1, -1);
        phone.waitSeconds(2);

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(music.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(ids[0], music.getCurrentSongId());
        assertTrue(music.isPlaying());
    }

    /** The system hands a key press, down then up, to the receiver the player registered. */
    private void press(int keyCode) {
        // Each press sends both actions. If both were acted on, play/pause would toggle twice and
        // the music would still be playing.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            new AdvancedMusicPlayer.RemoteControlReceiver().onReceive(phone.app,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        phone.waitSeconds(1);
    }

    @Test
    public void theLoopModeCyclesAndDecidesWhatASkipPastEitherEndOfTheListDoes() {
        // ids[2] is last by title, so the skip below goes past the end of the list.
        music.play(ids[2], -1, -1);
        phone.waitSeconds(2);
        music.nextSong();
        phone.waitSeconds(1);
        assertFalse("ONCE stops after the last song", music.isPlaying());
        // After stopping at the end, playing again starts from the first song, ids[1].
        music.changePlayState();
        phone.waitSeconds(1);
        assertEquals("and plays again from the first", ids[1], music.getCurrentSongId());
        music.previousSong();
        phone.waitSeconds(1);
        assertFalse("ONCE stops before the first song", music.isPlaying());

        // The mode cycles ONCE, ALWAYS, CURRENT_SONG, RANDOM and back to ONCE, as the asserts
        // below check.
        music.changeLoopMethod();
        assertEquals(AdvancedMusicPlayer.LoopMethod.ALWAYS, music.getLoopMethod());
        music.changePlayState();
        phone.waitSeconds(1);
        music.previousSong();
        phone.waitSeconds(1);
        assertEquals("ALWAYS wraps to the last song", ids[2], music.getCurrentSongId());
        music.nextSong();
        phone.waitSeconds(1);
        assertEquals("and from the last to the first", ids[1], music.getCurrentSongId());
        assertTrue(music.isPlaying());

        music.changeLoopMethod();
        assertEquals(AdvancedMusicPlayer.LoopMethod.CURRENT_SONG, music.getLoopMethod());
        music.changeLoopMethod();
        assertEquals(AdvancedMusicPlayer.LoopMethod.RANDOM, music.getLoopMethod());
        music.changeLoopMethod();
        assertEquals(AdvancedMusicPlayer.LoopMethod.ONCE, music.getLoopMethod());
    }

    @Test
    public void favouritesAreStoredInMusicConfAndPlayedAsTheirOwnList() {
        music.toggleFavorite(ids[2]);
        // The favourite is stored under the song id, written as a decimal string, as its key.
        assertTrue(phone.app.getSharedPreferences("music.conf", Context.MODE_PRIVATE)
                .contains(Long.toString(ids[2])));
        assertTrue(music.isFavorite(ids[2]));
        assertEquals(Collections.singletonList(ids[2]), music.getFavoriteSongIdList());

        music.playFavorite(ids[2]);
        phone.waitSeconds(2);
        music.nextSong();
        phone.waitSeconds(1);
        // With a single favourite, the next skip goes past the end of the list in ONCE mode, so
        // play stops.
        assertFalse("the list of favourites has one song", music.isPlaying());

        music.toggleFavorite(ids[2]);
        assertFalse(music.isFavorite(ids[2]));
        assertEquals(Arrays.asList(), music.getFavoriteSongIdList());

        // Three steps from the starting mode, ONCE, reach RANDOM.
        for (int i = 0; i < 3; i++) music.changeLoopMethod();
        assertEquals(AdvancedMusicPlayer.LoopMethod.RANDOM, music.getLoopMethod());
        // ids[2] is no longer a favourite, so the favourites list being played is empty.
        music.playFavorite(ids[2]);
        phone.waitSeconds(2);
        music.nextSong();
        phone.waitSeconds(1);
        assertFalse("in RANDOM an empty list of favourites ends play", music.isPlaying());
    }
}
