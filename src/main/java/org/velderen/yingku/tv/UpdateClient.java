/*
 * Loads update settings from the bundled updates.json asset, where a saved updateEndpoint
 * preference replaces the asset's endpoint list. check() fetches a signed manifest from each
 * endpoint in parallel and returns the first one that passes UpdateManifest.parse. download() then
 * takes that Release, streams the APK into the cache while hashing it, and verifies size, SHA-256,
 * package identity and signer. Only then does it rename the file to candidate.apk, the one file
 * UpdateProvider serves. Callers are expected to call check() before download(), because download
 * needs the endpoint and manifest that check returns.
 */
package org.velderen.yingku.tv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateClient {

    /**
     * Receives bytes written so far and the manifest's byte count, throttled to roughly one call
     * per 150 ms.
     */
    interface Progress {
        void changed(long done, long total);
    }

    /**
     * Keeps the manifest together with the endpoint it came from, because download resolves the
     * APK path against that endpoint.
     */
    static final class Release {
        String endpoint;
        UpdateManifest manifest;
    }

    /**
     * Static, so every UpdateClient in the process shares one download slot and two downloads
     * never write the same cache files at once.
     */
    static final AtomicBoolean DOWNLOADING = new AtomicBoolean();

    final Context context;
    /**
     * X.509-encoded RSA public key, decoded from hex, used to verify every manifest signature.
     */
    final byte[] key;
    final List<String> endpoints = new ArrayList<>();

    /**
     * Throws if the asset is missing or unreadable, or if public_key is missing or malformed. With
     * no saved preference, the asset must also hold an endpoints array.
     */
    UpdateClient(Context value) throws Exception {
        context = value.getApplicationContext();
        JSONObject config;
        try (InputStream raw = value.getAssets().open("updates.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            MediaProxy.copy(raw, output);
            config = new JSONObject(output.toString("UTF-8"));
        }
        // Decoded before the endpoint choice, so a bad key fails construction even when a
        // preference endpoint is set.
        key = UpdateManifest.unhex(config.getString("public_key"));
        String endpoint = App.preferences.getString("updateEndpoint", "");
        if (!endpoint.isEmpty()) endpoints.add(endpoint);
        else {
            JSONArray values = config.getJSONArray("endpoints");
            // Takes at most the first two configured endpoints.
            for (int index = 0; index < Math.min(2, values.length()); index++)
                endpoints.add(values.getString(index));
        }
        // Guarantees at least one endpoint, so the thread pool in check() always gets a positive
        // size.
        if (endpoints.isEmpty()) throw new IOException("尚未配置更新服务，请在设置中配置更新地址");
    }

    Release check() throws Exception {
        // One thread per endpoint, and there are at most two, so all requests run at the same
        // time.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(2, endpoints.size()));
        CompletionService<Release> completion = new ExecutorCompletionService<>(pool);
        List<Future<Release>> futures = new ArrayList<>();
        try {
            for (String endpoint : endpoints) {
                futures.add(completion.submit(() -> {
                    URI source = new URI(endpoint);
                    // Only URLs whose path ends in /latest.json are fetched, since the APK path is
                    // later resolved relative to this URL.
                    if (!source.getPath().endsWith("/latest.json")) throw new IOException("更新地址须以 /latest.json 结尾");
                    // The 65536-byte cap matches the size limit UpdateManifest.parse enforces.
                    byte[] body = UpdateTransport.bytes(endpoint, 65536);
                    Release release = new Release();
                    release.endpoint = endpoint;
                    // The clock is passed in seconds, which is the unit of the manifest's
                    // published and expiry fields.
                    release.manifest = UpdateManifest.parse(body, key, System.currentTimeMillis() / 1000);
                    return release;
                }));
            }
            // One 11-second budget covers all endpoints: if the first fails after 4 s, the second
            // gets at most the remaining 7 s.
            long deadline = System.currentTimeMillis() + 11000;
            String error = "更新服务暂时无法连接，请稍后重试";
            for (int index = 0; index < futures.size(); index++) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                // The completion service hands back futures in the order they finish, so the
                // fastest valid manifest wins and one failure does not end the wait.
                Future<Release> next = completion.poll(remaining, TimeUnit.MILLISECONDS);
                if (next == null) break;
                try {
                    return next.get();
                } catch (ExecutionException failure) {
                    Throwable cause = failure.getCause();
                    // Only IOException messages reach the user. Other failures, such as JSON or
                    // signature errors, keep the previous message, so the last IOException message
                    // (or the default) is what gets thrown.
                    if (cause instanceof IOException) error = cause.getMessage();
                }
            }
            throw new IOException(error);
        } finally {
            // Cancels the slower request on every exit, including success, and interrupts its
            // thread.
            for (Future<Release> future : futures) future.cancel(true);
            pool.shutdownNow();
        }
    }

    int installedCode() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From Android P the long version code is cast to int, keeping its low 32 bits.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Builds the same canonical cache/updates path that UpdateProvider.file expects.
     */
    File directory() throws IOException {
        File directory = new File(context.getCacheDir().getCanonicalFile(), "updates");
        if (!directory.exists() && !directory.mkdir()) throw new IOException("无法创建更新缓存");
        // If updates is a symbolic link its canonical form differs from the built path, so it is
        // rejected.
        if (!directory.getCanonicalFile().equals(directory) || !directory.isDirectory())
            throw new IOException("更新缓存目录无效");
        return directory;
    }

    File download(Release release, Progress progress, AtomicBoolean cancelled) throws Exception {
        // A second concurrent call fails at once instead of waiting; the finally block releases
        // the slot even when the download throws.
        if (!DOWNLOADING.compareAndSet(false, true)) throw new IOException("上一次更新操作尚在结束，请稍后重试");
        try {
            return downloadLocked(release, progress, cancelled);
        } finally {
            DOWNLOADING.set(false);
        }
    }

    private File downloadLocked(Release release, Progress progress, AtomicBoolean cancelled) throws Exception {
        UpdateManifest manifest = release.manifest;
        // Compared with the installed version at download time, not at check time.
        if (manifest.code <= installedCode()) throw new IOException("此安装包不是更新版本");
        if (manifest.minSdk > Build.VERSION.SDK_INT) throw new IOException("新版需要更高的 Android 版本");
        File directory = directory();
        File temporary = new File(directory, "candidate.part");
        File candidate = new File(directory, "candidate.apk");
        // Deletes leftovers first, so an earlier verified candidate is never served while a new
        // download is in progress.
        if ((temporary.exists() && !temporary.delete()) || (candidate.exists() && !candidate.delete()))
            throw new IOException("无法清理旧更新缓存");
        HttpURLConnection connection = null;
        try {
            URI base = new URI(release.endpoint);
            URI apk = base.resolve(manifest.path);
            if (!UpdateTransport.sameOrigin(base, apk)) throw new IOException("安装包地址不属于当前更新服务");
            connection = UpdateTransport.open(apk.toString());
            long length = connection.getContentLengthLong();
            // A length of -1 means the server gave none; the byte count is then enforced while
            // reading.
            if (length >= 0 && length != manifest.bytes) throw new IOException("安装包大小与清单不一致");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long done = 0, reported = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Checked after each read, so cancelling stops the transfer within one buffer.
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("更新已取消");
                    done += read;
                    // Stops before writing anything beyond the size the manifest promises.
                    if (done > manifest.bytes) throw new IOException("安装包大小超出清单");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // reported starts at 0, so the first chunk is always reported.
                    if (now - reported > 150) { progress.changed(done, manifest.bytes); reported = now; }
                }
            }
            // hex produces lower-case digits, and parse only accepts a lower-case sha, so the
            // string comparison is exact.
            if (done != manifest.bytes || !UpdateManifest.hex(digest.digest()).equals(manifest.sha))
                throw new IOException("安装包校验失败，请重新获取");
            verifyArchive(temporary, manifest);
            // Checked again after the slow archive parse, so a cancelled update never becomes a
            // servable candidate.
            if (cancelled.get()) throw new InterruptedIOException("更新已取消");
            if (!temporary.renameTo(candidate)) throw new IOException("无法保存已验证安装包");
            return candidate;
        } catch (Throwable failure) {
            // A failed download must not leave a package behind for the provider to serve.
            if (candidate.exists()) candidate.delete();
            throw failure;
        } finally {
            if (connection != null) connection.disconnect();
            // On success the file has already been renamed and no longer exists; on failure the
            // partial download is removed.
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * The archive must match the manifest's package, version code, version name and minSdk. It
     * must still be newer than the installed app and have exactly one signer, whose certificate
     * SHA-256 equals the pinned CERTIFICATE.
     */
    void verifyArchive(File file, UpdateManifest manifest) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (info == null || info.applicationInfo == null || info.applicationInfo.minSdkVersion != manifest.minSdk ||
                manifest.code <= installedCode() || !UpdateManifest.PACKAGE.equals(info.packageName) ||
                info.versionCode != manifest.code || !manifest.version.equals(info.versionName) ||
                info.signatures == null || info.signatures.length != 1)
            throw new IOException("安装包身份不匹配");
        String certificate = UpdateManifest.hex(MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray()));
        if (!UpdateManifest.CERTIFICATE.equals(certificate)) throw new IOException("安装包签名不匹配，请勿安装");
    }
}
