/*
 * Search screen built on CatalogActivity: a query field whose system keyboard is suppressed, an
 * on-screen key panel, rows of saved searches and title suggestions, and voice input. The live
 * text in query is separate from search, the last submitted trimmed term. search() records the
 * term, hides the history and suggestion rows, resets paging and filters, and calls load(). load()
 * snapshots term, source and page into a progressive catalog request whose partial results are
 * delivered as they arrive. The query, source, submitted term and page survive recreation through
 * the saved state.
 */
package org.velderen.yingku.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

public final class SearchActivity extends CatalogActivity {
    EditText query;
    LinearLayout history;
    LinearLayout suggestions;
    HorizontalScrollView historyBand;
    /**
     * Last submitted, trimmed term; empty until a search has been run.
     */
    String search = "";
    /**
     * Key of the chosen searchable source; empty means all searchable sources.
     */
    String source = "";
    Button sourceButton;
    Dialog keyboardPanel;
    GridView keyboardGrid;
    TextView typedQuery;
    /**
     * Set true whenever the text changes or the key panel opens, and false once a search is
     * submitted.
     */
    boolean editing = true;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        screen("搜索影片");
        sourceButton = tab("全部搜索来源", view -> sources());
        header.addView(sourceButton);
        LinearLayout row = row();
        query = new EditText(this);
        query.setSingleLine(true);
        // Focus alone does not raise the system keyboard; a click opens the key panel instead.
        // "中文输入" turns this back on, and search() turns it off again.
        query.setShowSoftInputOnFocus(false);
        query.setOnClickListener(view -> keyboard());
        query.setTextSize(18);
        query.setTextColor(INK);
        query.setHintTextColor(MUTED);
        query.setHint("输入片名或关键词");
        query.setContentDescription("搜索关键词");
        query.setPadding(dp(16), 0, dp(16), 0);
        query.setBackground(surface(false, false));
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        row.addView(query, new LinearLayout.LayoutParams(0, dp(48), 1));
        row.addView(primary("搜索", view -> search()));
        row.addView(button("键盘", view -> keyboard()));
        Button voiceButton = button("语音", view -> voice());
        // The voice button is disabled when no installed activity handles the recognition intent.
        voiceButton.setEnabled(voiceIntent().resolveActivity(getPackageManager()) != null);
        row.addView(voiceButton);
        content.addView(row);
        query.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        historyBand = new HorizontalScrollView(this);
        history = row();
        historyBand.addView(history);
        content.addView(historyBand);
        history();
        suggestions = row();
        content.addView(suggestions);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Each change shows the history row again, refreshes suggestions and mirrors the text
            // into the open panel's preview.
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                editing = true;
                if (historyBand != null) historyBand.setVisibility(View.VISIBLE);
                suggestions();
                if (typedQuery != null) {
                    typedQuery.setText(value.length() == 0 ? "输入片名或关键词" : value);
                }
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        resultGrid();
        empty.setText("输入片名开始搜索\n也可以选择上方最近搜索词");
        query.requestFocus();
        // Only on a fresh start, and posted so it runs after onCreate finishes; the panel opens
        // only if the field is still empty and the activity is not finishing.
        if (state == null) handler.post(() -> {
            if (query.length() == 0 && !isFinishing()) keyboard();
        });
        if (state != null) {
            // Setting the text here fires the watcher, so the history row is shown and editing is
            // set true before any reload.
            query.setText(state.getString("query", ""));
            source = state.getString("source", "");
            search = state.getString("search", "");
            page = state.getInt("page", 1);
            // Results are reloaded only when a term had been submitted before recreation.
            if (!search.isEmpty()) load();
        }
    }

    /**
     * Rebuilds the row from scratch: the clear chip first, then either a placeholder or one chip
     * per saved term.
     */
    void history() {
        history.removeAllViews();
        history.addView(tab("清除记录", view -> confirm("清除搜索记录", "仅清除这台电视保存的搜索词。", () -> {
            // Only the saved search terms are removed; the row is then rebuilt to show the empty
            // placeholder.
            App.preferences.edit().remove("searches").apply();
            history();
        })));
        JSONArray saved = App.saved("searches");
        if (saved.length() == 0) {
            TextView label = text("最近搜索会保存在这台电视", 14, MUTED);
            history.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
            return;
        }
        history.addView(text("最近搜索  ", 14, MUTED));
        for (int index = 0; index < saved.length(); index++) {
            String value = saved.optString(index);
            // Each chip sets the field, which fires the watcher, and then submits that term.
            history.addView(tab(value, view -> {
                query.setText(value);
                search();
            }));
        }
    }

    void suggestions() {
        // Returns until the suggestion row exists.
        if (suggestions == null) return;
        suggestions.removeAllViews();
        List<String> matches = App.titleSuggestions(query.getText().toString());
        // The row is hidden whenever there are no matches for the current text.
        suggestions.setVisibility(matches.isEmpty() ? View.GONE : View.VISIBLE);
        for (String value : matches) {
            Button button = tab(value, view -> {
                query.setText(value);
                search();
            });
            button.setMaxWidth(dp(180));
            button.setMaxLines(1);
            button.setEllipsize(TextUtils.TruncateAt.END);
            suggestions.addView(button);
        }
    }

    void keyboard() {
        // Opening is ignored while a panel is already showing, so only one exists at a time.
        if (keyboardPanel != null && keyboardPanel.isShowing()) return;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(query.getWindowToken(), 0);
        editing = true;
        historyBand.setVisibility(View.VISIBLE);
        suggestions();
        LinearLayout panel = column();
        typedQuery = text(query.length() == 0 ? "输入片名或关键词" : query.getText().toString(), 24, INK);
        typedQuery.setMaxLines(2);
        typedQuery.setPadding(dp(12), dp(12), dp(12), dp(12));
        typedQuery.setBackground(shape(BG, LINE, 10));
        panel.addView(typedQuery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(74)));
        TextView rule = text("字母可联想本机已有片名，中文片名可用中文输入。", 14, MUTED);
        rule.setPadding(0, dp(10), 0, dp(8));
        panel.addView(rule);
        LinearLayout actions = row();
        actions.addView(button("删除", view -> {
            String value = query.getText().toString();
            if (!value.isEmpty()) {
                // offsetByCodePoints removes the last whole code point, so a character stored as a
                // surrogate pair is deleted in one press; "ab" becomes "a".
                query.setText(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            }
        }));
        actions.addView(button("清空", view -> query.setText("")));
        actions.addView(button("中文输入", view -> {
            // Closes the panel and allows the system keyboard so characters the key grid lacks can
            // be typed.
            keyboardPanel.dismiss();
            query.setShowSoftInputOnFocus(true);
            query.requestFocus();
            InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            ime.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
        }));
        actions.addView(primary("搜索", view -> search()));
        panel.addView(actions);

        // Keys are 26 letters, 10 digits, then up to 48 distinct characters above code 127 taken
        // from saved titles in first-seen order: at most 84 keys, which is 11 rows of 8.
        ArrayList<String> keys = new ArrayList<>();
        for (char value = 'A'; value <= 'Z'; value++) keys.add(String.valueOf(value));
        for (char value = '0'; value <= '9'; value++) keys.add(String.valueOf(value));
        LinkedHashSet<String> chinese = new LinkedHashSet<>();
        JSONArray titles = App.saved("titleIndex");
        // The outer check stops scanning titles once 48 characters are collected; the inner check
        // stops adding within the title that reaches the limit.
        for (int index = 0; index < titles.length() && chinese.size() < 48; index++) {
            for (char value : titles.optString(index).toCharArray()) {
                if (value > 127 && chinese.size() < 48) chinese.add(String.valueOf(value));
            }
        }
        keys.addAll(chinese);
        keyboardGrid = new GridView(this);
        keyboardGrid.setFocusableInTouchMode(true);
        keyboardGrid.setNumColumns(8);
        keyboardGrid.setSelector(R.drawable.card_focus);
        panel.addView(keyboardGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        keyboardGrid.setAdapter(new BaseAdapter() {
            public int getCount() { return keys.size(); }
            public Object getItem(int position) { return keys.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View reused, ViewGroup parent) {
                TextView key = text(keys.get(position), 20, INK);
                key.setGravity(android.view.Gravity.CENTER);
                key.setMinHeight(dp(48));
                return key;
            }
        });
        // Appending fires the watcher, which updates the preview and the suggestions.
        keyboardGrid.setOnItemClickListener((parent, item, position, identifier) -> query.append(keys.get(position)));
        keyboardPanel = sidePanel("搜索片名", panel);
        // Clearing these references stops the watcher from writing to a closed panel's preview.
        keyboardPanel.setOnDismissListener(dialog -> {
            typedQuery = null;
            keyboardGrid = null;
        });
        keyboardPanel.show();
        // The window may be null; when present the system keyboard stays hidden and the panel
        // takes full height with a width of 560dp or the screen width, whichever is smaller.
        if (keyboardPanel.getWindow() != null) {
            keyboardPanel.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            int width = Math.min(dp(560), getResources().getDisplayMetrics().widthPixels);
            keyboardPanel.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Focus starts on the first key so remote direction keys work at once.
        keyboardGrid.setSelection(0);
        keyboardGrid.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Back closes the key panel first and leaves the screen only on the next press.
        if (keyboardPanel != null && keyboardPanel.isShowing()) {
            keyboardPanel.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The panel is dismissed so it is not left attached to a destroyed activity.
        if (keyboardPanel != null) keyboardPanel.dismiss();
        super.onDestroy();
    }

    void sources() {
        ArrayList<Models.Source> searchable = new ArrayList<>();
        // Only sources marked searchable are offered; choice 0 means all, so list index n maps to
        // searchable.get(n - 1).
        for (Models.Source candidate : App.catalog.sources) if (candidate.canSearch) searchable.add(candidate);
        String[] names = new String[searchable.size() + 1];
        names[0] = "全部已启用搜索来源";
        for (int index = 1; index < names.length; index++) names[index] = searchable.get(index - 1).name;
        new AlertDialog.Builder(this)
                .setTitle("搜索范围（仅列可搜索来源）")
                .setItems(names, (dialog, choice) -> {
                    source = choice == 0 ? "" : searchable.get(choice - 1).key;
                    sourceButton.setText(names[choice]);
                    // A new source reruns the current search from page 1; before any search it
                    // only changes the button label.
                    if (!search.isEmpty()) {
                        page = 1;
                        load();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    void search() {
        search = query.getText().toString().trim();
        // A blank or all-space entry reports an error and leaves history and results as they are.
        if (search.isEmpty()) {
            status.setText("请输入关键词");
            query.requestFocus();
            return;
        }
        if (keyboardPanel != null) keyboardPanel.dismiss();
        // Closing the key panel and blocking the system keyboard happen before results load, so
        // focus moving onto results raises neither.
        query.setShowSoftInputOnFocus(false);
        App.rememberSearch(search);
        history();
        editing = false;
        historyBand.setVisibility(View.GONE);
        suggestions.setVisibility(View.GONE);
        focusNewResults = true;
        page = 1;
        // Year and area filters are cleared so a new term is not narrowed by earlier filters.
        year = "";
        area = "";
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(query.getWindowToken(), 0);
        load();
    }

    @Override
    void load() {
        // Values are copied before the request so later edits to search, source or page do not
        // change a request already running.
        String term = search;
        String chosen = source;
        int targetPage = page;
        // Every partial delivery carries generation + 1 along with a count of responding sources
        // and movies found.
        int version = generation + 1;
        request(() -> App.catalog.searchProgressive(term, chosen, targetPage,
                (partial, done, total) -> deliver(version, partial, "已响应 " + done + " / "
                        + total + " 个来源，找到 " + partial.movies.size() + " 部")));
    }

    Intent voiceIntent() {
        // Free-form recognition in Simplified Chinese.
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "说出想看的片名");
    }

    void voice() {
        try {
            // Request code 71 is the one onActivityResult checks.
            startActivityForResult(voiceIntent(), 71);
        } catch (ActivityNotFoundException exception) {
            message("电视没有提供语音输入服务，请使用搜索框。");
        }
    }

    @Override @SuppressWarnings("deprecation")
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Other request codes, cancelled recognition and a missing intent are ignored.
        if (request != 71 || result != RESULT_OK || intent == null) return;
        ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches != null && !matches.isEmpty()) {
            // Only the first, most likely result is used, and it is searched at once.
            query.setText(matches.get(0));
            search();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The typed text and the submitted term are saved separately so both the field and the
        // results are restored.
        state.putString("query", query.getText().toString());
        state.putString("source", source);
        state.putString("search", search);
        state.putInt("page", page);
    }
}
