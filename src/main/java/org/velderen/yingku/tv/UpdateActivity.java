/*
 * Runs an app-update screen on a TV: it checks for a newer release, downloads the package with a
 * progress bar, verifies the file again, and hands it to the system installer. One action button
 * follows the state: with a verified file in `ready` it installs, with a `release` found it
 * downloads, and otherwise it checks. Every background step goes through `run()`, which queues the
 * work on a single-thread executor. `run()` applies the result on the UI thread only if the
 * `operation` counter still equals the id taken when the work was submitted. `stop()` and
 * `onDestroy` bump that counter and set the shared `canceled` flag, so pending results and
 * progress updates are dropped.
 */
package org.velderen.yingku.tv;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

public final class UpdateActivity extends TvActivity {
    /**
     * A single thread means background jobs run one at a time, in the order they were submitted.
     */
    final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * Passed to `client.download` as its cancel signal; `run()` clears it at the start of each
     * operation.
     */
    final AtomicBoolean canceled = new AtomicBoolean();
    Button action, cancel;
    ProgressBar progress;
    TextView info;
    UpdateClient client;
    UpdateClient.Release release;
    /**
     * The downloaded package after verification; while it is non-null the action button installs.
     */
    File ready;
    Future<?> work;
    /**
     * Incremented by `run`, `stop` and `onDestroy`; callbacks that carry an older id are ignored.
     */
    int operation;
    /**
     * `awaitingPermission` is set when the install-permission settings screen is opened and
     * cleared when that screen returns with code 710.
     */
    boolean busy = false, awaitingPermission = false;

