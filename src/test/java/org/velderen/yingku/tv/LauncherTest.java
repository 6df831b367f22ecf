/*
 * Checks that the native home and the web front-end are both launcher entries, that home shows
 * every rail label, and that the catalogue's preferred source equals App.defaultSource.
 */
package org.velderen.yingku.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test public void launcherEntriesResolveAndHomeOpensWithRail() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> names = new ArrayList<>();
        // The activity class names of all launcher entries are collected, so a failed assertion
        // shows the whole list.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
            names.add(info.activityInfo.name);
        assertTrue(names.toString(), names.contains(LibreActivity.class.getName()));
        assertTrue(names.toString(), names.contains(MainActivity.class.getName()));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Texts are read right after setup, with no polling, so the rail labels must be there
        // before any loading finishes.
        List<String> texts = Screen.texts(home);
        for (String label : new String[] {"首页", "分类", "搜索", "收藏", "记录", "设置", "发现"})
            assertTrue(texts.toString(), texts.contains(label));
        assertEquals(App.catalog.preferred().key, App.defaultSource());
    }
}
