/*
 * Shows the locally saved favorites or watch history as a focusable list, and lets the user open,
 * resume, remove or clear entries. The mode from the intent picks both the stored list and all
 * labels. render rebuilds the rows from storage on create, on each resume and after each removal
 * or clear, and keeps the same movie selected by its key where it still exists. A short press
 * resumes unfinished history or opens the detail page. A long press offers that action or removal.
 */
package org.velderen.yingku.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryActivity extends TvActivity {
    /**
     * Either favorites or history after onCreate; also the preference key removed by the clear
     * button.
     */
    String mode;
    /**
     * Snapshot of the stored rows behind the adapter and click handlers; list positions index into
     * it, and it is only refilled inside render.
     */
    final List<JSONObject> rows = new ArrayList<>();
    ListView list;
    TextView empty;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra("mode");
        // A missing or unknown value falls back to history.
        if (!"favorites".equals(mode)) mode = "history";
        // Writes the normalized value back so later reads of the extra see the same mode.
        getIntent().putExtra("mode", mode);
        screen(mode.equals("favorites") ? "我的收藏" : "观看记录");
        header.addView(tab("清空列表", view -> confirm("清空" + (mode.equals("favorites") ? "收藏" : "观看记录"),
                "仅清除这台电视的当前列表，确认后无法撤销。", () -> { App.preferences.edit().remove(mode).apply(); render(); })));
        content.addView(status);
        FrameLayout stage = new FrameLayout(this);
        list = new ListView(this);
        list.setDividerHeight(dp(10));
        list.setPadding(dp(3), dp(8), dp(3), dp(8));
        list.setClipToPadding(false);
        list.setSelector(R.drawable.card_focus);
        list.setDrawSelectorOnTop(true);
        stage.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        empty = text("", 22, MUTED);
        empty.setGravity(Gravity.CENTER);
        stage.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        list.setOnItemClickListener((parent, row, position, id) -> {
            JSONObject raw = rows.get(position);
            // Unfinished history resumes playback; finished history and favorites open the detail
            // page, and history also passes the saved line and episode numbers.
            if (mode.equals("history") && !raw.optBoolean("ended")) startActivity(App.resumeIntent(this, Models.Movie.from(raw)));
            else {
                Intent intent = App.movieIntent(this, DetailActivity.class, Models.Movie.from(raw));
                if (mode.equals("history")) intent.putExtra("line", raw.optInt("line")).putExtra("episode", raw.optInt("episode"));
                startActivity(intent);
            }
        });
        list.setOnItemLongClickListener((parent, row, position, id) -> {
            Models.Movie movie = Models.Movie.from(rows.get(position));
            new AlertDialog.Builder(this).setTitle(movie.title).setItems(new String[]{
                    mode.equals("history") ? "继续观看" : "查看影片", mode.equals("history") ? "移除这条记录" : "取消收藏"}, (dialog, selected) -> {
                if (selected == 0) {
                    // Checks ended on the row when the option is chosen, the same rule as the
                    // short press.
                    if (mode.equals("history") && !rows.get(position).optBoolean("ended"))
                        startActivity(App.resumeIntent(this, movie));
                    else openMovie(movie);
                } else confirm("移除影片", movie.title + "将从当前列表移除。", () -> { App.removeSaved(mode, movie); render(); });
            }).setNegativeButton("取消", null).show();
            return true;
        });
        render();
        list.requestFocus();
    }

    @Override public void onResume() {
        super.onResume();
        // render uses list, so it runs only once onCreate has built it.
        if (list != null) render();
    }

    void render() {
        // Read before rows is cleared, while the position still indexes the old rows.
        int selection = list.getSelectedItemPosition();
        String selectedKey = selection >= 0 && selection < rows.size() ? Models.Movie.from(rows.get(selection)).key() : "";
        rows.clear();
        JSONArray saved = App.saved(mode);
        for (int i = 0; i < saved.length(); i++) {
            JSONObject row = saved.optJSONObject(i);
            // Entries in the stored array that are not JSON objects are skipped.
            if (row != null) rows.add(row);
        }
        status.setText(rows.isEmpty() ? "记录只保存在这台电视" : "共 " + rows.size() + " 部影片，确认打开或续播，长按确认键管理");
        empty.setText(mode.equals("favorites") ? "还没有收藏\n在影片详情中选择收藏，方便下次找到" : "还没有观看记录\n播放过的影片会显示在这里");
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter each time resets the list's selection, so the selection is set again
        // below.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject raw = rows.get(position);
                Models.Movie movie = Models.Movie.from(raw);
                LinearLayout row = row();
                row.setPadding(dp(16), dp(12), dp(20), dp(12));
                row.setBackground(shape(PANEL, Color.TRANSPARENT, 12));
                // The key tag lets FocusMemory find this movie's row in a rebuilt list.
                FocusMemory.identify(row, "movie:" + movie.key());
                ImageView poster = new ImageView(LibraryActivity.this);
                posterStyle(poster);
                row.addView(poster, new LinearLayout.LayoutParams(dp(64), dp(90)));
                App.poster(poster, movie);
                LinearLayout copy = new LinearLayout(LibraryActivity.this);
                copy.setOrientation(LinearLayout.VERTICAL);
                copy.setPadding(dp(20), 0, 0, 0);
                TextView title = text(movie.title, 22, INK);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                copy.addView(title);
                copy.addView(text(DetailActivity.join(movie.year, movie.sourceName), 15, MUTED));
                // History rows add a progress line: finished rows say so, and others join the
                // episode name with the saved position formatted by PlayerActivity.time.
                if (mode.equals("history"))
                    copy.addView(text(raw.optBoolean("ended") ? "本集已看完" :
                            DetailActivity.join(raw.optString("episodeName"),
                                    "看到 " + PlayerActivity.time(raw.optInt("position"))), 15, ACCENT));
                row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(text(mode.equals("history") ? "继续观看" : "查看影片", 16, MUTED));
                return row;
            }
        });
        // Matching by key follows the movie if rows moved. Example: the movie at index 3 is at
        // index 2 after row 1 is removed, so selection becomes 2. If the movie is gone, the old
        // index 3 is kept while still in range.
        if (!selectedKey.isEmpty())
            for (int i = 0; i < rows.size(); i++)
                if (Models.Movie.from(rows.get(i)).key().equals(selectedKey)) {
                    selection = i;
                    break;
                }
        // With no earlier selection, selection is -1 and the list keeps its default selection.
        if (selection >= 0 && selection < rows.size()) list.setSelection(selection);
    }
}
