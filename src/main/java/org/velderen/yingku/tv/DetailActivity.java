/*
 * Shows one title's detail screen on a TV: poster, metadata, summary, action buttons and an
 * episode grid for the chosen playback line, and starts the player for a picked episode. onCreate
 * builds the views and seeds the line and episode indexes from the intent or the saved watch
 * record, then load fetches full details off the UI thread through current, which drops stale
 * results by comparing a generation counter. The fields line, selected, group and reverse are the
 * shared state: the line, group and sort controls change them and then call render, which rebuilds
 * the grid from them.
 */
package org.velderen.yingku.tv;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class DetailActivity extends TvActivity {
    /**
     * Replaced by the detailed result in load; null only when the intent carried no usable
     * metadata, in which case the screen shows just a status message.
     */
    Models.Movie movie;
    /**
     * Index into movie.lines, clamped into range once details load.
     */
    int line = 0;
    /**
     * Episode index within the current line, not a grid position; shown maps grid positions to
     * these indexes.
     */
    int selected = 0;
    /**
     * Zero-based page of Episodes.GROUP episodes, counted in display order, so its meaning flips
     * with reverse.
     */
    int group = 0;
    boolean reverse = false;
    /**
     * True only when the current line has at least one episode; play, checkLines and the onResume
     * refresh do nothing until then.
     */
    boolean ready = false;
    /**
     * Set when App.resume cannot settle on a saved episode; play then shows resumeReason instead
     * of starting, until the user clicks an episode.
     */
    boolean resumeSelectionRequired = false;
    String resumeReason = "";
    /**
     * Grid position to episode index for the visible group, rebuilt on every render.
     */
    List<Integer> shown = new ArrayList<>();
    /**
     * String form of the watch record at the last refresh ("null" when there is none), compared in
     * onResume to detect progress saved elsewhere.
     */
    String lastWatched = "";
    /**
     * Bumped by each load and by onDestroy; a background result is applied only if the generation
     * it captured is still current.
     */
    int generation;
    /**
     * The pending details task, cancelled when a newer one starts or the activity is destroyed.
     */
    Future<?> detailsRequest;

    ImageView poster;
    TextView title;
    TextView meta;
    TextView summary;
    Button playButton;
    Button fromStart;
    Button favorite;
    Button lines;
    Button groupButton;
    Button sortButton;
    LinearLayout actions;
    LinearLayout episodeHeader;
    GridView episodes;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        movie = App.metadata(getIntent());
        screen("影片详情");
        // Every view field stays null on this path, which is why onResume checks movie before
        // using anything.
        if (movie == null) {
            content.addView(status);
            status.setText("影片信息无效，请返回重试");
            return;
        }
        reverse = App.preferences.getBoolean("episodeReverse", false);
        line = getIntent().getIntExtra("line", 0);
        selected = getIntent().getIntExtra("episode", 0);
        // An explicit episode extra wins; without one, the saved record overrides both the line
        // extra and the default episode.
        if (!getIntent().hasExtra("episode")) {
            JSONObject saved = App.watched(movie);
            if (saved != null) {
                line = saved.optInt("line");
                selected = saved.optInt("episode");
            }
        }

        LinearLayout header = row();
        header.setGravity(Gravity.TOP);
        poster = new ImageView(this);
        posterStyle(poster);
        LinearLayout.LayoutParams posterLayout = new LinearLayout.LayoutParams(dp(150), dp(225));
        posterLayout.setMargins(0, dp(12), dp(32), dp(12));
        header.addView(poster, posterLayout);
        App.poster(poster, movie);

        LinearLayout info = column();
        title = text(movie.title, 32, INK);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        meta = text("", 15, MUTED);
        info.addView(meta, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(30)));

        summary = text("正在读取影片简介…", 16, MUTED);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setLineSpacing(dp(3), 1f);
        info.addView(summary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));

        actions = row();
        playButton = primary("立即播放", v -> play(selected, false));
        playButton.setMaxWidth(dp(300));
        playButton.setSingleLine(true);
        playButton.setEllipsize(TextUtils.TruncateAt.END);
        actions.addView(playButton);
        fromStart = button("从头播放", v -> play(selected, true));
        actions.addView(fromStart);
        // The label is re-read from App.isFavorite after the call rather than flipped locally.
        favorite = tab("收藏", v -> {
            App.favorite(movie);
            favorite.setText(App.isFavorite(movie) ? "已收藏" : "收藏");
        });
        actions.addView(favorite);
        info.addView(actions);

        LinearLayout infoActions = row();
        infoActions.addView(tab("影片简介", v -> description()));
        infoActions.addView(tab("其他来源", v -> findSources()));
        infoActions.addView(tab("更多", v -> new AlertDialog.Builder(this)
                .setTitle("影片选项")
                .setItems(new String[]{"检测播放线路", "刷新影片信息"}, (dialog, item) -> {
                    if (item == 0) {
                        checkLines();
                    } else {
                        App.details.remove(movie.key());
                        load();
                    }
                })
                .setNegativeButton("关闭", null).show()));
        info.addView(infoActions);
        header.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);

        episodeHeader = row();
        TextView episodeTitle = heading("选择集数");
        episodeHeader.addView(episodeTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        lines = button("播放线路", v -> chooseLine());
        lines.setMaxWidth(dp(240));
        lines.setSingleLine(true);
        lines.setEllipsize(TextUtils.TruncateAt.END);
        episodeHeader.addView(lines);
        groupButton = tab("集数分组", v -> groups());
        episodeHeader.addView(groupButton);
        // The group is recomputed so the selected episode stays on the visible page, e.g. 120
        // episodes with episode 10 selected: reversed, its visual position is 109, which is group
        // 2.
        sortButton = tab("正序", v -> {
            reverse = !reverse;
            App.preferences.edit().putBoolean("episodeReverse", reverse).apply();
            group = Episodes.groupFor(selected, count(), reverse);
            render(false);
        });
        episodeHeader.addView(sortButton);
        content.addView(episodeHeader);

        content.addView(status);
        episodes = new GridView(this);
        episodes.setNumColumns(8);
        episodes.setHorizontalSpacing(dp(8));
        episodes.setVerticalSpacing(dp(8));
        episodes.setSelector(R.drawable.card_focus);
        episodes.setDrawSelectorOnTop(true);
        episodes.setPadding(dp(3), dp(3), dp(3), dp(3));
        episodes.setClipToPadding(false);
        LinearLayout.LayoutParams episodeLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        content.addView(episodes, episodeLayout);
        // The grid position goes through shown to the real episode index, and a click clears the
        // resume block so play goes ahead.
        episodes.setOnItemClickListener((parent, view, position, id) -> {
            selected = shown.get(position);
            resumeSelectionRequired = false;
            play(selected, false);
        });
        load();
    }

    void load() {
        // Taking a new generation invalidates any earlier result still in flight, and playback
        // controls stay disabled until this one arrives.
        final int requestGeneration = ++generation;
        busy("正在读取影片与播放线路…");
        ready = false;
        playButton.setEnabled(false);
        fromStart.setEnabled(false);
        lines.setEnabled(false);
        current(requestGeneration, () -> App.cachedDetail(movie), result -> {
            if (requestGeneration != generation) return;
            movie = (Models.Movie) result;
            title.setText(movie.title);
            meta.setText(join(movie.year, movie.area, movie.category, movie.remarks));
            summary.setText(movie.description.isEmpty() ? "此来源暂未提供简介。" : movie.description);
            App.poster(poster, movie);
            favorite.setText(App.isFavorite(movie) ? "已收藏" : "收藏");
            ResumeResolver.Selection resume = App.resume(movie);
            resumeSelectionRequired = resume.requiresSelection;
            resumeReason = resume.reason;
            // Saved progress replaces the current indexes only when a record exists and the
            // resolver found a single unambiguous match.
            if (App.watched(movie) != null && !resume.requiresSelection) {
                line = resume.line;
                selected = resume.episode;
            }
            // With no lines, min gives -1 and max lifts it to 0; count() then returns 0, so render
            // shows the no-episodes status instead of indexing an empty list.
            line = Math.max(0, Math.min(line, movie.lines.size() - 1));
            selected = Math.max(0, Math.min(selected, count() - 1));
            group = Episodes.groupFor(selected, count(), reverse);
            // Snapshot taken after the record is applied, so onResume reacts only to progress
            // saved after this point.
            lastWatched = String.valueOf(App.watched(movie));
            render(true);
        });
    }

    void description() {
        // join drops the empty labelled parts, so missing director, actors or language leave no
        // stray separators.
        message(movie.title + "\n\n" + movie.description + "\n\n" + join(
                movie.director.isEmpty() ? "" : "导演：" + movie.director,
                movie.actors.isEmpty() ? "" : "演员：" + movie.actors,
                movie.language.isEmpty() ? "" : "语言：" + movie.language));
    }

    @Override public void onResume() {
        // Until details are ready, saved is set to lastWatched itself, so changed stays false and
        // nothing is re-rendered.
        String saved = movie == null || !ready ? lastWatched : String.valueOf(App.watched(movie));
        boolean changed = movie != null && ready && !saved.equals(lastWatched);
        // pausedFocus is cleared before super.onResume when progress changed, and render(true)
        // below then puts focus on the play button.
        if (changed) pausedFocus = null;
        super.onResume();
        if (!changed) return;
        lastWatched = saved;
        ResumeResolver.Selection resume = App.resume(movie);
        resumeSelectionRequired = resume.requiresSelection;
        resumeReason = resume.reason;
        if (!resume.requiresSelection && App.watched(movie) != null) {
            line = resume.line;
            selected = resume.episode;
            group = Episodes.groupFor(selected, count(), reverse);
        }
        render(true);
    }

    /**
     * Runs work on App.work after cancelling the previous task, then posts either done or error
     * back to the UI thread. Either one runs only if no newer load has started and the activity is
     * neither finishing nor destroyed.
     */
    void current(int requestGeneration, Work work, Done done) {
        if (detailsRequest != null) detailsRequest.cancel(true);
        detailsRequest = App.work.submit(() -> {
            try {
                Object output = work.run();
                runOnUiThread(() -> {
                    if (requestGeneration == generation && !isFinishing() && !isDestroyed()) {
                        done.done(output);
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (requestGeneration == generation && !isFinishing() && !isDestroyed()) {
                        error(exception);
                    }
                });
            }
        });
    }

    @Override public void onDestroy() {
        // Bumping the generation makes any callback already queued by current drop its result.
        generation++;
        if (detailsRequest != null) detailsRequest.cancel(true);
        super.onDestroy();
    }

    /**
     * Null or empty parts are skipped, e.g. ("2020", "", "Drama") gives "2020   /   Drama".
     */
    static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (builder.length() > 0) builder.append("   /   ");
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Returns 0 when the movie is missing or line is out of range, so callers can use it before
     * details load.
     */
    int count() {
        return movie != null && line >= 0 && line < movie.lines.size()
                ? movie.lines.get(line).episodes.size() : 0;
    }

    void render(boolean focusPlay) {
        ready = count() > 0;
        // A single episode hides the grid and is played from the play button; the header stays
        // visible if there is more than one line to switch between.
        episodes.setVisibility(count() > 1 ? View.VISIBLE : View.GONE);
        episodeHeader.setVisibility(count() > 1 || movie.lines.size() > 1
                ? View.VISIBLE : View.GONE);
        groupButton.setVisibility(count() > Episodes.GROUP ? View.VISIBLE : View.GONE);
        sortButton.setVisibility(count() > 1 ? View.VISIBLE : View.GONE);
        lines.setEnabled(!movie.lines.isEmpty());
        playButton.setEnabled(ready);
        fromStart.setEnabled(ready);
        groupButton.setEnabled(count() > Episodes.GROUP);
        sortButton.setEnabled(count() > 1);
        if (!ready) {
            status.setText("此来源暂无可播放集数，请选择其他来源");
            return;
        }
        Models.Line current = movie.lines.get(line);
        lines.setText(current.name + "  切换");
        sortButton.setText(reverse ? "倒序" : "正序");
        shown = Episodes.indices(count(), group, reverse);
        // The number of groups is rounded up: 120 episodes gives (120 + 49) / 50 = 3, so group 0
        // reads "1 / 3 组".
        groupButton.setText(count() > Episodes.GROUP ? (group + 1) + " / "
                + ((count() + Episodes.GROUP - 1) / Episodes.GROUP) + " 组" : "全部集数");
        status.setText(resumeSelectionRequired ? resumeReason
                : movie.sourceName + "   /   共 " + count() + " 集");
        updatePlay();
        // The selection is saved and the listener detached because swapping the adapter and
        // calling setSelection can fire onItemSelected and overwrite selected; it is restored
        // afterwards.
        int selectedEpisode = selected;
        episodes.setOnItemSelectedListener(null);
        episodes.setAdapter(new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int position) {
                return current.episodes.get(shown.get(position));
            }
            public long getItemId(int position) { return shown.get(position); }
            public View getView(int position, View view, ViewGroup parent) {
                Models.Episode episode = current.episodes.get(shown.get(position));
                TextView item = text(episode.name, 16,
                        episode.kind.isEmpty() ? MUTED : INK);
                item.setGravity(Gravity.CENTER);
                JSONObject resume = App.watched(movie);
                boolean isSelected = shown.get(position) == selected;
                // Watched marking matches by line and episode name rather than index, so it
                // follows the record even if indexes shift.
                boolean watchedEpisode = resume != null
                        && resume.optString("lineName").equals(movie.lines.get(line).name)
                        && resume.optString("episodeName").equals(episode.name);
                item.setBackground(shape(isSelected ? SELECTED : PANEL,
                        watchedEpisode ? ACCENT : Color.TRANSPARENT, 8));
                FocusMemory.identify(item, "episode:" + current.name
                        + ":" + episode.name);
                item.setPadding(dp(8), dp(8), dp(8), dp(8));
                item.setMinHeight(dp(48));
                item.setMaxLines(2);
                item.setContentDescription(episode.name
                        + (episode.kind.isEmpty() ? "，此地址无法直接播放" : ""));
                return item;
            }
        });
        episodes.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                                       int position, long id) {
                selected = shown.get(position);
                updatePlay();
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        // When the selected episode is not in the visible group, indexOf gives -1 and the grid
        // keeps its default position.
        int position = shown.indexOf(selectedEpisode);
        selected = selectedEpisode;
        if (position >= 0) episodes.setSelection(position);
        updatePlay();
        if (focusPlay) playButton.requestFocus();
        else episodes.requestFocus();
    }

    void updatePlay() {
        // Positions of 1000 or less show the plain play label rather than a resume time.
        int saved = App.position(movie, line, selected);
        playButton.setText(resumeSelectionRequired ? "重新选集"
                : saved > 1000 ? "继续播放  " + PlayerActivity.time(saved) : "立即播放");
    }

    void groups() {
        int total = count();
        // Rounded-up group count; each label spans the first to last episode names in display
        // order, so reversed labels run from later names to earlier ones.
        int groups = (total + Episodes.GROUP - 1) / Episodes.GROUP;
        String[] labels = new String[groups];
        for (int item = 0; item < groups; item++) {
            List<Integer> values = Episodes.indices(total, item, reverse);
            labels[item] = movie.lines.get(line).episodes.get(values.get(0)).name + " 至 "
                    + movie.lines.get(line).episodes.get(values.get(values.size() - 1)).name;
        }
        new AlertDialog.Builder(this).setTitle("选择集数分组")
                .setSingleChoiceItems(labels, group, (dialog, choice) -> {
                    group = choice;
                    // Picking a group selects the first episode shown in it, e.g. group 0 of 120
                    // reversed selects index 119.
                    selected = Episodes.indices(total, choice, reverse).get(0);
                    dialog.dismiss();
                    render(false);
                }).setNegativeButton("取消", null).show();
    }

    void chooseLine() {
        if (movie.lines.isEmpty()) return;
        String[] labels = new String[movie.lines.size()];
        for (int item = 0; item < labels.length; item++) labels[item] = movie.lines.get(item).name;
        new AlertDialog.Builder(this).setTitle("播放线路")
                .setSingleChoiceItems(labels, line, (dialog, choice) -> {
                    // The episode name is read from the old line before line changes, so the same
                    // episode can be found by name on the new line, falling back to index 0.
                    String currentName = ready ? movie.lines.get(line).episodes.get(selected).name : "";
                    line = choice;
                    int index = Episodes.sameName(movie.lines.get(line), currentName);
                    selected = index >= 0 ? index : 0;
                    group = Episodes.groupFor(selected, count(), reverse);
                    dialog.dismiss();
                    render(false);
                }).setNegativeButton("取消", null).show();
    }

    void play(int episode, boolean fromBeginning) {
        if (!ready) return;
        if (resumeSelectionRequired) {
            status.setText(resumeReason);
            episodes.requestFocus();
            return;
        }
        Models.Episode item = movie.lines.get(line).episodes.get(episode);
        // An empty kind marks an address the player cannot open directly, matching the muted style
        // in the grid.
        if (item.kind.isEmpty()) {
            message("此地址无法直接播放，请选择其他线路。");
            return;
        }
        startActivity(App.movieIntent(this, PlayerActivity.class, movie)
                .putExtra("line", line).putExtra("episode", episode)
                .putExtra("fromStart", fromBeginning));
    }

    void findSources() {
        busy("正在查找同片的其他来源…");
        // Searches the first results page by title, flattens each result's alternatives, and keeps
        // entries with the same title and, if this movie has a year, the same year, deduplicated
        // by key.
        execute(() -> App.catalog.search(movie.title, "", 1), result -> {
            Models.Page page = (Models.Page) result;
            List<Models.Movie> matches = new ArrayList<>();
            Set<String> unique = new HashSet<>();
            for (Models.Movie raw : page.movies) {
                for (Models.Movie item : raw.alternatives.isEmpty()
                        ? java.util.Collections.singletonList(raw) : raw.alternatives) {
                    if (item.title.equals(movie.title)
                            && (movie.year.isEmpty() || item.year.equals(movie.year))
                            && unique.add(item.key())) matches.add(item);
                }
            }
            if (matches.isEmpty()) {
                status.setText("暂未找到其他来源，可返回搜索尝试");
                return;
            }
            String[] labels = new String[matches.size()];
            for (int item = 0; item < labels.length; item++) {
                labels[item] = join(matches.get(item).sourceName, matches.get(item).year,
                        matches.get(item).area);
            }
            new AlertDialog.Builder(this).setTitle("选择影片来源（请核对版本）")
                    .setItems(labels, (dialog, choice) -> {
                        openMovie(matches.get(choice));
                        // This screen closes so the chosen source replaces it rather than stacking
                        // on top.
                        finish();
                    }).setNegativeButton("取消", null).show();
            status.setText("找到 " + matches.size() + " 个来源，切换后可重新选择集数");
        });
    }

    void checkLines() {
        if (!ready) return;
        busy("正在检测线路首包响应…");
        // Probes the current line first, then the others, up to 8 lines, under a 20 second budget
        // checked before each line. Each probe opens the episode with the selected episode's name
        // on that line, or its first episode, and reports the time until the first read returns
        // data.
        execute(() -> {
            StringBuilder report = new StringBuilder();
            List<Models.Line> candidates = new ArrayList<>();
            candidates.add(movie.lines.get(line));
            for (Models.Line item : movie.lines) {
                if (!candidates.contains(item) && candidates.size() < 8) candidates.add(item);
            }
            long deadline = System.currentTimeMillis() + 20000L;
            for (Models.Line item : candidates) {
                if (System.currentTimeMillis() > deadline) {
                    report.append("其余线路暂未检测，可直接切换尝试。\n");
                    break;
                }
                int index = Episodes.sameName(item,
                        movie.lines.get(line).episodes.get(selected).name);
                Models.Episode candidate = item.episodes.get(index >= 0 ? index : 0);
                long start = System.currentTimeMillis();
                report.append(item.name).append("：");
                if (candidate.kind.isEmpty()) {
                    report.append("非直链地址\n");
                    continue;
                }
                // try-with-resources closes each connection after the first read, so at most 2048
                // bytes are read per line.
                try (Network.Response response = App.network.open(candidate.url, null)) {
                    byte[] packet = new byte[2048];
                    if (response.body.read(packet) <= 0) {
                        throw new IOException("来源返回空媒体");
                    }
                    report.append("首包 ").append(System.currentTimeMillis() - start).append(" ms");
                } catch (Exception exception) {
                    report.append(Catalog.safeError(exception));
                }
                report.append('\n');
            }
            // The cap is reported only when lines were actually left out by the 8-line limit.
            if (movie.lines.size() > 8) {
                report.append("本次最多检测 8 条线路。\n");
            }
            return report.toString();
        }, result -> {
            status.setText("线路检测完成，首包响应不代表完整播放兼容性");
            message((String) result);
        });
    }
}
