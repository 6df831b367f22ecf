package org.velderen.yingku.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12-13: the web front-end through LibreService and the node stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LibreJobTest {
    /** The device's node binary is the host's part: Debian's node stands in nativeLibraryDir. */
    static void nodeInLibraryDir(Application app) throws Exception {
        File dir = new File(app.getFilesDir().getParentFile(), "lib");
        dir.mkdirs();
        File node = new File(dir, "libnode_exec.so");
        if (!node.exists()) Files.createSymbolicLink(node.toPath(), Paths.get(System.getProperty("yingku.node", "/usr/bin/node")));
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @After public void stopBackend() throws Exception {
        App.backend.stop();
        Thread.sleep(500);
    }

    @Test public void startLogsInLoadsPageAndBridgeReachesApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        nodeInLibraryDir(app);
        LibreActivity libre = Robolectric.buildActivity(LibreActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LibreService.class, service).create().startCommand(0, 1);
        until(() -> "http://127.0.0.1:18111".equals(shadowOf(libre.web).getLastLoadedUrl()));
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:18111/").openConnection();
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("http://127.0.0.1:18111"));
        try (InputStream input = page.getInputStream()) {
            String html = new String(input.readAllBytes(), "UTF-8");
            assertTrue(html, html.contains("YingkuAndroid") && html.contains("360影视") && !html.contains("光速资源"));
        }
        LibreActivity.Host bridge = (LibreActivity.Host) shadowOf(libre.web).getJavascriptInterface("YingkuAndroid");
        bridge.ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, libre.loading.getVisibility());
        App.favorite(App.catalog.detail("zy360", "1001"));
        JSONObject legacy = new JSONObject(bridge.legacySnapshot());
        assertEquals("流浪地球", legacy.getJSONArray("favorites").getJSONObject(0).getString("title"));
        bridge.theme("light");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xfff6f7f9, home.BG);
        bridge.openUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateActivity.class.getName(), shadowOf(libre).getNextStartedActivity().getComponent().getClassName());
        bridge.saveConfig("backup.json", "{\"a\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(libre).getNextStartedActivity().getAction());
    }
}
