/*
 * Tests the in-app update: the path from settings to UpdateActivity, the manifest rules in
 * UpdateManifest.parse, and the size check in UpdateClient.download. UpdateActivity must find a
 * newer version and then refuse a package whose identity does not match. Manifests are fetched
 * with UpdateTransport.bytes from the endpoint stored in preferences, changed in place, and parsed
 * again with the key an UpdateClient holds. sign re-signs a payload with the private key file
 * under stubs, so a well-signed manifest meant for another package can be tested.
 */
package org.velderen.yingku.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-app update against the update stand-in of stubs/ (run through stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * Every test writes this address to the updateEndpoint preference before any client reads it.
     */
    static final String ENDPOINT = "http://update.example/latest.json";

    /**
     * Depth-first search that returns the first Button in tree order whose text starts with
     * prefix, or null. Unlike Screen.collect, it also visits hidden views.
     */
    static Button find(View view, String prefix) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(prefix)) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void checkFromSettingsFindsVersionAndRefusesUnpinnedPackage() throws Exception {
        App.preferences.edit().putString("updateEndpoint", ENDPOINT).apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The app section is opened first, then its update entry, which starts UpdateActivity
        // instead of checking inside settings.
        find(settings.root, "应用").performClick();
        find(settings.root, "应用更新").performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so a real activity is built from it here.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
        Screen.await(update, "新版本 2.1.0");
        // Pressing the action fetches the package; after the identity error, the same button
        // offers to fetch it again.
        update.action.performClick();
        Screen.await(update, "安装包身份不匹配");
        assertEquals("重新获取安装包", update.action.getText().toString());
    }

    @Test public void manifestRulesRefuseTamperedOrStale() throws Exception {
        App.preferences.edit().putString("updateEndpoint", ENDPOINT).apply();
        // The key is taken from a client instance, so parse verifies with the same key the app
        // uses.
        byte[] key = new UpdateClient(org.robolectric.RuntimeEnvironment.getApplication()).key;
        // The manifest is capped at 65536 bytes; a larger body raises IOException.
        JSONObject envelope = new JSONObject(new String(UpdateTransport.bytes(ENDPOINT, 65536), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;
        // The unchanged manifest must parse at the current time, so each failure below comes from
        // its own change alone.
        UpdateManifest.parse(envelope.toString().getBytes(StandardCharsets.UTF_8), key, now);
        // 40 × 86400 seconds moves the clock 40 days ahead, which must be refused as expired.
        refused(envelope.toString(), key, now + 40L * 86400, "更新清单已过期或电视时间不正确");
        JSONObject payload = new JSONObject(envelope.getString("payload"));
        // The payload's byte count is raised by one while the old signature is kept, so signature
        // verification must fail.
        envelope.put("payload", payload.put("bytes", payload.getLong("bytes") + 1).toString());
        refused(envelope.toString(), key, now, "更新清单签名不匹配，请勿安装");
        // Resolving a scheme-relative reference keeps http but changes the host, so sameOrigin
        // returns false.
        assertEquals(false, UpdateTransport.sameOrigin(java.net.URI.create(ENDPOINT),
                java.net.URI.create(ENDPOINT).resolve("//zy360.example/packages/a.apk")));
        // Validly signed with the stand-in's key, but meant for another app.
        payload = new JSONObject(new JSONObject(new String(UpdateTransport.bytes(ENDPOINT, 65536), StandardCharsets.UTF_8)).getString("payload"));
        // The payload is fetched again because the first copy was changed. Swapping the package
        // and re-signing leaves only the package check to fail.
        String other = payload.put("package", "org.example.other").toString();
        refused(new JSONObject().put("payload", other).put("signature", sign(other)).toString(), key, now, "更新清单不属于LibreTV");
    }

    @Test public void downloadRefusesSizeOtherThanManifest() throws Exception {
        App.preferences.edit().putString("updateEndpoint", ENDPOINT).apply();
        UpdateClient client = new UpdateClient(org.robolectric.RuntimeEnvironment.getApplication());
        UpdateClient.Release release = client.check();
        // The manifest size is raised by one after a successful check, so the download must not
        // match it. The progress callback does nothing, and the cancel flag is never set.
        release.manifest.bytes++;
        try { client.download(release, (done, total) -> { }, new java.util.concurrent.atomic.AtomicBoolean()); fail(); }
        catch (IOException expected) { assertEquals("安装包大小与清单不一致", expected.getMessage()); }
    }

    static String sign(String payload) throws Exception {
        String pem = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/update-key.pem")), StandardCharsets.US_ASCII);
        // From the first BEGIN marker on, the header, footer and all whitespace are removed,
        // leaving the Base64 of a PKCS#8 private key.
        pem = pem.substring(pem.indexOf("-----BEGIN")).replaceAll("-----[A-Z ]+-----|\\s", "");
        java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
        signature.initSign(java.security.KeyFactory.getInstance("RSA").generatePrivate(
                new java.security.spec.PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(pem))));
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Each signature byte becomes two lowercase hex digits, so 0x0a becomes 0a.
        for (byte b : signature.sign()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static void refused(String body, byte[] key, long now, String message) throws Exception {
        // parse must throw IOException with exactly this message; returning normally fails the
        // test.
        try { UpdateManifest.parse(body.getBytes(StandardCharsets.UTF_8), key, now); fail(); }
        catch (IOException expected) { assertEquals(message, expected.getMessage()); }
    }
}
