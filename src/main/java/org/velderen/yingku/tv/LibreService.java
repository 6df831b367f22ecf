/*
 * Runs a bundled Node server as a foreground service that listens on loopback port 18111.
 * onStartCommand passes launch as the process factory to App.backend.start, together with a
 * listener. launch first calls prepare, which verifies the bundled zip against a hash and unpacks
 * it into a directory named after that hash. It then starts node there with environment settings,
 * including the stored password and a filtered list of sources, and a daemon thread copies the
 * server's output to a log file. The listener stores failures in the static error field and, once
 * the backend stops, stops the service unless a start is still requested.
 */
package org.velderen.yingku.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibreService extends Service {
    /**
     * Matches the HOSTNAME and PORT values that launch passes to the server.
     */
    static final String ORIGIN = "http://127.0.0.1:18111";
    /**
     * Volatile so that readers on other threads see the latest message. Each start command clears
     * it, and the listener's failed callback sets it.
     */
    static volatile String error = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Backend generation read right after start; onDestroy passes it back to stop.
     */
    private long ownerGeneration;
    /**
     * stopSelf(int) stops the service only when this is the most recent start id, so an older
     * stopped callback cannot cut off a newer start.
     */
    private int lastStartId;

    /**
     * Synchronized so that two concurrent first calls cannot each generate and save a different
     * password. 32 random bytes in Base64 without line wrapping give a 44-character string. commit
     * writes synchronously, so the value is saved before any server receives it.
     */
    static synchronized String password(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("yingku-tv", MODE_PRIVATE);
        String value = preferences.getString("libreServerPassword", "");

        if (value.isEmpty()) {
            byte[] bytes = new byte[32];

            new SecureRandom().nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            preferences.edit().putString("libreServerPassword", value).commit();
        }
        return value;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PendingIntent open = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, LibreActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;

        // Notification channels exist only from API 26, and the builder needs the channel id
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    getSystemService(NotificationManager.class);

            manager.createNotificationChannel(new NotificationChannel(
                    "yingku-local",
                    "LibreTV",
                    NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(this, "yingku-local");
        } else {
            builder = new Notification.Builder(this);
        }
        // Promotes the service to the foreground as soon as it is created, using notification id
        // 18111.
        startForeground(18111, builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("LibreTV")
                .setContentText("应用运行中")
                .setContentIntent(open)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        lastStartId = id;
        error = "";
        App.backend.start(this::launch, new OnDemandBackend.Listener() {
            @Override
            public void failed(String message) {
                error = message;
            }

            @Override
            public void stopped() {
                // Posted to the main looper, so the requested() check and stopSelf run on the
                // service's thread. A start that arrives in the meantime keeps the service alive.
                main.post(() -> {
                    if (!App.backend.requested()) stopSelf(lastStartId);
                });
            }
        });
        ownerGeneration = App.backend.generation();
        // Not recreated automatically if the system kills the process.
        return START_NOT_STICKY;
    }

    /**
     * Returns a ready install directory. It reuses an existing one when its marker matches, and
     * otherwise extracts the verified zip again.
     */
    private File prepare() throws Exception {
        JSONObject info;
        String hash;
        File root;
        File marker;

        try (InputStream input = getAssets().open("LIBRETV.json")) {
            info = new JSONObject(new String(read(input, 1 << 20), "UTF-8"));
        }
        hash = info.getString("server_sha256");
        // The name uses the first 16 characters of the hash, so a new bundle gets its own
        // directory. A hash shorter than 16 characters throws.
        root = new File(getFilesDir(), "libretv-code-" + hash.substring(0, 16));
        marker = new File(root, ".installed");
        // Reuse an existing install whose marker matches the bundled hash.
        if (marker.isFile()) {
            try (InputStream input = new FileInputStream(marker)) {
                // A limit of 100 bytes comfortably fits a 64-character hex SHA-256.
                if (new String(read(input, 100), "UTF-8").equals(hash)) {
                    return root;
                }
            }
        }
        // The asset is copied while it is hashed, so the extraction below reads exactly the bytes
        // that were verified.
        File tmp = new File(getCacheDir(), "libretv-server.tmp");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (InputStream input = getAssets().open("libretv-server.zip");
                OutputStream output = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[65536];

            for (int size; (size = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, size);
                output.write(buffer, 0, size);
            }
        }
        if (!UpdateManifest.hex(digest.digest()).equals(hash)) {
            tmp.delete();
            throw new IOException("应用资源校验失败，请覆盖安装LibreTV");
        }
        // Clears a directory left with no marker or a mismatched marker, for example after an
        // interrupted extraction.
        if (root.exists()) delete(root);
        if (!root.mkdirs()) throw new IOException("无法准备应用资源");

        // The trailing slash keeps a sibling such as libretv-code-abcx from passing the prefix
        // check.
        String prefix = root.getCanonicalPath() + "/";
        int files = 0;

        try (ZipInputStream input =
                new ZipInputStream(new FileInputStream(tmp))) {
            ZipEntry entry;
            long total = 0;

            while ((entry = input.getNextEntry()) != null) {
                // Caps extraction at 12000 entries, counting directories too.
                if (++files > 12000) {
                    throw new IOException("应用资源数量异常");
                }
                File out = new File(root, entry.getName());
                // Reject entries that would land outside the install directory.
                if (!out.getCanonicalPath().startsWith(prefix)) {
                    throw new IOException("应用资源路径异常");
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(out)) {
                    byte[] buffer = new byte[65536];

                    for (int size; (size = input.read(buffer)) != -1; ) {
                        total += size;
                        // Caps the total uncompressed size of all entries together at 384 MiB.
                        if (total > 384L << 20) {
                            throw new IOException("应用资源大小异常");
                        }
                        output.write(buffer, 0, size);
                    }
                }
            }
        } finally {
            // Runs on both success and failure, so the copied zip never stays in the cache.
            tmp.delete();
        }
        // The marker is written only after a full extraction, so an interrupted run leaves no
        // marker and is redone on the next launch.
        try (OutputStream output = new FileOutputStream(marker)) {
            output.write(hash.getBytes("UTF-8"));
        }
        return root;
    }

    private Process launch() throws Exception {
        File root = prepare();
        File node = new File(
                getApplicationInfo().nativeLibraryDir,
                "libnode_exec.so");
        // Fails before the ProcessBuilder is created when the bundled binary is absent from the
        // native library directory.
        if (!node.isFile()) throw new IOException("本安装包需要ARM64设备");

        ProcessBuilder launcher = new ProcessBuilder(
                node.getAbsolutePath(),
                "--max-old-space-size=192",
                "--use-bundled-ca",
                "server.js");
        JSONArray configured;
        JSONArray sources = new JSONArray();

        launcher.directory(root);
        // Merges stderr into stdout so that drain can read a single stream.
        launcher.redirectErrorStream(true);

        Map<String, String> env = launcher.environment();

        env.put("HOSTNAME", "127.0.0.1");
        env.put("PORT", "18111");
        env.put("PASSWORD", password(this));
        env.put("NODE_ENV", "production");
        env.put("NEXT_TELEMETRY_DISABLED", "1");
        env.put("COOKIE_SECURE", "false");
        env.put("HOME", getFilesDir().getAbsolutePath());
        env.put("TMPDIR", getCacheDir().getAbsolutePath());
        env.put("LD_LIBRARY_PATH", getApplicationInfo().nativeLibraryDir);
        env.put("REQUEST_TIMEOUT", "10000");
        env.put("SEARCH_MAX_PAGES", "2");
        env.put("SEARCH_SOURCE_TIMEOUT_MS", "10000");
        env.put("DEFAULT_IMAGE_MODE", "proxy");
        env.put("YINGKU_DNS_MODE",
                App.preferences.getString("dns", "auto"));

        try (InputStream input = getAssets().open("sources.json")) {
            configured = new JSONArray(new String(read(input, 1 << 20), "UTF-8"));
        }

        // Keeps only sources that have available set and capabilities.search set. A source without
        // a capabilities object throws.
        for (int i = 0; i < configured.length(); i++) {
            JSONObject source = configured.getJSONObject(i);

            if (!source.optBoolean("available")) continue;
            if (!source.getJSONObject("capabilities").optBoolean("search")) continue;
            sources.put(new JSONObject()
                    .put("key", source.getString("key"))
                    .put("name", source.getString("name"))
                    .put("url", source.getString("url")));
        }
        env.put("DEFAULT_SOURCES", sources.toString());

        Process process = launcher.start();
        // Reading the output continuously keeps a full pipe buffer from blocking the server. As a
        // daemon, the thread does not keep the process alive.
        Thread reader = new Thread(() -> drain(process), "Yingku-local-log");

        reader.setDaemon(true);
        reader.start();
        return process;
    }

    private void drain(Process process) {
        try (InputStream input = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            File log = new File(getFilesDir(), "libretv.log");

            for (int size; (size = input.read(buffer)) != -1; ) {
                // The size is checked before each write, so the log can grow past 1 MiB by up to
                // one 8192-byte chunk before it is deleted and started again.
                if (log.length() > 1 << 20) log.delete();
                try (OutputStream output = new FileOutputStream(log, true)) {
                    output.write(buffer, 0, size);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads everything into memory and closes input in all cases. The limit is checked before each
     * write: with a limit of 100, a first chunk of 150 bytes throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];

            for (int size; (size = source.read(chunk)) != -1; ) {
                if (buffer.size() + size > limit) {
                    throw new IOException("数据过大");
                }
                buffer.write(chunk, 0, size);
            }
            return buffer.toByteArray();
        }
    }

    private void delete(File file) throws IOException {
        // Refuses to delete anything outside the filesDir/libretv-code-* directories, and this
        // check is repeated at every level of the recursion.
        if (!file.getCanonicalPath()
                .startsWith(getFilesDir().getCanonicalPath() + "/libretv-code-")) {
            throw new IOException("资源路径异常");
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File child : files) delete(child);
            }
        }
        // Children are removed first because a directory can only be deleted once it is empty.
        if (!file.delete()) throw new IOException("旧应用资源无法清理");
    }

    @Override
    public void onDestroy() {
        // Passes the generation captured at start, which lets the backend tell which run this
        // service owns.
        App.backend.stop(ownerGeneration);
        // Drops any pending stopped callback so that it cannot call stopSelf after the service is
        // destroyed.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service, and with it the backend through onDestroy, when the user removes the
        // app's task.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
