/*
 * Drives the search, library and player screens. An empty search is refused and a real one is
 * saved to history. The favourites library shows its empty text first and a saved title later. The
 * player is fed through a local media proxy. The player test reads the proxied playlist while four
 * idle sockets hold proxy connections, fetches one segment, stores a position, and fires the
 * prepared callback to check that playback starts.
 */
package org.velderen.yingku.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search, library and player screens against the stand-ins (run through stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test public void searchAsksForKeywordThenSavesHistory() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Searching with an empty query field must leave the keyword prompt in the status view.
        search.search();
        assertEquals("请输入关键词", search.status.getText().toString());
        search.query.setText("三体");
        search.search();
        Screen.await(search, "三体");
        // The latest query must be stored first in the saved searches list.
        assertEquals("三体", App.saved("searches").optString(0));
    }

    @Test public void libraryShowsEmptyTextThenFavorites() throws Exception {
        Intent favorites = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class).putExtra("mode", "favorites");
        LibraryActivity empty = Robolectric.buildActivity(LibraryActivity.class, favorites).setup().get();
        Screen.await(empty, "还没有收藏");
        App.favorite(App.catalog.detail("zy360", "1011"));
        // A second activity is built after the favourite is added, and its screen is read instead
        // of the first one's.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, favorites).setup().get();
        Screen.await(library, "三体");
    }

    @Test public void playerPlaysThroughMediaProxyAndKeepsProgress() throws Exception {
        Models.Movie movie = App.catalog.detail("zy360", "1003");
        Intent intent = App.movieIntent(RuntimeEnvironment.getApplication(), PlayerActivity.class, movie)
                .putExtra("line", 0).putExtra("episode", 2);
        // A sleep timer left behind by an earlier video has passed already.
        App.preferences.edit().putLong("sleepUntil", System.currentTimeMillis() - 60_000).apply();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Screen.await(player, "正在加载视频");
        // The video view must be given a loopback URL instead of the source's address.
        String local = shadowOf(player.video).getVideoURIString();
        assertTrue(local, local.startsWith("http://127.0.0.1:"));
        // Four long transfers hold their connections open while the player asks for the playlist.
        List<Socket> held = new ArrayList<>();
        for (int i = 0; i < 4; i++) held.add(new Socket("127.0.0.1", new URL(local).getPort()));
        String playlist;
        URLConnection connection = new URL(local).openConnection();
        // With a 5 s read timeout, the test fails if the proxy cannot serve the playlist while
        // those sockets stay open.
        connection.setReadTimeout(5_000);
        try (InputStream input = connection.getInputStream()) { playlist = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
        for (Socket socket : held) socket.close();
        String segment = null;
        // The first row that is neither empty nor a tag starting with # is taken as the first
        // segment URI.
        for (String row : playlist.split("\n")) if (!row.startsWith("#") && !row.isEmpty()) { segment = row; break; }
        // The segment must point back through the proxy, not at the source's host.
        assertTrue(playlist, segment != null && !segment.contains("zy360.example"));
        // The segment is resolved against the playlist URL, and only its first byte is compared.
        try (InputStream input = new URL(new URL(local), segment).openStream()) { assertEquals(0x47, input.read()); }
        App.progress(movie, 0, 2, 65_000);
        assertEquals(65_000, App.position(movie, 0, 2));
        // The prepared callback is fired by hand, and 1.5 s of main-looper time must pass before
        // the video is playing.
        shadowOf(player.video).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        assertTrue(player.video.isPlaying());
        // The status joins the title with the one-based episode number, so index 2 shows as 03.
        assertEquals("长安十二时辰   /   第03集", player.status.getText().toString());
    }
}
