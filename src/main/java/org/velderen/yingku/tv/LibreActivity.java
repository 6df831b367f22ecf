package org.velderen.yingku.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibreActivity extends Activity {
    /**
     * Used only for the readiness watchdog, so onDestroy can cancel every pending post at once
     * with removeCallbacksAndMessages(null).
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    FrameLayout frame;
    WebView web;
    LinearLayout loading;
    TextView message;
    Button retry;
    /**
     * Non-null exactly while a custom view from onShowCustomView is attached to the frame;
     * fullCallback must be told when that view is removed.
     */
    View fullscreen;
    WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Pending file-chooser callback; the code hands it null whenever it is replaced or abandoned,
     * so the page is never left waiting.
     */
    ValueCallback<Uri[]> chooser;
    AlertDialog exitDialog;
    /**
     * Which content onActivityResult writes into the document the user picked: an asset name takes
     * precedence, otherwise exportText; both are cleared after each save attempt.
     */
    String exportAsset;
    String exportText;
    /**
     * Page loaded after the first successful login; it starts at the backend origin and is
     * replaced only by a local URL from saved state or from a failed main-frame load.
     */
    String resumeUrl = LibreService.ORIGIN;
    /**
     * True once loadUrl has been issued; later logins then call resumePage instead of reloading,
     * until a main-frame error or Retry clears it.
     */
    boolean pageLoaded;
    /**
     * Stops start() from launching overlapping login threads; cleared on success, on failure and
     * when the activity leaves the foreground.
     */
    boolean authenticating;
    volatile boolean destroyed;
    volatile boolean foreground;
    boolean videoPlaying;
    /**
     * Volatile because the login thread reads it through current(); every increment invalidates
     * all outstanding attempts.
     */
    volatile int loginAttempt;
    /**
     * Backend generation seen at the last successful login, -1 before any; a change tells the page
     * that the backend restarted.
     */
    long connectedGeneration = -1;
    /**
     * The Back result arrives asynchronously from JavaScript; backGeneration lets onPause or a
     * later press discard a stale result, and backPending blocks new presses meanwhile.
     */
    int backGeneration;
    boolean backPending;
    /**
     * Time of the last accepted Back press or dialog dismissal, used for the 350 ms debounce.
     */
    long lastBack;
    long launchStarted;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A saved page is restored only if it is a local URL; anything else leaves resumeUrl at
        // the origin.
        if (state != null) {
            String saved = state.getString("page");
            if (saved != null && local(Uri.parse(saved))) resumeUrl = saved;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The window resizes for the soft keyboard rather than being covered by it.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xff0b101a);
        setContentView(frame);
        web = new WebView(this);
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File access is off and JavaScript plus DOM storage are on for the web app; playback
        // without a gesture lets remote keys and resume start video.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        web.setBackgroundColor(0xff0b101a);
        // Host methods become callable from page script as YingkuAndroid; WebView calls them off
        // the main thread, which is why Host posts its UI work with runOnUiThread.
        web.addJavascriptInterface(new Host(), "YingkuAndroid");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigation is left to WebView; only top-level navigation is filtered.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                // Local pages stay in the WebView. An https link is handed to another app only
                // when it came from a user gesture; every other main-frame navigation is cancelled
                // by returning true.
                if (local(uri)) return false;
                if (request.hasGesture() && "https".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning null lets WebView fetch the resource itself; local resources always
                // take that path.
                if (local(uri)) return null;
                // Remote requests are only allowed when every resolved address is public.
                try {
                    // A throw from validateArtwork, a resolution failure under the "dns"
                    // preference (default "auto"), or any address that fails isPublic all land in
                    // the catch and yield an empty 403 response.
                    Network.validateArtwork(uri.toString());
                    for (InetAddress address : PublicDns.resolve(uri.getHost(),
                            App.preferences.getString("dns", "auto"))) if (!Network.isPublic(address)) {
                        throw new IOException();
                    }
                    return null;
                } catch (Exception ignored) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures matter: clearing pageLoaded makes the next successful
                // login reload rather than resume, and a failed local URL becomes the page to
                // reload.
                if (request.isForMainFrame()) {
                    pageLoaded = false;
                    if (local(request.getUrl())) resumeUrl = request.getUrl().toString();
                    showFailure("暂时无法打开LibreTV，请重试");
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                hideFull();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second custom view while one is already shown is rejected at once through its
                // own callback.
                if (fullscreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreen = view;
                fullCallback = callback;
                // The WebView is hidden while the custom view fills the frame, and the screen
                // stays on until hideFull clears the flag.
                web.setVisibility(View.GONE);
                frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try {
                    // Request code 81 routes the picked files to onActivityResult.
                    startActivityForResult(params.createIntent(), 81);
                } catch (ActivityNotFoundException missing) {
                    chooser = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(LibreActivity.this, "此设备没有提供文件选择器", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        web.setDownloadListener((url, agent, type, length, disposition) -> {
            // Only a local download ending in that file name is handled, through the same export
            // path as the bridge; other downloads are ignored.
            if (local(Uri.parse(url)) && url.endsWith("yingku-source.tar.gz"))
                new Host().exportSource();
        });
        // The overlay is added after the WebView, so it draws on top of it in the FrameLayout.
        loading = new LinearLayout(this);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(0xff0b101a);
        message = new TextView(this);
        message.setText("正在打开LibreTV…");
        message.setTextColor(0xffe6f2ff);
        message.setTextSize(20);
        loading.addView(message);
        retry = new Button(this);
        retry.setVisibility(View.GONE);
        retry.setText("重试");
        retry.setOnClickListener(ignored -> {
            // Clearing pageLoaded makes a successful retry reload resumeUrl instead of only
            // resuming the current page.
            pageLoaded = false;
            start();
        });
        loading.addView(retry);
        frame.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    static boolean local(Uri uri) {
        return "http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost())
                && uri.getPort() == 18111 && uri.getUserInfo() == null;
    }

    void start() {
        // No-op when destroyed, in the background or already logging in, so repeated calls from
        // onResume, Retry or reauthenticate never stack threads.
        if (destroyed || !foreground || authenticating) return;
        authenticating = true;
        int attempt = ++loginAttempt;
        // Clears any old backend error, so the new attempt is not failed on its first poll by a
        // message from an earlier run.
        LibreService.error = "";
        launchStarted = SystemClock.elapsedRealtime();
        retry.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        message.setText(pageLoaded ? "正在恢复LibreTV…" : "正在打开LibreTV…");
        Intent service = new Intent(this, LibreService.class);
        // From Android O on, a background start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
        // Networking cannot run on the main thread; the thread carries its attempt id so its
        // results can be dropped once superseded.
        new Thread(() -> login(attempt), "Yingku-local-session").start();
    }

    /**
     * An attempt stays valid only while the activity is alive, in the foreground and no newer
     * attempt or lifecycle bump has changed loginAttempt.
     */
    boolean current(int attempt) {
        return !destroyed && foreground && loginAttempt == attempt;
    }

    // Polls the local backend until it accepts the password, then hands its session cookies to the WebView.
    void login(int attempt) {
        // 45-second budget. Each poll allows 1 s to connect and 2 s to read, then sleeps 400 ms,
        // so refusals that come back at once allow at most about 112 polls.
        long deadline = SystemClock.elapsedRealtime() + 45_000;
        while (current(attempt) && SystemClock.elapsedRealtime() < deadline) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(LibreService.ORIGIN + "/api/auth").openConnection();
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(2000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(new JSONObject().put("password", LibreService.password(this))
                            .toString().getBytes("UTF-8"));
                }
                int status = connection.getResponseCode();
                List<String> cookies = null;
                // Header names may come back in any case, and the status line has a null key, for
                // which equalsIgnoreCase returns false.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                    if ("set-cookie".equalsIgnoreCase(header.getKey())) cookies = header.getValue();
                // A non-200 status or no cookies counts as "not ready yet": it goes to the catch
                // and the loop polls again.
                if (status != 200 || cookies == null) throw new IOException();
                List<String> values = new ArrayList<>(cookies);
                // Captured on the worker thread at the moment of success, then compared on the UI
                // thread to decide whether the page must treat the backend as restarted.
                long generation = App.backend.generation();
                runOnUiThread(() -> {
                    if (!current(attempt)) return;
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Every cookie is set, then the last one is set again with a callback, so the
                    // rest runs only after the cookies are stored; flush then persists them.
                    for (String cookie : values) cookieManager.setCookie(LibreService.ORIGIN, cookie);
                    cookieManager.setCookie(LibreService.ORIGIN,
                            values.get(values.size() - 1), ready -> {
                                if (!current(attempt)) return;
                                cookieManager.flush();
                                authenticating = false;
                                boolean restarted = connectedGeneration != generation;
                                connectedGeneration = generation;
                                // The first success loads resumeUrl; later successes keep the page
                                // and fire the ready event through resumePage.
                                if (!pageLoaded) {
                                    pageLoaded = true;
                                    web.loadUrl(resumeUrl);
                                    web.requestFocus();
                                } else resumePage(restarted);
                                // Watchdog: if this same attempt still shows the overlay 30 s
                                // later, the user gets a failure and Retry.
                                if (!destroyed) ui.postDelayed(() -> {
                                    if (current(attempt) && loading.getVisibility() == View.VISIBLE)
                                        showFailure("页面准备时间较长，请重试");
                                }, 30_000);
                            });
                });
                return;
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            try {
                // A non-empty LibreService.error ends polling early with that message instead of
                // waiting out the deadline.
                if (!LibreService.error.isEmpty()) {
                    loginFailed(attempt, LibreService.error);
                    return;
                }
                Thread.sleep(400);
            } catch (InterruptedException stop) {
                return;
            }
        }
        // Also reached when the attempt stops being current; loginFailed then does nothing,
        // because it checks current() again.
        loginFailed(attempt, "启动时间较长，请检查设备后重试");
    }

    /**
     * Clears authenticating so Retry can start a new attempt; a superseded attempt leaves the UI
     * untouched.
     */
    void loginFailed(int attempt, String text) {
        runOnUiThread(() -> {
            if (!current(attempt)) return;
            authenticating = false;
            showFailure(text);
        });
    }

    /**
     * Safe to call from any thread; it shows the overlay and focuses Retry so the D-pad lands on
     * it.
     */
    void showFailure(String text) {
        runOnUiThread(() -> {
            if (destroyed) return;
            message.setText(text);
            retry.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            retry.requestFocus();
        });
    }

    void resumePage(boolean restarted) {
        int attempt = loginAttempt;
        // The script's last expression is returned to the callback as JSON, so the literal "true"
        // arrives only when window.yingkuPageReady is truthy; otherwise the overlay stays until
        // Host.ready or the watchdog.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('yingku-backend-ready',"
                + "{detail:{restarted:" + restarted + "}}));Boolean(window.yingkuPageReady)", ready -> {
            if (!destroyed && foreground && attempt == loginAttempt && "true".equals(ready)) {
                loading.setVisibility(View.GONE);
                web.requestFocus();
            }
        });
    }

    /**
     * Idempotent. The screen-on flag is kept if the page last reported video playing.
     */
    void hideFull() {
        if (fullscreen == null) return;
        frame.removeView(fullscreen);
        fullscreen = null;
        web.setVisibility(View.VISIBLE);
        if (fullCallback != null) {
            fullCallback.onCustomViewHidden();
            fullCallback = null;
        }
        if (!videoPlaying) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // While the overlay is up, Menu is swallowed; D-pad and Enter are swallowed too unless
        // Retry is visible, so focus cannot wander into the hidden WebView.
        if (loading.getVisibility() == View.VISIBLE && key == KeyEvent.KEYCODE_MENU) return true;
        if (loading.getVisibility() == View.VISIBLE && retry.getVisibility() != View.VISIBLE
                && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_MENU))
            return true;
        if (key == KeyEvent.KEYCODE_MENU) {
            // Acts only on the first key-down; repeats and key-up are still consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (fullscreen != null) hideFull();
                web.evaluateJavascript("window.yingkuRemote&&window.yingkuRemote('menu')", null);
            }
            return true;
        }
        // Center or Enter on the focused WebView becomes the page's 'select' action on key-up;
        // both down and up are consumed so WebView does not also click.
        if ((key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)
                && fullscreen == null && web.hasFocus()) {
            if (event.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript(
                    "window.yingkuRemote&&window.yingkuRemote('select')", null);
            return true;
        }
        // Down while fullscreen leaves fullscreen and asks the page for its episode list.
        if (fullscreen != null && key == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                hideFull();
                web.evaluateJavascript("window.yingkuRemote&&window.yingkuRemote('episodes')", null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        long now = SystemClock.elapsedRealtime();
        // Presses within 350 ms of the last one, or while an earlier Back is still waiting for the
        // page, are ignored.
        if (backPending || now - lastBack < 350) return;
        lastBack = now;
        if (fullscreen != null) {
            hideFull();
            return;
        }
        if (loading.getVisibility() == View.VISIBLE) {
            confirmLeave();
            return;
        }
        if (exitDialog != null && exitDialog.isShowing()) return;
        backPending = true;
        int generation = ++backGeneration;
        // The page gets the first chance; a "true" result means it handled Back itself.
        web.evaluateJavascript("Boolean(window.yingkuRemote&&window.yingkuRemote('back'))", result -> {
            if (generation != backGeneration) return;
            backPending = false;
            if (destroyed || !foreground || "true".equals(result)) return;
            Uri page = Uri.parse(web.getUrl() == null ? LibreService.ORIGIN : web.getUrl());
            // Root means an empty or "/" path and no query. For example /?q=x is not root, so the
            // WebView goes back or falls back to the origin, while / opens the leave dialog.
            boolean atPageRoot = (page.getPath() == null || page.getPath().isEmpty() || "/".equals(page.getPath()))
                    && (page.getQuery() == null || page.getQuery().isEmpty());
            if (!atPageRoot && web.canGoBack()) web.goBack();
            else if (!atPageRoot) web.loadUrl(LibreService.ORIGIN);
            else confirmLeave();
        });
    }

    /**
     * Only one dialog at a time. The stay button takes focus so a stray OK does not leave, and
     * leaving only moves the task back, so the activity and backend keep running.
     */
    void confirmLeave() {
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle("返回桌面？")
                .setMessage("播放将暂停，稍后回来可继续观看。")
                .setNegativeButton("继续使用", (dialog, which) -> {
                })
                .setPositiveButton("返回桌面", (dialog, which) -> {
                    web.evaluateJavascript("window.dispatchEvent(new Event('yingku-background'))", null);
                    moveTaskToBack(true);
                })
                .create();
        exitDialog.setOnDismissListener(dialog -> {
            // Dismissal refreshes lastBack, so the press that closed the dialog does not
            // immediately count as a new Back.
            lastBack = SystemClock.elapsedRealtime();
            exitDialog = null;
        });
        exitDialog.show();
        exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }

    @Override
    protected void onPause() {
        foreground = false;
        // Invalidates any pending Back result and any login in progress; the page gets a
        // background event and its videos are paused before WebView pauses.
        backGeneration++;
        backPending = false;
        if (exitDialog != null) exitDialog.dismiss();
        loginAttempt++;
        authenticating = false;
        web.evaluateJavascript("window.dispatchEvent(new Event('yingku-background'));"
                + "document.querySelectorAll('video').forEach(function(v){v.pause()})", null);
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (web != null) {
            web.resumeTimers();
            web.onResume();
        }
        // With the page loaded, the backend requested and the same generation as the last login,
        // only the ready event is fired; otherwise a full login runs.
        if (pageLoaded && App.backend.requested() && connectedGeneration == App.backend.generation()) resumePage(false);
        else start();
    }

    @Override
    protected void onStop() {
        foreground = false;
        loginAttempt++;
        authenticating = false;
        // pauseTimers affects every WebView in the process; onResume undoes it with resumeTimers.
        web.pauseTimers();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        String current = web.getUrl();
        // Only local URLs are saved; onCreate applies the same check when restoring.
        if (current != null && local(Uri.parse(current))) state.putString("page", current);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Set first, so callbacks still queued see it and back out.
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        if (exitDialog != null) exitDialog.dismiss();
        loginAttempt++;
        if (chooser != null) chooser.onReceiveValue(null);
        hideFull();
        web.removeJavascriptInterface("YingkuAndroid");
        web.destroy();
        // The backend service is stopped only when the activity is finishing, not when it is
        // recreated for a configuration change.
        if (isFinishing()) stopService(new Intent(this, LibreService.class));
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 81 && chooser != null) {
            // parseResult turns the result code and intent into the Uri array, or null on cancel.
            chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            chooser = null;
        }
        // A cancelled save skips this block and leaves the export fields in place until the next
        // export overwrites them.
        if (request == 82 && result == RESULT_OK && data != null) {
            try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                if (exportAsset != null) try (InputStream input = getAssets().open(exportAsset)) {
                    // The asset is streamed through MediaProxy.copy; otherwise the stored text is
                    // written as UTF-8.
                    MediaProxy.copy(input, output);
                }
                else output.write(exportText.getBytes("UTF-8"));
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
                Toast.makeText(this, "未能保存，请重试", Toast.LENGTH_SHORT).show();
            } finally {
                exportAsset = null;
                exportText = null;
            }
        }
    }

    /**
     * Opens the system create-document screen with a suggested name and MIME type; request code 82
     * brings the chosen URI to onActivityResult.
     */
    void chooseOutput(String name, String type) {
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                    .putExtra(Intent.EXTRA_TITLE, name), 82);
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "此设备没有提供文件保存界面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The system keyboard is suppressed, so a grid of 36 keys (A-Z, 0-9) in 8 columns, giving five
     * rows with four keys in the last, provides D-pad text entry. The Chinese-input button turns
     * the system keyboard back on.
     */
    void keyboardDialog(String initial) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setText(initial);
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setMaxLines(3);
        input.setShowSoftInputOnFocus(false);
        body.addView(input);
        String[] keys = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z 0 1 2 3 4 5 6 7 8 9".split(" ");
        GridView keyboard = new GridView(this);
        keyboard.setNumColumns(8);
        keyboard.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, keys));
        keyboard.setOnItemClickListener((parent, view, position, id) -> input.append(keys[position]));
        body.addView(keyboard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 320));
        LinearLayout tools = new LinearLayout(this);
        Button delete = new Button(this);
        delete.setText("删除");
        delete.setOnClickListener(view -> {
            String value = input.getText().toString();
            if (!value.isEmpty()) {
                // Removes one code point, so a surrogate pair goes as a whole: for "A😀" (length
                // 3), offsetByCodePoints(3, -1) is 1, leaving "A".
                input.setText(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            }
        });
        tools.addView(delete);
        Button system = new Button(this);
        system.setText("中文输入");
        system.setOnClickListener(view -> {
            input.setShowSoftInputOnFocus(true);
            input.requestFocus();
            InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            ime.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
        tools.addView(system);
        body.addView(tools);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("输入内容")
                .setView(body)
                .setNegativeButton("取消", null)
                .setNeutralButton("应用", (ignored, button) -> web.evaluateJavascript(
                        "window.yingkuInput&&window.yingkuInput(" + JSONObject.quote(input.getText().toString()) + ",false)", null))
                .setPositiveButton("搜索", (ignored, button) -> web.evaluateJavascript(
                        "window.yingkuInput&&window.yingkuInput(" + JSONObject.quote(input.getText().toString()) + ",true)", null))
                .create();
        dialog.show();
        keyboard.requestFocus();
    }

    /**
     * Bridge exposed to page script. Its methods run on a WebView worker thread, so every UI
     * change is posted to the main thread and checked against destroyed and foreground.
     */
    final class Host {
        @JavascriptInterface
        public void ready() {
            runOnUiThread(() -> {
                // Hides the overlay only once a page load was issued, and logs the time since the
                // last start().
                if (!destroyed && foreground && pageLoaded) {
                    loading.setVisibility(View.GONE);
                    retry.setVisibility(View.GONE);
                    web.requestFocus();
                    Log.i("LibreTV", "page-ready-ms="
                            + (SystemClock.elapsedRealtime() - launchStarted));
                }
            });
        }

        @JavascriptInterface
        public void startupError(String ignored) {
            runOnUiThread(() -> {
                // The page's error text is not shown; a fixed message with Retry appears instead.
                if (!destroyed && foreground) showFailure("页面准备失败，请重试");
            });
        }

        @JavascriptInterface
        public String version() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ignored) {
                return "";
            }
        }

        @JavascriptInterface
        public String legacySnapshot() {
            try {
                JSONObject settings = new JSONObject()
                        .put("autoplay", App.preferences.getBoolean("autoplay", true))
                        .put("speed", App.preferences.getFloat("speed", 1))
                        .put("introSeconds", App.preferences.getInt("introSeconds", 0))
                        .put("outroSeconds", App.preferences.getInt("outroSeconds", 0))
                        .put("reduceMotion", App.preferences.getBoolean("reduceMotion", false));
                String saved = App.preferences.getString("searchSources", "");
                if (!saved.isEmpty()) settings.put("searchSources", new JSONArray(saved));
                JSONArray sources;
                try (InputStream input = getAssets().open("sources.json")) {
                    sources = new JSONArray(new String(LibreService.read(input, 1_048_576), "UTF-8"));
                }
                return new JSONObject()
                        .put("schema", 1)
                        .put("history", App.saved("history"))
                        .put("favorites", App.saved("favorites"))
                        .put("searches", App.saved("searches"))
                        .put("sources", sources)
                        .put("settings", settings)
                        .toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }

        @JavascriptInterface
        public void reauthenticate() {
            // Runs start() on the UI thread, so it does nothing while a login is already under
            // way.
            runOnUiThread(LibreActivity.this::start);
        }

        @JavascriptInterface
        public void openUpdate() {
            runOnUiThread(() -> startActivity(new Intent(LibreActivity.this, UpdateActivity.class)));
        }

        @JavascriptInterface
        public void exportSource() {
            runOnUiThread(() -> {
                exportAsset = "yingku-source.tar.gz";
                exportText = null;
                // The suggested name embeds the version, e.g. version 1.2 gives
                // libretv-1.2-source.tar.gz.
                chooseOutput("libretv-" + version() + "-source.tar.gz", "application/gzip");
            });
        }

        @JavascriptInterface
        public void theme(String value) {
            // Only "dark" and "light" are stored; any other value is ignored.
            if (value.equals("dark") || value.equals("light")) App.preferences.edit()
                    .putString("libreTheme", value).apply();
        }

        @JavascriptInterface
        public void playback(boolean playing) {
            // Also read by hideFull, so leaving fullscreen keeps the screen on while the page
            // reports video playing.
            videoPlaying = playing;
            runOnUiThread(() -> {
                if (playing) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @JavascriptInterface
        public void saveConfig(String name, String json) {
            // Rejects text longer than 2,097,152 chars, names outside the pattern (e.g.
            // "backup.json" passes, "../a.json" fails on the slash), and text that does not parse
            // as a JSON object.
            if (json.length() > 2 * 1024 * 1024 || !name.matches("[A-Za-z0-9._-]+\\.json")) return;
            try {
                new JSONObject(json);
            } catch (Exception ignored) {
                return;
            }
            runOnUiThread(() -> {
                exportText = json;
                exportAsset = null;
                chooseOutput(name, "application/json");
            });
        }

        @JavascriptInterface
        public void keyboard(String initial) {
            // Initial text longer than 8192 chars is ignored and no dialog opens.
            if (initial.length() > 8192) return;
            runOnUiThread(() -> keyboardDialog(initial));
        }
    }
}
