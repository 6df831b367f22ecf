/*
 * Turns one fetched page of movies into a filtered, sorted grid with paging controls. Subclasses
 * call resultGrid during setup and implement load, which passes its fetch to request. request runs
 * the fetch on a worker, and deliver posts the page back to the UI thread. There, render rebuilds
 * the visible list from movies using the year, area and order settings. A generation counter is
 * raised by every request and by onDestroy, so late results and errors are dropped. Page, filters,
 * order and the selected movie survive recreation through saved state.
 */
package org.velderen.yingku.tv;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/** Shared paging, filtering and focus behaviour. Subclasses only fetch data. */
abstract class CatalogActivity extends TvActivity {
    /**
     * page is the requested page. shownPage is the page last rendered, used to roll back page when
     * a fetch fails. pages comes from the last delivered result.
     */
    int page = 1, pages = 1, shownPage = 1;
    /**
     * movies holds the whole fetched page. visible is the filtered, sorted subset that the adapter
     * and click handler index, so grid positions refer to visible, not movies.
     */
    final List<Models.Movie> movies = new ArrayList<>(), visible = new ArrayList<>();
    GridView grid;
    TextView empty, counter;
    Button previous, next;
    BaseAdapter adapter;
    /**
     * An empty year or area means no filter. restoredMovie is a key from saved state that the next
     * render consumes once to reselect that card.
     */
    String year = "", area = "", order = "默认", restoredMovie = "";
    int generation;
    Future<?> activeRequest;
    /**
     * renderedOnce stays false until the first non-empty render, so that render may take focus.
     * focusNewResults is one-shot and is cleared when focus is taken.
     */
    boolean renderedOnce = false, focusNewResults = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) { page = state.getInt("catalogPage", 1); year = state.getString("catalogYear", ""); area = state.getString("catalogArea", ""); order = state.getString("catalogOrder", "默认"); restoredMovie = state.getString("catalogMovie", ""); }
    }
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); state.putInt("catalogPage", page); state.putString("catalogYear", year);
        state.putString("catalogArea", area); state.putString("catalogOrder", order);
        int selected = grid == null ? -1 : grid.getSelectedItemPosition();
        // Saves the selected movie's key rather than its position, so render can find the card
        // again by key wherever it lands.
        if (selected >= 0 && selected < visible.size()) state.putString("catalogMovie", visible.get(selected).key());
    }

    void resultGrid() {
        content.addView(status);
        FrameLayout browsing = new FrameLayout(this);
        // Uses five columns when text is scaled above 1.15 times, and six otherwise.
        grid = new GridView(this); grid.setNumColumns(getResources().getConfiguration().fontScale > 1.15f ? 5 : 6); grid.setHorizontalSpacing(dp(10)); grid.setVerticalSpacing(dp(12));
        grid.setPadding(dp(3), dp(4), dp(3), dp(4)); grid.setClipToPadding(false); grid.setSelector(R.drawable.card_focus); grid.setDrawSelectorOnTop(true);
        browsing.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        empty = text("", 18, MUTED); empty.setGravity(Gravity.CENTER); browsing.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(browsing, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        grid.setOnItemClickListener((parent, view, position, id) -> openMovie(visible.get(position)));
        adapter = new BaseAdapter() {
            public int getCount() { return visible.size(); }
            public Object getItem(int position) { return visible.get(position); }
            public long getItemId(int position) { return visible.get(position).key().hashCode(); }
            public boolean hasStableIds() { return true; }
            public View getView(int position, View reused, ViewGroup parent) {
                Models.Movie movie = visible.get(position);
                // A recycled view is reused only if it is a LinearLayout with exactly three
                // children, treated as poster, title and subtitle. Scale is reset so a card
                // recycled while enlarged starts at normal size.
                if (reused instanceof LinearLayout && ((LinearLayout) reused).getChildCount() == 3) {
                    LinearLayout card = (LinearLayout) reused;
                    FocusMemory.identify(card, "movie:" + movie.key()); card.setScaleX(1); card.setScaleY(1);
                    card.setContentDescription(movie.title + "，" + movie.year + "，" + movie.sourceName);
                    // Poster height is recomputed on every bind because it follows the grid's
                    // current height.
                    card.getChildAt(0).getLayoutParams().height = dp(posterHeight());
                    App.poster((ImageView) card.getChildAt(0), movie);
                    ((TextView) card.getChildAt(1)).setText(movie.title);
                    ((TextView) card.getChildAt(2)).setText(movie.remarks.isEmpty() ? DetailActivity.join(movie.year, movie.category) : movie.remarks);
                    return card;
                }
                return movieCard(movie, 0, posterHeight(), null, false);
            }
        };
        grid.setAdapter(adapter);
        // When the grid's height changes while items are shown, the rebind is posted so cards pick
        // up the new poster height after layout. The posted check skips it once the activity is
        // finishing or destroyed.
        grid.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (bottom - top != oldBottom - oldTop && !visible.isEmpty()) grid.post(() -> { if (!isFinishing() && !isDestroyed()) adapter.notifyDataSetChanged(); }); });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Only the selected child is highlighted, and only while the grid itself has focus.
            // Every other visible child is cleared.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { for (int i = 0; i < grid.getChildCount(); i++) focusEffect(grid.getChildAt(i), grid.hasFocus() && grid.getChildAt(i) == view); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        grid.setOnFocusChangeListener((focused, hasFocus) -> { for (int i = 0; i < grid.getChildCount(); i++) focusEffect(grid.getChildAt(i), hasFocus && grid.getChildAt(i) == grid.getSelectedView()); });

        LinearLayout pager = row();
        counter = text("", 14, MUTED); pager.addView(counter, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Paging stays within 1 and pages. Each button changes page first, and load then reads it.
        previous = tab("上一页", v -> { if (page > 1) { page--; load(); } }); next = tab("下一页", v -> { if (page < pages) { page++; load(); } });
        pager.addView(previous); pager.addView(next); pager.addView(tab("刷新", v -> { Artwork.retry(); load(); }));
        content.addView(pager); previous.setEnabled(false); next.setEnabled(false);
    }

    /**
     * Derives the poster height in dp from the grid height minus room for the text lines, which
     * grows with font scale. Example: a 600 px grid at density 2 is 300 dp; at font scale 1.0 the
     * labels take 85, leaving 215, which is clamped to 164. Before layout, with no height yet, it
     * returns 142.
     */
    int posterHeight() {
        int live = Math.max(grid.getHeight(), grid.getMeasuredHeight());
        if (live <= 0) return 142;
        int labels = (int) Math.ceil(getResources().getConfiguration().fontScale * 61 + 24);
        return Math.max(88, Math.min(164, (int) (live / getResources().getDisplayMetrics().density) - labels));
    }

    /**
     * Takes a new generation id and cancels any earlier fetch. The old list stays visible, but the
     * paging buttons stay disabled until delivery or failure.
     */
    void request(TvActivity.Work work) {
        int id = ++generation;
        if (activeRequest != null) activeRequest.cancel(true);
        status.setText(visible.isEmpty() ? "正在读取影片…" : "正在更新，保留上次列表…"); empty.setVisibility(View.GONE); previous.setEnabled(false); next.setEnabled(false);
        activeRequest = App.work.submit(() -> {
        // On failure an existing list stays on screen with its page and paging restored. The empty
        // message appears only when there was nothing to show.
        try { deliver(id, (Models.Page) work.run(), ""); } catch (Exception e) { runOnUiThread(() -> { if (id != generation || isFinishing() || isDestroyed()) return; status.setText(Catalog.safeError(e)); if (visible.isEmpty()) { empty.setText("暂时无法读取影片\n请更换来源或刷新"); empty.setVisibility(View.VISIBLE); } else { grid.setVisibility(View.VISIBLE); page = shownPage; previous.setEnabled(page > 1); next.setEnabled(page < pages); } }); }
        });
    }
    /**
     * Applies a page unless a newer request or destruction has intervened. A non-empty prefix
     * replaces the count in the status line. If such a page has no movies, only the status changes
     * and the grid keeps its previous contents.
     */
    void deliver(int id, Models.Page value, String prefix) {
        runOnUiThread(() -> { if (id != generation || isFinishing() || isDestroyed()) return;
        if (!prefix.isEmpty() && value.movies.isEmpty()) { status.setText(prefix); return; }
        App.rememberTitles(value.movies); movies.clear(); movies.addAll(value.movies); pages = value.pages;
        status.setText(prefix.isEmpty() ? (value.failures.isEmpty() ? movies.size() + " 部影片" : movies.size() + " 部影片，" + value.failures.size() + " 项来源提示；可到设置检测") : prefix); render(); });
    }

    void render() { 
        // The anchor defaults to the key saved before recreation, but a current grid selection
        // overrides it. If neither is found, the first card is selected.
        String anchor = restoredMovie; restoredMovie = "";
        int selected = grid.getSelectedItemPosition(); if (selected >= 0 && selected < visible.size()) anchor = visible.get(selected).key();
        boolean hadFocus = grid.hasFocus(), initial = !renderedOnce;
        visible.clear(); for (Models.Movie item : movies) {
            // A movie passes only if it exactly matches every non-empty filter.
            if ((!year.isEmpty() && !year.equals(item.year)) || (!area.isEmpty() && !area.equals(item.area))) continue; visible.add(item); }
        if (order.equals("片名")) Collections.sort(visible, Comparator.comparing(value -> value.title));
        // Year sorting is descending by string comparison. The default order keeps the fetched
        // order.
        if (order.equals("年份")) Collections.sort(visible, (first, second) -> second.year.compareTo(first.year));
        adapter.notifyDataSetChanged(); grid.setVisibility(View.VISIBLE); empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        empty.setText("没有符合条件的影片\n可清除筛选、更换片名或切换来源");
        // Records the page actually on screen, so a failed later fetch can restore it.
        shownPage = page; counter.setText(page + " / " + pages + " 页" + (year.isEmpty() && area.isEmpty() ? "" : "   本页筛选 " + visible.size() + " 部")); previous.setEnabled(page > 1); next.setEnabled(page < pages);
        // Focus is taken only if the grid had it, this is the first non-empty render, or
        // focusNewResults is set.
        if (!visible.isEmpty()) { int restored = 0; for (int i = 0; i < visible.size(); i++) if (visible.get(i).key().equals(anchor)) { restored = i; break; } grid.setSelection(restored); if (hadFocus || initial || focusNewResults) { grid.requestFocus(); focusNewResults = false; } renderedOnce = true; } }

    /**
     * Raising generation first makes any callback already queued discard itself.
     */
    @Override public void onDestroy() { generation++; if (activeRequest != null) activeRequest.cancel(true); super.onDestroy(); }

    void filter() {
        // Choices come only from the movies on the current page, with years listed newest first.
        TreeSet<String> years = new TreeSet<>(Collections.reverseOrder()), areas = new TreeSet<>();
        for (Models.Movie movie : movies) { if (!movie.year.isEmpty()) years.add(movie.year); if (!movie.area.isEmpty()) areas.add(movie.area); }
        LinearLayout body = column(); ScrollView scroll = new ScrollView(this); scroll.addView(body);
        // Held in an array so the lambda can call itself. Each choice applies the filter,
        // re-renders the grid and rebuilds the panel so the active marks follow. Focus is captured
        // before the rebuild and restored after it.
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> { FocusMemory restore = FocusMemory.capture(body); body.removeAllViews();
            body.addView(text("这些条件只筛选当前页，不代表来源全库。", 15, MUTED));
            filterRow(body, "年份", years, year, value -> { year = value; render(); rebuild[0].run(); });
            filterRow(body, "地区", areas, area, value -> { area = value; render(); rebuild[0].run(); });
            filterRow(body, "排序", Arrays.asList("默认", "片名", "年份"), order, value -> { order = value.isEmpty() ? "默认" : value; render(); rebuild[0].run(); });
            body.addView(button("清除本页筛选", v -> { year = ""; area = ""; order = "默认"; render(); rebuild[0].run(); }));
            if (restore != null) body.post(() -> restore.restore(body)); };
        // The panel width is capped at 560 dp or the screen width, whichever is smaller.
        rebuild[0].run(); Dialog popover = sidePanel("筛选当前页", scroll); popover.show(); if (popover.getWindow() != null) popover.getWindow().setLayout(Math.min(dp(560), getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    void filterRow(LinearLayout parent, String name, Collection<String> values, String active, Consumer<String> selected) {
        // The all option passes an empty string, which each caller treats as no filter. For order,
        // that empty value maps back to the default.
        parent.addView(heading(name)); LinearLayout group = column(); Button all = tab("全部", v -> selected.accept("")); FocusMemory.identify(all, "filter:" + name + ":all"); all.setActivated(active.isEmpty()); group.addView(all);
        for (String value : values) { Button option = tab(value, v -> selected.accept(value)); FocusMemory.identify(option, "filter:" + name + ":" + value); option.setActivated(value.equals(active)); group.addView(option); } parent.addView(group);
    }

    abstract void load();
}