    /**
     * `Task` runs on the executor thread; `Success` receives its result on the UI thread, and
     * anything `Success` throws is routed to `failure`.
     */
    interface Task { Object run() throws Exception; }
    interface Success { void done(Object value) throws Exception; }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        screen("应用更新");
        content.addView(status);
        info = text("当前版本：" + versionName(), 17, MUTED);
        ScrollView scroller = new ScrollView(this);
        scroller.setFocusable(true);
        FocusMemory.identify(scroller, "update-notes");
        scroller.setContentDescription("更新说明，可上下滚动");
        scroller.addView(info);
        content.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setVisibility(View.GONE);
        progress.setProgressTintList(ColorStateList
                .valueOf(ACCENT));
        content.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(16)));
        LinearLayout actions = row();
        action = primary("检查更新", v -> {
            if (ready != null) install();
            else if (release != null) download();
            else check();
        });
        cancel = button("取消", v -> {
            if (busy) stop();
            else finish();
        });
        actions.addView(action); actions.addView(cancel);
        content.addView(actions);
        action.requestFocus();
        // If the client cannot be built, its message is shown and the action button stays
        // disabled, so no check starts.
        try {
            client = new UpdateClient(this);
            check();
        } catch (Exception error) {
            status.setText(error.getMessage());
            action.setEnabled(false);
        }
        // Focus ends on cancel whichever branch ran, replacing the earlier request; a completed
        // check may move it back to the action button.
        cancel.requestFocus();
    }

    void run(String label, Task work, Success done) {
        // Disabling the button blocks a second job while one is queued, and clearing `canceled`
        // keeps an earlier stop from aborting this download.
        busy = true; action.setEnabled(false); canceled.set(false); status.setText(label);
        // Each operation gets an id so results of stale or cancelled jobs are ignored.
        int id = ++operation;
        this.work = jobs.submit(() -> {
            try {
                Object result = work.run();
                runOnUiThread(() -> {
                    // Results are also dropped if the screen is closing, so views of a dead
                    // activity are never touched.
                    if (id != operation || isFinishing() || isDestroyed()) return;
                    busy = false; action.setEnabled(true);
                    try { done.done(result); } catch (Exception e) { failure(e); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (id != operation || isFinishing() || isDestroyed()) return;
                    busy = false; action.setEnabled(true); failure(e);
                });
            }
        });
    }

    void failure(Exception e) {
        progress.setVisibility(View.GONE);
        String message = e.getMessage();
        // Only show messages of known update errors; anything else gets a generic hint.
        status.setText(e instanceof SSLException
                ? "无法验证更新连接，请检查网络和电视时间"
                : e instanceof IOException && message != null
                && (message.startsWith("更新") || message.startsWith("安装包")
                || message.startsWith("此安装包") || message.startsWith("新版")
                || message.startsWith("无法") || message.startsWith("上一次"))
                ? message : "暂时无法更新，请检查网络和电视时间后重试");
        // With a release known, retrying means downloading again rather than checking again, so a
        // kept file is dropped.
        ready = null; action.setText(release == null ? "重新检查" : "重新获取安装包");
    }

    void check() {
        // Clearing both fields first means a failed check leaves the button on "重新检查", not on a
        // stale download.
        release = null; ready = null;
        run("正在检查新版本…", () -> client.check(), value -> {
            UpdateClient.Release found = (UpdateClient.Release) value;
            int installed = client.installedCode();
            // The release is accepted only if its version code is strictly higher: a manifest code
            // of 42 against an installed 42 counts as up to date.
            if (found.manifest.code <= installed) {
                status.setText("已是最新版本"); info.setText("当前版本：" + versionName());
                action.setText("再次检查");
                if (getCurrentFocus() == cancel) action.requestFocus();
            } else if (found.manifest.minSdk > Build.VERSION.SDK_INT) {
                status.setText("新版需要 Android API " + found.manifest.minSdk
                        + "，这台电视暂不支持");
                action.setText("再次检查");
            } else { release = found;
                info.setText("新版本 " + Presentation.version(found.manifest.version)
                        + "\n" + Presentation.notes(found.manifest.notes)
                        + "\n\n安装将保留收藏、记录和偏好，由电视系统确认。");
                status.setText("发现新版本"); action.setText("下载更新");
                action.requestFocus(); }
        });
    }

    void download() {
        if (release == null) return;
        progress.setVisibility(View.VISIBLE);
        // The id that run() is about to assign to this download.
        int id = operation + 1;
        run("正在获取安装包…", () -> client.download(release,
                (done, total) -> runOnUiThread(() -> {
                    if (id != operation || isDestroyed()) return;
                    // The progress bar's maximum is 1000: 512 of 2048 bytes sets 250 and shows
                    // 25%.
                    progress.setProgress((int)(done * 1000 / total));
                    status.setText("正在获取更新 " + done * 100 / total + "%");
                })
            , canceled), value -> {
            ready = (File) value; progress.setProgress(1000);
            status.setText("安装包已验证，可以安装"); action.setText("立即安装");
            action.requestFocus();
        });
    }

    void install() {
        if (ready == null || release == null) return;
        // On API 26 and later, installing packages needs the per-app unknown-sources permission.
        // Without it, the settings screen opens and the user must press install again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            try { awaitingPermission = true;
                status.setText("请在系统设置允许LibreTV安装更新，返回后再次确认安装。");
                startActivityForResult(new Intent(android.provider
                        .Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), 710);
            } catch (ActivityNotFoundException error) { status.setText(
                    "电视没有提供安装权限设置，请用系统文件管理器安装更新 APK。"); }
            return;
        }
        // Before handing over the file, the code checks it through the client and then streams it
        // again in 16 KiB chunks. A byte count or SHA-256 hex that differs from the manifest
        // throws an `IOException` whose message `failure` shows, and `failure` also clears
        // `ready`.
        run("正在复核安装包…", () -> {
            // Re-check size and hash right before handing the file to the installer.
            client.verifyArchive(ready, release.manifest);
            try (InputStream input = new FileInputStream(ready)) {
                MessageDigest digest = MessageDigest
                        .getInstance("SHA-256");
                byte[] data = new byte[16384]; long total = 0; int read;
                while ((read = input.read(data)) != -1) { digest.update(data,0,read);
                    total += read; }
                if (total != release.manifest.bytes
                        || !UpdateManifest.hex(digest.digest()).equals(
                        release.manifest.sha)) throw new IOException(
                        "安装包已变化，请重新获取"); }
            return ready;
        }, installer -> {
            // The installer gets a content URI under this package's ".updates" authority rather
            // than a file path, with read access granted through the flag.
            Uri archive = Uri.parse("content://" + getPackageName()
                    + ".updates/candidate.apk");
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(archive, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The same URI is also attached as clip data alongside the read-grant flag.
            install.setClipData(ClipData
                    .newRawUri("LibreTV更新", archive));
            try {
                startActivityForResult(install, 711);
                status.setText("请在电视系统安装窗口确认；取消不会影响当前版本和数据。");
            } catch (ActivityNotFoundException error) { status.setText(
                    "电视没有提供 APK 安装入口，请通过系统文件管理器安装。"); }
        });
    }

    void stop() {
        // Bumping `operation` makes any in-flight result or progress callback stale.
        // `cancel(true)` interrupts the running job, and the `canceled` flag signals the download.
        progress.setVisibility(View.GONE); operation++; canceled.set(true);
        Future<?> current = work; if (current != null) current.cancel(true);
        // A partial or unverified file is forgotten, so the next press fetches the package again
        // if a release is known.
        busy = false; action.setEnabled(true); ready = null;
        action.setText(release == null ? "重新检查" : "重新获取安装包");
        status.setText("更新操作已取消，当前应用和数据保持");
    }

    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Returning from the installer does not prove the install succeeded, so the user is only
        // told they can confirm again.
        if (code == 711) status.setText(
                "系统安装已返回；若尚未完成安装，可再次确认，或稍后重试。");
        // Code 710 is the return from the permission settings screen, so the permission is queried
        // again rather than assumed.
        if (code != 710) return; awaitingPermission = false;
        status.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()
                ? "安装权限已允许，请确认立即安装"
                : "尚未允许安装更新；可稍后重试");
    }

    /**
     * While a job runs, Back asks for confirmation; confirming stops the job and closes the
     * screen.
     */
    @Override public void onBackPressed() { if (busy) confirm("取消本次更新操作",
            "只停止检查或获取安装包，当前版本和记录保持。",
            () -> { stop(); finish(); }); else super.onBackPressed(); }
    /**
     * Bumping the counter before shutdown makes callbacks already posted to the UI thread return
     * early, and `shutdownNow` interrupts the executor's thread.
     */
    @Override public void onDestroy() { operation++; canceled.set(true);
        Future<?> current = work; if (current != null) current.cancel(true);
        jobs.shutdownNow(); super.onDestroy(); }
}
