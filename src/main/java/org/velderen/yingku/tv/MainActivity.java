/*
 * Runs the TV home screen. On start it shows any cached recent-movie rows at once, then fetches
 * fresh rows on the shared worker through HomeLoader and rebuilds the layout on the UI thread. The
 * screen stacks a continue-watching shelf, a hero panel, a recent shelf, up to two category
 * shelves and, when loading fails, retry actions. A generation counter ties each load to its
 * worker callback and its two delayed timers, so only the newest load may change the screen.
 * onResume reloads when the source or DNS preference changed, and redraws when the watch history
 * changed.
 */
package org.velderen.yingku.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends TvActivity {
    /**
     * Filled from the cache in onCreate or from a load result. It is changed only on the UI
     * thread, and render reads it.
     */
    final List<Models.Movie> movies = new ArrayList<>();
    LinearLayout body;
    ScrollView scroller;
    Button sourceButton;
    String source;
    String homeError = "";
    /**
     * Increased by each load, by the budget timeout and by onDestroy. Callbacks capture the value
     * as a token and do nothing once it has moved on.
     */
    int generation;
    Future<?> homeRequest;
    boolean loading;
    /**
     * Automatic focus on the first card happens at most once, and never after a D-pad key has been
     * pressed.
     */
    boolean firstContentFocused;
    boolean userNavigated;
    String lastLibrary = "";
    /**
     * Preference values read when the last load began. onResume compares them with the current
     * values to decide whether to reload.
     */
    String requestedPreference = "";
    String requestedDns = "";
    Models.Movie heroMovie;
    TextView heroTitle;
    TextView heroMeta;
    TextView heroDescription;
    ImageView heroPoster;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        screen("发现");
        source = App.defaultSource();
        header.addView(tab("搜索", view -> startActivity(new Intent(this, SearchActivity.class))));
        // Item 0 opens the source chooser. The other item retries artwork and then reloads the
        // home rows.
        sourceButton = tab("更多", view -> new AlertDialog.Builder(this).setTitle("首页选项")
                .setItems(new String[] {"切换片源", "刷新影片"}, (dialog, which) -> {
                    if (which == 0) selectSource();
                    else {
                        Artwork.retry();
                        load();
                    }
                }).setNegativeButton("关闭", null).show());
        header.addView(sourceButton);
        content.addView(status);
        body = column();
        scroller = scroll(content, body);

        // When initialisation failed, the screen shows only the error and disables the options
        // button, and neither the cache nor a load is attempted.
        if (App.initializationError != null) {
            sourceButton.setEnabled(false);
            status.setText(App.initializationError);
            body.addView(heading("暂时无法打开影片库"));
            body.addView(text(App.initializationError, 17, MUTED));
            return;
        }
        // Reuse the cached home rows for the same source if they are less than six hours old
        try {
            // Falls back to "homeSource" when "homeRequested" is absent. The comparison uses the
            // requested key, not the source that actually answered.
            String requested = App.preferences.getString("homeRequested", App.preferences.getString("homeSource", ""));
            long age = System.currentTimeMillis() - App.preferences.getLong("homeChecked", 0L);
            // A missing "homeChecked" reads as 0, so the age is the whole current time and the
            // cache is skipped. A negative age, meaning a timestamp in the future, is rejected
            // too.
            if (requested.equals(source) && age >= 0L && age < 21_600_000L) {
                JSONArray rows = new JSONArray(App.preferences.getString("homeRows", "[]"));
                for (int i = 0; i < Math.min(20, rows.length()); i++) {
                    Models.Movie movie = Models.Movie.from(rows.getJSONObject(i));
                    // At most 20 rows are read, and rows whose source can no longer be browsed are
                    // dropped.
                    if (App.catalog.source(movie.source).canBrowse) movies.add(movie);
                }
            }
        } catch (Exception ignored) {
        }
        // The load runs even when cached rows were found, so the cached list stays visible while
        // it refreshes.
        load();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KEYCODE_DPAD_UP through KEYCODE_DPAD_CENTER covers up, down, left, right and centre.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP
                && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_CENTER) {
            userNavigated = true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Clears pausedFocus and moves focus back to currentNav after layout.
        pausedFocus = null;
        if (currentNav != null) currentNav.post(() -> currentNav.requestFocus());
    }

    void selectSource() {
        chooseSource(source, key -> {
            source = key;
            // The preference is written before load runs, so load stores the new value in
            // requestedPreference and onResume does not reload a second time.
            App.preferences.edit().putString("source", key).apply();
            load();
        });
    }

    void load() {
        int token = ++generation;
        // Cancels the previous request. Its late callbacks would be discarded anyway, because the
        // token no longer matches.
        if (homeRequest != null) homeRequest.cancel(true);
        String key = source;
        // Takes the catalog reference now, so the worker keeps using the catalog that existed when
        // the load started.
        Catalog snapshot = App.catalog;
        requestedPreference = App.preferences.getString("source", "");
        requestedDns = App.preferences.getString("dns", "auto");
        loading = true;
        homeError = "";
        busy("正在连接 " + sourceName(key) + "…");
        render();
        // Collects distinct source keys from the watch history in history order and passes them to
        // HomeLoader. Duplicates are skipped, and entries without a source add "" once.
        List<String> priority = new ArrayList<>();
        JSONArray history = App.saved("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item != null && !priority.contains(item.optString("source"))) {
                priority.add(item.optString("source"));
            }
        }
        // Only changes the status text, and only while this load is still the current one and has
        // not finished.
        handler.postDelayed(() -> {
            if (token == generation && loading && !isFinishing() && !isDestroyed()) {
                status.setText("来源响应较慢，正在尝试其他已有来源；可切换来源或查看记录。");
            }
        }, HomeLoader.FALLBACK_DELAY_MS);
        // Enforces the overall time budget. Raising generation makes the worker's later result and
        // the five-second status timer ignore themselves, and any movies already shown are kept.
        handler.postDelayed(() -> {
            if (token != generation || !loading || isFinishing() || isDestroyed()) return;
            generation++;
            loading = false;
            if (homeRequest != null) homeRequest.cancel(true);
            homeError = "首页加载超时，请重试或切换来源。";
            status.setText(movies.isEmpty() ? "最近更新暂不可用，观看记录仍可使用。" : "刷新未成功，保留上次列表。");
            render();
        }, HomeLoader.BUDGET_MS);
        homeRequest = App.work.submit(() -> {
            try {
                HomeLoader.Result result = HomeLoader.load(snapshot, key, priority);
                runOnUiThread(() -> {
                    if (token != generation || isFinishing() || isDestroyed()) return;
                    loading = false;
                    // A null page keeps the old list. The first failure reason, if there is one,
                    // is added on a new line.
                    if (result.page == null) {
                        homeError = result.timedOut ? "首页加载超时，请重试或切换来源。" : "暂时无法从来源读取影片，请重试或切换来源。";
                        if (!result.failures.isEmpty()) homeError += "\n" + result.failures.get(0);
                        status.setText(movies.isEmpty()
                                ? "最近更新暂不可用，观看记录仍可使用。"
                                : "刷新未成功，保留上次列表。");
                    } else {
                        // The result may come from another source, so the shown source changes.
                        // The cache stores it as homeSource, with the requested key as
                        // homeRequested, so the next launch matches on the requested key.
                        source = result.source.key;
                        movies.clear();
                        movies.addAll(result.page.movies);
                        App.rememberTitles(movies);
                        JSONArray cached = new JSONArray();
                        for (int i = 0; i < Math.min(20, movies.size()); i++) cached.put(movies.get(i).json());
                        String encoded = cached.toString();
                        // Rows of 96,000 characters or more are not cached, and the previous cache
                        // is left in place.
                        if (encoded.length() < 96_000) {
                            App.preferences.edit().putString("homeSource", source)
                                    .putString("homeRequested", key).putString("homeRows", encoded)
                                    .putLong("homeChecked", System.currentTimeMillis()).apply();
                        }
                        sourceButton.setContentDescription("更多，当前片源：" + result.source.name);
                        // When a different source answered, the status says it is shown only for
                        // now and that the saved preference is unchanged.
                        status.setText(source.equals(key) ? "最近更新 · " + result.source.name
                                : "已临时显示 " + result.source.name + "；原首页来源尚未响应或暂无影片，偏好保持。");
                    }
                    render();
                    if (result.page != null) {
                        // After five seconds the status returns to the plain label, unless a newer
                        // load or an error has happened since.
                        handler.postDelayed(() -> {
                            if (token == generation && !loading && homeError.isEmpty()) status.setText("最近更新 · " + sourceName(source));
                        }, 5_000);
                    }
                });
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (token != generation || isFinishing() || isDestroyed()) return;
                    loading = false;
                    homeError = Catalog.safeError(error);
                    status.setText("首页暂不可用，观看记录仍可使用。");
                    render();
                });
            }
        });
    }

    /**
     * Any lookup failure gives the generic source label.
     */
    String sourceName(String key) {
        try {
            return App.catalog.source(key).name;
        } catch (Exception ignored) {
            return "影片来源";
        }
    }

    void render() {
        // Rebuilds the whole body each time. Focus and scroll position are captured before the
        // views are removed and restored by a post after layout.
        FocusMemory memory = FocusMemory.capture(body);
        int y = scroller.getScrollY();
        // True only when body has no children, which happens on the first render.
        boolean shell = body.getChildCount() == 0;
        body.removeAllViews();
        // With no movies, the hero views are set to null, so updateHero only records heroMovie.
        if (movies.isEmpty()) {
            heroTitle = null;
            heroMeta = null;
            heroDescription = null;
            heroPoster = null;
            renderHistory();
            renderRecovery();
            lastLibrary = App.saved("history").toString();
            if (memory != null) body.post(() -> memory.restore(body));
            else if (shell && App.saved("history").length() > 0) {
                Models.Movie target = Models.Movie.from(App.saved("history").optJSONObject(0));
                body.post(() -> {
                    View first = FocusMemory.find(body, "movie:" + target.key());
                    if (first != null) first.requestFocus();
                });
            }
            return;
        }
        renderHistory();

        Models.Movie first = movies.get(0);
        heroMovie = first;
        LinearLayout hero = row();
        hero.setPadding(dp(4), dp(8), dp(12), dp(8));
        LinearLayout copy = column();
        heroTitle = text(first.title, 32, INK);
        heroTitle.setTypeface(null, Typeface.BOLD);
        heroTitle.setMaxLines(1);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(heroTitle);
        heroMeta = text("", 14, MUTED);
        heroMeta.setSingleLine(true);
        heroMeta.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(heroMeta, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        heroDescription = text("", 15, MUTED);
        heroDescription.setMaxLines(1);
        heroDescription.setEllipsize(TextUtils.TruncateAt.END);
        heroDescription.setVisibility(View.GONE);
        copy.addView(heroDescription, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        copy.addView(primary("查看影片", view -> openMovie(heroMovie)));
        hero.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        heroPoster = new ImageView(this);
        posterStyle(heroPoster);
        heroPoster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams heroImage = new LinearLayout.LayoutParams(dp(88), dp(132));
        heroImage.setMargins(dp(24), 0, 0, 0);
        hero.addView(heroPoster, heroImage);
        // The hero is hidden when history exists, but it is still built so that focus changes can
        // update it.
        hero.setVisibility(App.saved("history").length() > 0 ? View.GONE : View.VISIBLE);
        body.addView(hero);
        updateHero(first);

        body.addView(heading("最近更新"));
        shelf(movies.subList(0, Math.min(12, movies.size())), false);
        // LinkedHashMap keeps categories in order of first appearance. For example, with A(5),
        // B(2), C(4) and D(3), B is skipped for having fewer than 3 movies, A and C are shown, and
        // D is skipped because two sections already exist.
        LinkedHashMap<String, List<Models.Movie>> grouped = new LinkedHashMap<>();
        for (Models.Movie movie : movies) {
            if (movie.category.isEmpty()) continue;
            List<Models.Movie> bucket = grouped.get(movie.category);
            if (bucket == null) grouped.put(movie.category, bucket = new ArrayList<>());
            bucket.add(movie);
        }
        int sections = 0;
        for (Map.Entry<String, List<Models.Movie>> entry : grouped.entrySet()) {
            if (entry.getValue().size() < 3) continue;
            if (sections++ >= 2) continue;
            body.addView(heading(entry.getKey()));
            // Each category shelf shows at most 8 movies.
            shelf(entry.getValue().subList(0, Math.min(8, entry.getValue().size())), false);
        }
        if (!homeError.isEmpty()) renderRecovery();
        // Saved so that onResume can tell whether the history changed while the screen was away.
        lastLibrary = App.saved("history").toString();
        body.post(() -> {
            if (y > 0) scroller.scrollTo(0, y);
            if (memory != null) memory.restore(body);
            else if (!userNavigated && !firstContentFocused) {
                Models.Movie target = App.saved("history").length() > 0
                        ? Models.Movie.from(App.saved("history").optJSONObject(0)) : movies.get(0);
                View card = FocusMemory.find(body, "movie:" + target.key());
                if (card != null) firstContentFocused = card.requestFocus();
            }
        });
    }

    void updateHero(Models.Movie movie) {
        heroMovie = movie;
        if (heroTitle == null) return;
        heroTitle.setText(movie.title);
        heroMeta.setText(DetailActivity.join(movie.year, movie.category, movie.remarks));
        heroDescription.setText(movie.description.isEmpty() ? "确认查看详情、选择集数。" : movie.description);
        App.poster(heroPoster, movie);
    }

    View resumeCard(Models.Movie movie) {
        // Null when the movie has no saved progress. The episode and status lines are then empty,
        // and clicking opens the details.
        JSONObject progress = App.watched(movie);
        LinearLayout row = row();
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.setBackground(surface(false, true));
        row.setFocusable(true);
        FocusMemory.identify(row, "movie:" + movie.key());
        row.setContentDescription(movie.title + "，继续观看");
        ImageView image = new ImageView(this);
        posterStyle(image);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(image, new LinearLayout.LayoutParams(dp(52), dp(78)));
        App.poster(image, movie);
        LinearLayout detail = column();
        detail.setPadding(dp(12), 0, 0, 0);
        TextView name = text(movie.title, 17, INK);
        name.setMaxLines(2);
        // Fixing the title at two lines keeps every resume card the same height.
        name.setMinLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        detail.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView episode = text(progress == null ? "" : progress.optString("episodeName"), 14, MUTED);
        episode.setSingleLine(true);
        episode.setEllipsize(TextUtils.TruncateAt.END);
        detail.addView(episode);
        detail.addView(text(progress != null ? (progress.optBoolean("ended") ? "本集已看完"
                : "看到 " + PlayerActivity.time(progress.optInt("position"))) : "", 13, ACCENT));
        if (progress != null && progress.optInt("duration") > 0) {
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Progress is scaled to thousandths using long arithmetic and capped at 1000. For
            // example, position 600 with duration 2400 gives 250.
            bar.setProgress((int) Math.min(1000L,
                    progress.optInt("position") * 1000L / progress.optInt("duration")));
            bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
            detail.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));
        }
        row.addView(detail, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(view -> {
            if (progress == null || progress.optBoolean("ended")) openMovie(movie);
            else startActivity(App.resumeIntent(this, movie));
        });
        return row;
    }

    void shelf(List<Models.Movie> shelfMovies, boolean continueWatching) {
        HorizontalScrollView horizontal = new HorizontalScrollView(this);
        // The shelf's focus id comes from the text of the body's last child when that child is a
        // TextView; otherwise it is "shelf".
        String name = body.getChildCount() > 0 && body.getChildAt(body.getChildCount() - 1) instanceof TextView
                ? ((TextView) body.getChildAt(body.getChildCount() - 1)).getText().toString() : "shelf";
        FocusMemory.identify(horizontal, "shelf:" + name);
        horizontal.setClipToPadding(false);
        LinearLayout line = row();
        line.setPadding(dp(3), dp(3), dp(12), dp(6));
        for (Models.Movie movie : shelfMovies) {
            View card = continueWatching ? resumeCard(movie)
                    : movieCard(movie, 112, 132, () -> openMovie(movie), true);
            // Focusing any card, on either kind of shelf, moves the hero to that movie.
            card.setOnFocusChangeListener((view, focused) -> {
                focusEffect(view, focused);
                if (focused) updateHero(movie);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(continueWatching ? 260 : 116), LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, dp(12), 0);
            line.addView(card, params);
        }
        // Only regular shelves end with a browse-all button. The continue-watching shelf does not.
        if (!continueWatching) line.addView(button("浏览全部",
                view -> startActivity(new Intent(this, BrowseActivity.class))));
        horizontal.addView(line);
        body.addView(horizontal);
    }

    void renderHistory() {
        JSONArray history = App.saved("history");
        if (history.length() == 0) return;
        body.addView(heading("继续观看"));
        List<Models.Movie> items = new ArrayList<>();
        // Shows at most the first 12 history entries, and entries that are not JSON objects are
        // skipped.
        for (int i = 0; i < Math.min(12, history.length()); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry != null) items.add(Models.Movie.from(entry));
        }
        shelf(items, true);
    }

    void renderRecovery() {
        body.addView(heading(loading ? "正在获取最近更新" : "最近更新暂不可用"));
        TextView detail = text(loading
                ? "正在读取影片列表。你可以切换来源，或从记录继续观看。" : homeError, 17, MUTED);
        detail.setPadding(0, dp(4), 0, dp(12));
        body.addView(detail);
        LinearLayout actions = row();
        // No retry button is shown while a load is still running.
        if (!loading) actions.addView(primary("重试加载", view -> load()));
        actions.addView(button("切换来源", view -> selectSource()));
        actions.addView(button("检测来源", view -> startActivity(new Intent(this, SettingsActivity.class))));
        body.addView(actions);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (body == null || App.initializationError != null) return;
        String preference = App.preferences.getString("source", "");
        String dns = App.preferences.getString("dns", "auto");
        // A changed source or DNS preference resets to the default source and reloads. Otherwise
        // the screen redraws only if the history text differs.
        if (!preference.equals(requestedPreference) || !dns.equals(requestedDns)) {
            source = App.defaultSource();
            load();
        } else if (!App.saved("history").toString().equals(lastLibrary)) {
            render();
        }
    }

    @Override
    public void onDestroy() {
        // Raising generation makes any callback already posted do nothing. Removing the handler's
        // callbacks drops the pending timers.
        generation++;
        if (homeRequest != null) homeRequest.cancel(true);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
