/*
 * Runs the web front-end against a real node process. LibreActivity requests LibreService, the
 * test starts that service by hand and waits for the page, then drives the JavaScript bridge. It
 * checks the bridge's effects on App state, on started activities, and on documents saved through
 * a CREATE_DOCUMENT request. A second test places a modified server archive ahead of the bundled
 * one and expects it to be refused. A third runs OnDemandBackend on sleep processes to check that
 * it stops when not visible and starts again. The @After hook stops the shared backend between
 * tests.
 */
package org.velderen.yingku.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The web front-end and its bridge, through LibreService and the node stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LibreJobTest {
    /** The device's node binary is the host's part: Debian's node stands in nativeLibraryDir. */
    static void nodeInLibraryDir(Application app) throws Exception {
        File dir = new File(app.getFilesDir().getParentFile(), "lib");
        dir.mkdirs();
        File node = new File(dir, "libnode_exec.so");
        // The link is created only once and reused on later calls; the yingku.node system property
        // selects a node other than /usr/bin/node.
        if (!node.exists()) Files.createSymbolicLink(node.toPath(), Paths.get(System.getProperty("yingku.node", "/usr/bin/node")));
        // The folder holding the link becomes the app's nativeLibraryDir.
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times with 50 ms pauses, about 20 seconds, idling the main looper each
        // round. The final assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @After public void stopBackend() throws Exception {
        App.backend.stop();
        // The half-second pause after stop gives the backend time to exit before the next test
        // starts it again.
        Thread.sleep(500);
    }

    @Test public void startLogsInLoadsPageAndBridgeReachesApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        nodeInLibraryDir(app);
        LibreActivity libre = Robolectric.buildActivity(LibreActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        // LibreActivity only queued a service start, and Robolectric does not run it, so the
        // service is built and started here.
        Robolectric.buildService(LibreService.class, service).create().startCommand(0, 1);
        // The WebView must end up on the local server's root URL.
        until(() -> "http://127.0.0.1:18111".equals(shadowOf(libre.web).getLastLoadedUrl()));
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:18111/").openConnection();
        // The page is fetched with the cookie the app stored for that origin, as the WebView would
        // send it.
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("http://127.0.0.1:18111"));
        try (InputStream input = page.getInputStream()) {
            String html = new String(input.readAllBytes(), "UTF-8");
            // The HTML must mention the bridge name and one source's name, but not another
            // source's name.
            assertTrue(html, html.contains("YingkuAndroid") && html.contains("360影视") && !html.contains("光速资源"));
        }
        LibreActivity.Host bridge = (LibreActivity.Host) shadowOf(libre.web).getJavascriptInterface("YingkuAndroid");
        // Calling ready on the bridge must hide the loading view once the main looper has run.
        bridge.ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, libre.loading.getVisibility());
        // A favourite added through App must appear first in the favorites array of the legacy
        // snapshot JSON.
        App.favorite(App.catalog.detail("zy360", "1001"));
        JSONObject legacy = new JSONObject(bridge.legacySnapshot());
        assertEquals("流浪地球", legacy.getJSONArray("favorites").getJSONObject(0).getString("title"));
        // The theme chosen through the bridge must apply to a native screen built afterwards,
        // whose BG colour is compared.
        bridge.theme("light");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xfff6f7f9, home.BG);
        // openUpdate must start UpdateActivity from the web activity.
        bridge.openUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateActivity.class.getName(), shadowOf(libre).getNextStartedActivity().getComponent().getClassName());
        // saveConfig asks for a document and writes the given text into it unchanged.
        bridge.saveConfig("backup.json", "{\"a\":1}");
        assertEquals("{\"a\":1}", new String(saved(libre), "UTF-8"));
        bridge.exportSource();
        byte[] source = saved(libre);
        // The first two exported bytes are combined big-endian, so 0x1f followed by 0x8b gives
        // 0x1f8b.
        assertEquals(0x1f8b, ((source[0] & 0xff) << 8) | (source[1] & 0xff));
    }

    /** Answers the CREATE_DOCUMENT request the way the system picker does and returns what the app wrote. */
    static byte[] saved(LibreActivity libre) {
        // The main looper is idled first so that the picker request has been queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(libre).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // The document URI is built from the requested title. The same URI is registered for
        // output and returned as the result.
        android.net.Uri target = android.net.Uri.parse("content://documents/" + request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        shadowOf(libre.getContentResolver()).registerOutputStream(target, output);
        // Delivering RESULT_OK with that URI lets the activity write into the registered stream,
        // which is read back on the next line.
        shadowOf(libre).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(target));
        return output.toByteArray();
    }

    @Test public void tamperedArchiveIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        nodeInLibraryDir(app);
        // A later asset path wins, so this archive is the one LibreService reads against LIBRETV.json.
        File tampered = new File(app.getCacheDir(), "tampered.apk");
        // The archive holds only a server zip entry containing plain text, so it cannot match what
        // LIBRETV.json describes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tampered))) {
            zip.putNextEntry(new ZipEntry("assets/libretv-server.zip"));
            zip.write("tampered".getBytes("UTF-8"));
        }
        // addAssetPath is not public, so it is called reflectively on the app's AssetManager.
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, tampered.getPath()));
        LibreActivity libre = Robolectric.buildActivity(LibreActivity.class).setup().get();
        Robolectric.buildService(LibreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The activity must show the verification error and make the retry button visible.
        Screen.await(libre, "应用资源校验失败，请覆盖安装LibreTV");
        assertEquals(View.VISIBLE, libre.retry.getVisibility());
    }

    @Test public void backendStopsWhenIdleAndStartsAgain() throws Exception {
        OnDemandBackend backend = new OnDemandBackend(300, true);
        List<Process> launched = java.util.Collections.synchronizedList(new ArrayList<>());
        // Each start launches a 30-second sleep process and records it, so the test can check
        // which processes are alive.
        OnDemandBackend.Factory factory = () -> {
            Process process = new ProcessBuilder("sleep", "30").start();
            launched.add(process);
            return process;
        };
        java.util.concurrent.atomic.AtomicInteger stopped = new java.util.concurrent.atomic.AtomicInteger();
        OnDemandBackend.Listener listener = new OnDemandBackend.Listener() {
            @Override public void failed(String message) { }
            @Override public void stopped() { stopped.incrementAndGet(); }
        };
        backend.visible(true);
        backend.start(factory, listener);
        // After 700 ms the backend must report itself requested and the first process must be
        // running.
        Thread.sleep(700);
        assertTrue(backend.requested() && launched.get(0).isAlive());
        // Hiding the screen must lead to exactly one stopped callback, a cleared request flag and
        // an ended process.
        backend.visible(false);
        until(() -> stopped.get() == 1);
        assertTrue(!backend.requested() && !launched.get(0).isAlive());
        // Calling start again after the stop and becoming visible must launch a second process.
        backend.start(factory, listener);
        backend.visible(true);
        until(() -> launched.size() == 2 && launched.get(1).isAlive());
        // stop must also end the second process.
        backend.stop();
        until(() -> !launched.get(1).isAlive());
    }
}
