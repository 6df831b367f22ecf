/*
 * Checks the detail screen's favourite toggle, the saved source health report, D-pad focus on home
 * while its list is still loading, and the navigation rail's state when no catalogue is loaded.
 * Each test builds an activity with Robolectric and drives it through buttons found by label
 * prefix with UpdateJobTest.find. Results are read from screen texts or from App.preferences.
 */
package org.velderen.yingku.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Detail, settings and the rail against the stand-ins (run through stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class DetailSettingsTest {
    @Test public void detailLoadsAndTogglesFavorite() throws Exception {
        // The first search hit is wrapped by App.movieIntent into the intent that DetailActivity
        // is built with.
        Models.Movie summary = App.catalog.search("庆余年", "zy360", 1).movies.get(0);
        Intent intent = App.movieIntent(RuntimeEnvironment.getApplication(), DetailActivity.class, summary);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Waiting for the episode count makes sure the detail has loaded before the favourite
        // button is pressed.
        Screen.await(detail, "共 46 集");
        UpdateJobTest.find(detail.root, "收藏").performClick();
        assertTrue(App.isFavorite(summary));
        // The click changes the button's label, so the button is looked up again by its new
        // prefix.
        assertEquals("已收藏", UpdateJobTest.find(detail.root, "已收藏").getText().toString());
    }

    @Test public void sourceHealthCheckIsSaved() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The sources tab is opened first; the check itself is started by a direct call, not
        // through a button.
        UpdateJobTest.find(settings.root, "片源").performClick();
        settings.checkSources();
        // The 5 / 5 progress text marks the check as finished before the stored result is read.
        Screen.await(settings, "已检测 5 / 5");
        // Results are stored in preferences as one JSON object keyed by source. The working source
        // reports list and search counts, and the closed one reports that it is unavailable.
        JSONObject health = new JSONObject(App.preferences.getString("sourceHealth", "{}"));
        assertTrue(health.toString(), health.getJSONObject("zy360").getString("result").startsWith("列表 8 部；搜索 1 条"));
        assertTrue(health.getJSONObject("closed").getString("result").startsWith("暂不可用"));
    }

    @Test public void leftInsideHomeActionRowStaysInTheRow() throws Exception {
        // The workers are busy, so home keeps showing its actions while the list loads.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // The latch is released in finally, so the four blocked tasks end and later tests get the
        // workers back even if an assertion fails.
        for (int i = 0; i < 4; i++) App.work.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            Button check = UpdateJobTest.find(home.root, "检测来源");
            check.requestFocus();
            shadowOf(home).setCurrentFocus(check); // Robolectric reports focus only through this
            // A left press inside the action row must not move focus into the navigation rail's
            // current item.
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            assertFalse(home.currentNav.hasFocus());
        } finally {
            hold.countDown();
        }
    }

    @Test public void railIsDisabledWithoutCatalogue() throws Exception {
        // The shared catalogue is removed for this test and restored in finally, so other tests
        // still see it.
        Catalog loaded = App.catalog;
        App.catalog = null;
        try {
            // create() alone is enough to build the rail, so the activity is never started or
            // resumed.
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class).create().get();
            assertFalse(UpdateJobTest.find(search.root, "首页").isEnabled());
        } finally {
            App.catalog = loaded;
        }
    }
}
