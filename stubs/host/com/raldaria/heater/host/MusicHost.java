// Stand-in for the phone's media clients (the system's media controls, a headset or a car that
// browses the phone's music, an app of the base library): it puts a few songs in the phone's
// MediaStore, connects to ServiceMusic2 as a media client (MediaBrowserCompat and
// MediaControllerCompat) to browse, play, pause and skip, then binds ServiceMusic to play, skip,
// change the loop mode and toggle a favourite, and prints what the services report. See the README.
package com.raldaria.heater.host;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zalrirel.android.app.base.service.music.ServiceMusic;
import com.zalrirel.android.app.base.service.music2.ServiceMusic2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MusicHost {

    /** The phone's songs: title, artist, album, length in seconds. */
    public static final String[][] SONGS = {
            {"Morning Tide", "Ana Lis", "Harbour", "180"},
            {"Ember Waltz", "Ana Lis", "Harbour", "150"},
            {"Northern Lines", "Teo Brandt", "Fieldwork", "240"},
    };

    public static void main(String[] args) {
        HeaterHost.runUnderRobolectric(MusicHost.class);
    }

    @Test
    public void session() throws RemoteException {
        PrintStream out = System.out;
        Phone phone = new Phone(out);
        Map<Long, String> titles = new HashMap<>();
        long[] ids = putSongs(phone.app, SONGS);
        out.println("Songs in the phone's MediaStore (id: title / artist / album / seconds):");
        for (int i = 0; i < ids.length; i++) {
            titles.put(ids[i], SONGS[i][0]);
            out.println("  " + ids[i] + ": " + String.join(" / ", SONGS[i]));
        }

        out.println("\nServiceMusic2, the media browser service, and a media client:");
        MediaClient client = new MediaClient(phone);
        String root = client.browser.getRoot();
        out.println("  connected; root " + root);
        String artist = ServiceMusic2.MEDIA_ID_MUSICS_BY_ARTIST;
        for (String parent : new String[] {root, artist, client.children(artist).get(0).getMediaId(),
                ServiceMusic2.MEDIA_ID_MUSICS_ALL}) {
            out.println("  browse " + parent + ":");
            for (MediaBrowserCompat.MediaItem item : client.children(parent)) {
                out.println("    " + (item.isBrowsable() ? "+ " : "> ") + item.getDescription().getTitle()
                        + "  [" + item.getMediaId() + "]");
            }
        }
        String first = client.children(ServiceMusic2.MEDIA_ID_MUSICS_ALL).get(0).getMediaId();
        MediaControllerCompat.TransportControls controls = client.controller.getTransportControls();
        controls.playFromMediaId(first, null);
        report(client, titles, "playFromMediaId " + first, 3);
        controls.pause();
        report(client, titles, "pause", 5);
        controls.play();
        report(client, titles, "play", 2);
        controls.skipToNext();
        report(client, titles, "skipToNext", 1);
        controls.skipToNext();
        report(client, titles, "skipToNext", 1);
        controls.skipToNext();
        report(client, titles, "skipToNext (the last song, loop ONCE)", 1);
        controls.sendCustomAction(ServiceMusic2.CMD_LOOP_METHOD, null);
        report(client, titles, "sendCustomAction " + ServiceMusic2.CMD_LOOP_METHOD, 0);
        controls.skipToNext();
        report(client, titles, "skipToNext", 1);
        controls.sendCustomAction(ServiceMusic2.CMD_FAVORITE, null);
        report(client, titles, "sendCustomAction " + ServiceMusic2.CMD_FAVORITE, 0);
        report(client, titles, "(the song plays to its end)", 150);
        controls.stop();
        report(client, titles, "stop", 0);
        client.browser.disconnect();

        out.println("\nServiceMusic, the bound music service:");
        ServiceMusic music = bindServiceMusic(phone);
        music.registerListener(event -> out.println("    it reports " + event + ": song "
                + music.getCurrentSongId() + " " + titles.getOrDefault(music.getCurrentSongId(), "(none yet)")
                + (music.isPlaying() ? ", playing" : ", not playing") + ", loop " + music.getLoopMethod()));
        out.println("  play(" + ids[1] + ", -1, -1)");
        music.play(ids[1], -1, -1);
        phone.waitSeconds(2);
        out.println("  nextSong()");
        music.nextSong();
        phone.waitSeconds(2);
        out.println("  changePlayState()");
        music.changePlayState();
        phone.waitSeconds(1);
        out.println("  changeLoopMethod()");
        music.changeLoopMethod();
        out.println("  toggleFavorite(" + music.getCurrentSongId() + ")");
        music.toggleFavorite(music.getCurrentSongId());
        out.println("  favourites (music.conf, shared with ServiceMusic2): " + music.getFavoriteSongIdList());
    }

    /**
     * The phone's songs: their rows in MediaStore (Robolectric's own media provider) and what the
     * phone's player learns from each file, its length. Returns their MediaStore ids.
     */
    public static long[] putSongs(Context context, String[][] songs) {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        long[] ids = new long[songs.length];
        for (int i = 0; i < songs.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, songs[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, songs[i][1]);
            values.put(MediaStore.Audio.Media.ALBUM, songs[i][2]);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, songs[i][0] + ".mp3");
            ids[i] = ContentUris.parseId(context.getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
            ShadowMediaPlayer.addMediaInfo(fileOf(context, ids[i]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(songs[i][3]) * 1000, 100));
        }
        return ids;
    }

    /** The song's file as the phone's player opens it: the MediaStore uri of its id. */
    public static DataSource fileOf(Context context, long songId) {
        return DataSource.toDataSource(context,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
    }

    /** ServiceMusic bound as an app does, by an intent the manifest resolves. */
    public static ServiceMusic bindServiceMusic(Phone phone) {
        ServiceMusic[] service = new ServiceMusic[1];
        fromManifest(phone, () -> phone.app.bindService(new Intent(phone.app, ServiceMusic.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service[0] = ((ServiceMusic.LocalBinder) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE));
        if (service[0] == null) throw new IllegalStateException("ServiceMusic was not bound");
        return service[0];
    }

    /** The system binds the service that the manifest names (Robolectric's real binding). */
    private static void fromManifest(Phone phone, Runnable bind) {
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            bind.run();
            phone.idle();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /** A media client of ServiceMusic2: the browser, and the controller of its session. */
    public static class MediaClient {
        public final MediaBrowserCompat browser;
        public final MediaControllerCompat controller;
        private final Phone mPhone;

        public MediaClient(Phone phone) throws RemoteException {
            mPhone = phone;
            PhoneMediaSessions.install(phone.app);
            browser = new MediaBrowserCompat(phone.app, new ComponentName(phone.app, ServiceMusic2.class),
                    new MediaBrowserCompat.ConnectionCallback(), null);
            fromManifest(phone, browser::connect);
            if (!browser.isConnected()) throw new IllegalStateException("ServiceMusic2 did not connect");
            controller = new MediaControllerCompat(phone.app, browser.getSessionToken());
        }

        /** The children of a browse node, as the service sends them. */
        public List<MediaBrowserCompat.MediaItem> children(String parentId) {
            List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
            boolean[] answered = new boolean[1];
            MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> items) {
                    children.addAll(items);
                    answered[0] = true;
                }
            };
            browser.subscribe(parentId, callback);
            for (int i = 0; i < 100 && !answered[0]; i++) mPhone.waitSeconds(0.1);
            browser.unsubscribe(parentId, callback);
            if (!answered[0]) throw new IllegalStateException("no children for " + parentId);
            return children;
        }
    }

    /** Lets the given seconds pass, then prints the session's playback state. */
    private static void report(MediaClient client, Map<Long, String> titles, String command, double seconds) {
        client.mPhone.waitSeconds(seconds);
        PlaybackStateCompat state = client.controller.getPlaybackState();
        StringBuilder sb = new StringBuilder("  " + command + " -> " + stateName(state.getState()));
        if (state.getActiveQueueItemId() != MediaSessionCompat.QueueItem.UNKNOWN_ID) {
            sb.append(' ').append(titles.get(state.getActiveQueueItemId()));
        }
        if (state.getPosition() >= 0) {
            sb.append(String.format(" at %.1f s", state.getPosition() / 1000.0));
        }
        for (PlaybackStateCompat.CustomAction action : state.getCustomActions()) {
            sb.append(", ").append(action.getAction()).append(' ').append(action.getName());
        }
        System.out.println(sb);
    }

    private static String stateName(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_NONE: return "NONE";
            case PlaybackStateCompat.STATE_STOPPED: return "STOPPED";
            case PlaybackStateCompat.STATE_PAUSED: return "PAUSED";
            case PlaybackStateCompat.STATE_PLAYING: return "PLAYING";
            case PlaybackStateCompat.STATE_BUFFERING: return "BUFFERING";
            case PlaybackStateCompat.STATE_ERROR: return "ERROR";
            default: return "state " + state;
        }
    }
}
