/*
 * Exercises catalog loading under Robolectric: the home screen's latest list and its fallback,
 * category browsing and paging, search merged across sources, detail parsing with an identity
 * check, DNS lookups that refuse private answers, and poster download. Screen tests build an
 * activity and poll its visible texts through Screen.await. The other tests call App.catalog,
 * PublicDns and App.network directly and assert on the models they return.
 */
package org.velderen.yingku.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native screens against the source, artwork and DNS stand-ins of stubs/ (run through stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    /**
     * Home must show the latest-list heading with its source name. A movie title and the
     * browse-all entry must each match a whole collected text, not just appear somewhere in a
     * joined string.
     */
    @Test public void homeLoadsLatestFromHomeSource() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = Screen.await(home, "最近更新 · 360影视");
        assertTrue(texts.toString(), texts.contains("流浪地球") && texts.contains("浏览全部"));
    }

    @Test public void homeFallsBackWhenSourceFails() throws Exception {
        // The preferred source is set to a key that does not answer before the activity is built,
        // so home starts from a failing source.
        App.preferences.edit().putString("source", "down").apply();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Later sources are tried in parallel, so whichever answers first is shown.
        Screen.await(home, "原首页来源尚未响应或暂无影片，偏好保持。");
        // The fallback changes only what is shown; the stored preference still holds the failing
        // key afterwards.
        assertEquals("down", App.preferences.getString("source", ""));
    }

    @Test public void browseListsCategoriesAndPages() throws Exception {
        // The first category returned for this source is expected to be the movie category.
        assertEquals("电影", App.catalog.categories("hongniu").get(0).name);
        Models.Page page = App.catalog.browse("zy360", "", 1);
        // An empty category on page 1 reports two pages, with eight movies on page 1 and four on
        // page 2, so twelve in the unfiltered listing.
        assertEquals(2, page.pages);
        assertEquals(8, page.movies.size());
        assertEquals(4, App.catalog.browse("zy360", "", 2).movies.size());
        // Category "4" filters the listing, and every movie returned must carry that category's
        // name.
        for (Models.Movie movie : App.catalog.browse("zy360", "4", 1).movies) assertEquals("动漫", movie.category);
    }

    @Test public void browsePagingRecoversWhenNextPageFails() throws Exception {
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        // Waiting for the page counter confirms that page 1 of 2 has loaded before the source is
        // swapped.
        Screen.await(browse, "1 / 2 页");
        browse.source = "down"; // the next page's fetch meets a source that does not answer
        browse.next.performClick();
        // After the failure the screen offers a retry and stays on page 1. Next stays usable,
        // previous stays disabled as on a first page, and the eight items already shown are kept.
        Screen.await(browse, "请重试");
        assertEquals(1, browse.page);
        assertTrue(browse.next.isEnabled() && !browse.previous.isEnabled());
        assertEquals(8, browse.visible.size());
    }

    @Test public void searchMergesSourcesAndRefusesEmptyQuery() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // The callback receives a done count each time it is called, and exactly three calls are
        // expected for this query.
        Models.Page page = App.catalog.searchProgressive("流浪地球", "", 1, (partial, done, total) -> progress.add(done));
        assertEquals(3, progress.size());
        // Matches from several sources come back as one movie that carries two alternatives.
        assertEquals(1, page.movies.size());
        assertEquals(2, page.movies.get(0).alternatives.size());
        assertEquals(1, page.failures.size());
        // One failure is recorded, and its message is checked by prefix.
        assertTrue(page.failures.get(0), page.failures.get(0).startsWith("断线资源"));
        // A query of only a space counts as empty and is refused with an IOException whose message
        // is checked by prefix.
        try { App.catalog.search(" ", "", 1); fail(); }
        catch (java.io.IOException expected) { assertTrue(expected.getMessage().startsWith("请输入")); }
    }

    @Test public void detailSplitsLinesAndChecksIdentity() throws Exception {
        // cachedDetail turns the first search summary into the full detail. Its first line must
        // hold 48 episodes, and the first episode must be of kind hls.
        Models.Movie summary = App.catalog.search("长安十二时辰", "hongniu", 1).movies.get(0);
        Models.Movie detail = App.cachedDetail(summary);
        assertEquals(48, detail.lines.get(0).episodes.size());
        assertEquals("hls", detail.lines.get(0).episodes.get(0).kind);
        // A detail fetched by id also passes through cachedDetail and keeps its two lines.
        assertEquals(2, App.cachedDetail(App.catalog.detail("zy360", "1003")).lines.size());
        // With the title changed, the summary no longer matches what checkedDetail fetches, so it
        // must throw ProviderError with reason identity_changed.
        summary.title = "别的片名";
        try { App.catalog.checkedDetail(summary); fail(); }
        catch (Catalog.ProviderError expected) { assertEquals("identity_changed", expected.reason); }
    }

    @Test public void encryptedDnsResolvesAndRefusesPrivateAnswers() throws Exception {
        // PublicDns is cleared first, so the lookups below start from the same state.
        PublicDns.clear();
        // Both auto and encrypted modes return an address array, and only its first entry is
        // compared.
        assertEquals(InetAddress.getByName("100.200.0.3"), PublicDns.resolve("guangsu.example", "auto")[0]);
        assertEquals(InetAddress.getByName("100.200.0.1"), PublicDns.resolve("zy360.example", "encrypted")[0]);
        // A name whose answer falls in a restricted network must raise IOException instead of
        // returning addresses.
        try { PublicDns.resolve("private.example", "encrypted"); fail(); }
        catch (java.io.IOException expected) { assertEquals("来源指向受限网络，已停止访问", expected.getMessage()); }
        // Browsing the source whose host was resolved above must return five movies.
        assertEquals(5, App.catalog.browse("guangsu", "", 1).movies.size());
    }

    @Test public void artworkFetchesPosterThroughNetwork() throws Exception {
        Models.Movie movie = App.catalog.detail("zy360", "1001");
        // The poster URL from the detail is fetched with Artwork.LIMIT as the size cap, and only
        // the first byte of the result is compared.
        byte[] image = App.network.artwork(movie.poster, Artwork.LIMIT);
        assertEquals((byte) 0x89, image[0]);
    }
}
