/*
 * Builds a settings screen with three tabbed sections whose rows are rebuilt from shared
 * preferences on every render call. Each row is a button made by setting(); its action changes a
 * preference, usually through a dialog, and then calls render again so the shown value follows the
 * stored one. Source checks run the catalog's capability probe for every source on a three-thread
 * pool and post each result back to the UI thread. Each result is persisted as JSON under
 * "sourceHealth". A generation counter ties results to the run that started them, so stopping,
 * timing out or destroying the activity makes late callbacks discard themselves.
 */
package org.velderen.yingku.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsActivity extends TvActivity {
    /**
     * Holds the selected tab label; render compares it with each tab button's text, so it must
     * equal one of the names given to the tabs in onCreate.
     */
    String section = "\u89c2\u770b";
    LinearLayout sections;
    LinearLayout body;
    TextView diagnostics;
    boolean checking = false;
    /**
     * Replaced with a fresh pool after every shutdownNow, because a shut-down executor rejects new
     * tasks.
     */
    ExecutorService healthWorkers = Executors.newFixedThreadPool(3);
    /**
     * Raised on every start, stop, timeout and destroy; each queued result compares its captured
     * value against this and drops itself once they differ.
     */
    int checkGeneration;
    /**
     * Non-null only while the results panel is open; completed checks refresh it through
     * notifyDataSetChanged, and dismissing the panel clears it.
     */
    BaseAdapter healthAdapter;
    /**
     * Check results keyed by source key; its size is the count reported by summary().
     */
    final Map<String, String> health = new LinkedHashMap<>();
    /**
     * Time in epoch milliseconds of each result, filled in step with health so a key present in
     * health is also present here.
     */
    final Map<String, Long> checkedAt = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        screen("\u8bbe\u7f6e");
        sections = row();
        String[] names = {"\u89c2\u770b", "\u7247\u6e90", "\u5e94\u7528"};
        for (final String item : names) {
            // The loop variable is final, so each tab's lambda keeps its own label.
            Button button = tab(item, v -> { section = item; render(); });
            FocusMemory.identify(button, "settings-section:" + item);
            sections.addView(button);
        }
        content.addView(sections);
        // Created once but attached to body only while the second section is shown;
        // body.removeAllViews() detaches it, so render can add it again without a second-parent
        // error.
        diagnostics = text("", 15, MUTED);
        body = column();
        scroll(content, body);
        try {
            // Stored results are kept only when the recorded url equals the source's current url,
            // so a source whose address changed starts without a result; malformed JSON leaves
            // both maps empty.
            JSONObject stored = new JSONObject(App.preferences.getString("sourceHealth", "{}"));
            for (Models.Source source : App.catalog.sources) {
                JSONObject entry = stored.optJSONObject(source.key);
                if (entry != null && source.url.equals(entry.optString("url"))) {
                    health.put(source.key, entry.optString("result"));
                    checkedAt.put(source.key, entry.optLong("checked"));
                }
            }
        } catch (Exception ignored) {}
        render();
    }

    void render() {
        // Focus is captured before the rows are removed so the matching new row can be refocused
        // after the rebuild.
        FocusMemory memory = FocusMemory.capture(body);
        body.removeAllViews();
        // Activates only the tab whose text equals section, marking the current tab.
        for (int index = 0; index < sections.getChildCount(); index++)
            sections.getChildAt(index).setActivated(((Button) sections.getChildAt(index)).getText().toString().equals(section));
        if (section.equals("\u89c2\u770b")) {
            body.addView(heading("\u64ad\u653e\u4e60\u60ef"));
            // Toggles by writing the negation of the current value, then re-renders so the label
            // shows the new state.
            setting("\u81ea\u52a8\u64ad\u653e\u4e0b\u4e00\u96c6", App.preferences.getBoolean("autoplay", false) ? "\u5df2\u5f00\u542f" : "\u5df2\u5173\u95ed", () -> { App.preferences.edit().putBoolean("autoplay", !App.preferences.getBoolean("autoplay", false)).apply(); render(); });
            // The fallback 10 here must match the default pickNumber uses when it picks the
            // highlighted item, or the dialog would preselect a different value.
            setting("\u5feb\u8fdb / \u540e\u9000\u6b65\u957f", App.preferences.getInt("seekSeconds", 10) + " \u79d2", () -> pickNumber("\u5feb\u8fdb / \u540e\u9000\u6b65\u957f", "seekSeconds", new int[]{5,10,15,30}, "\u79d2"));
            setting("\u8df3\u8fc7\u7247\u5934", App.preferences.getInt("introSeconds", 0) + " \u79d2", () -> pickNumber("\u4ece\u5934\u64ad\u653e\u65f6\u8df3\u8fc7\u7247\u5934", "introSeconds", new int[]{0,15,30,60,90,120}, "\u79d2"));
            setting("\u8df3\u8fc7\u7247\u5c3e", App.preferences.getInt("outroSeconds", 0) + " \u79d2", () -> pickNumber("\u8fde\u64ad\u65f6\u63d0\u524d\u8fdb\u5165\u4e0b\u4e00\u96c6", "outroSeconds", new int[]{0,15,30,60,90,120}, "\u79d2"));
            setting("\u9ed8\u8ba4\u64ad\u653e\u901f\u5ea6", App.preferences.getFloat("speed", 1F) + "\u00d7", () -> {
                new AlertDialog.Builder(this).setTitle("\u9ed8\u8ba4\u500d\u901f")
                    .setItems(new String[]{"0.75\u00d7","1\u00d7","1.25\u00d7","1.5\u00d7","2\u00d7"}, (d,w) -> {
                        // The chosen index w selects from a float array in the same order as the
                        // labels, so picking the third label stores 1.25; both arrays must stay
                        // the same length and order.
                        App.preferences.edit().putFloat("speed", new float[]{.75f,1f,1.25f,1.5f,2f}[w]).apply();
                        render();
                    }).setNegativeButton("\u53d6\u6d88", null).show();
            });
            setting("\u51cf\u5c11\u754c\u9762\u52a8\u753b", App.preferences.getBoolean("reduceMotion", false) ? "\u5df2\u5f00\u542f" : "\u5df2\u5173\u95ed", () -> { App.preferences.edit().putBoolean("reduceMotion", !App.preferences.getBoolean("reduceMotion", false)).apply(); render(); });
        } else if (section.equals("\u7247\u6e90")) {
            body.addView(heading("\u5f71\u7247\u4e0e\u641c\u7d22"));
            // The callback stores the key chosen in the source picker and re-renders so
            // sourceName() shows the new name.
            setting("\u9996\u9875\u9ed8\u8ba4\u6765\u6e90", sourceName(), () -> chooseSource(App.defaultSource(), key -> { App.preferences.edit().putString("source", key).apply(); render(); }));
            setting("\u641c\u7d22\u6765\u6e90", enabledCount() + " \u4e2a\u5df2\u542f\u7528", this::searchSources);
            setting("\u6765\u6e90\u68c0\u6d4b\u7ed3\u679c", "\u67e5\u770b\u6700\u8fd1\u68c0\u6d4b\u7ed3\u679c", this::sourceResults);
            // The subtitle reflects the checking flag at render time; checkSources acts as both
            // start and stop.
            setting("\u68c0\u6d4b / \u505c\u6b62\u6765\u6e90\u63a5\u53e3", checking ? "\u6b63\u5728\u68c0\u6d4b\u2026" : "\u68c0\u67e5\u662f\u5426\u53ef\u4ee5\u6d4f\u89c8\u548c\u641c\u7d22", this::checkSources);
            // Summary text and padding are reset on each render before the shared view is added
            // back.
            diagnostics.setText(summary()); diagnostics.setPadding(dp(16),dp(12),dp(16),dp(12)); body.addView(diagnostics);
        } else {
            // Header text combines a fixed label with the installed versionName().
            body.addView(heading("LibreTV " + versionName()));
            setting("\u5e94\u7528\u66f4\u65b0", "\u68c0\u67e5\u65b0\u7248\u672c\uff0c\u4fdd\u7559\u6536\u85cf\u548c\u89c2\u770b\u8bb0\u5f55", () -> {
                startActivity(new Intent(this, UpdateActivity.class));
            });
            setting("\u91cd\u65b0\u52a0\u8f7d\u5c01\u9762", "\u91cd\u65b0\u5c1d\u8bd5\u672a\u663e\u793a\u7684\u5f71\u7247\u56fe\u7247", () -> { Artwork.retry(); message("\u5df2\u5141\u8bb8\u91cd\u8bd5\u5c01\u9762\uff0c\u8fd4\u56de\u5f71\u7247\u9875\u5237\u65b0\u5373\u53ef\u3002"); });
            setting("\u6e05\u7406\u5c01\u9762\u7f13\u5b58", "\u4fdd\u7559\u6536\u85cf\u548c\u89c2\u770b\u8bb0\u5f55", () -> confirm("\u6e05\u7406\u5c01\u9762\u7f13\u5b58", "\u4ec5\u6e05\u7406\u56fe\u7247\u7f13\u5b58\uff0c\u4fdd\u7559\u6536\u85cf\u3001\u89c2\u770b\u8bb0\u5f55\u548c\u539f\u6709\u6587\u4ef6\u3002", () -> { Artwork.clear(); render(); }));
            setting("\u5e2e\u52a9\u4e0e\u8bca\u65ad", "\u64ad\u653e\u95ee\u9898\u3001\u7f51\u7edc\u548c\u9ad8\u7ea7\u9009\u9879", this::help);
            body.addView(text("\u6536\u85cf\u3001\u89c2\u770b\u8bb0\u5f55\u548c\u89c2\u770b\u504f\u597d\u4fdd\u5b58\u5728\u672c\u673a\u3002", 15, MUTED));
        }
        gap(body, 16);
        // Restore is posted so it runs after the new rows have been attached and laid out.
        if (memory != null) body.post(() -> memory.restore(body));
    }

    void help() {
        new AlertDialog.Builder(this).setTitle("\u5e2e\u52a9\u4e0e\u8bca\u65ad")
            .setItems(new String[]{"\u6700\u8fd1\u64ad\u653e\u95ee\u9898","\u5c01\u9762\u52a0\u8f7d\u60c5\u51b5","\u7f51\u7edc\u89e3\u6790\u65b9\u5f0f","\u81ea\u5b9a\u4e49\u66f4\u65b0\u5730\u5740"}, (d,w) -> {
                // Item index 0 shows the last playback failure, 1 the artwork counters, 2 opens
                // the DNS choice, and any other opens the update address editor.
                if (w == 0) {
                    try {
                        JSONObject failure = new JSONObject(App.preferences.getString("lastPlaybackFailure", "{}"));
                        // Source and reason are shown only when the stored JSON has a "reason"
                        // field; malformed JSON reaches the catch and shows the same empty-record
                        // text.
                        message(failure.has("reason") ? failure.optString("source") + "\n" + failure.optString("reason") : "\u5c1a\u65e0\u64ad\u653e\u95ee\u9898\u8bb0\u5f55");
                    } catch (Exception error) { message("\u5c1a\u65e0\u64ad\u653e\u95ee\u9898\u8bb0\u5f55"); }
                } else if (w == 1) message("\u5df2\u52a0\u8f7d " + Artwork.loaded.get() + " \u5f20\u5c01\u9762\uff0c\u672a\u80fd\u52a0\u8f7d " + Artwork.missed.get() + " \u5f20\u3002\n" + (Artwork.lastError.isEmpty() ? "" : Artwork.lastError));
                else if (w == 2) dns();
                else updateEndpoint();
            }).setNegativeButton("\u5173\u95ed", null).show();
    }

    void setting(String title, String value, Runnable action) {
        // The plain label passed here is replaced below by a styled span of the same text.
        Button button = button(title + "\n" + value, v -> action.run());
        SpannableString content = new SpannableString(title + "\n" + value);
        // The title is bold over [0, title.length()); the value starts at title.length()+1, which
        // skips the newline.
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        content.setSpan(new ForegroundColorSpan(MUTED), title.length() + 1, content.length(), 0);
        // 0.8235294 is 14/17, so with the 17sp size set below the value text renders at about
        // 14sp.
        content.setSpan(new RelativeSizeSpan(0.8235294f), title.length() + 1, content.length(), 0);
        button.setText(content); FocusMemory.identify(button, "setting:" + title); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setTextSize(17); button.setSingleLine(false); button.setLineSpacing(dp(5), 1); button.setPadding(dp(18),dp(12),dp(18),dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0,0,0,dp(8)); button.setMinHeight(dp(72)); body.addView(button, params);
    }

    /**
     * Counts only sources that can search and are searched by default.
     */
    int enabledCount() { int count=0; for (Models.Source source : App.catalog.sources) if(source.canSearch && source.searchDefault) count++; return count; }
    /**
     * Any exception from the lookup falls back to a fixed automatic-choice label.
     */
    String sourceName() { try { return App.catalog.source(App.defaultSource()).name; } catch(Exception ignored) { return "\u81ea\u52a8\u9009\u62e9"; } }

    void pickNumber(String title, String key, int[] values, String suffix) {
        String[] items = new String[values.length]; int selected=0;
        // A zero value gets the "off" label; the highlighted item is the one equal to the stored
        // value, with default 10 for seekSeconds and 0 otherwise. A stored 45 for introSeconds
        // matches nothing, so the first item is highlighted.
        for (int i=0;i<values.length;i++) { items[i]=values[i]==0?"\u5173\u95ed":values[i]+" "+suffix; if(values[i]==App.preferences.getInt(key, key.equals("seekSeconds")?10:0)) selected=i; }
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(items, selected, (dialog,which) -> { App.preferences.edit().putInt(key, values[which]).apply(); dialog.dismiss(); render(); }).setNegativeButton("\u53d6\u6d88", null).show();
    }
    void searchSources() {
        // Only searchable sources are listed, and labels, checked and sources share indexes.
        List<Models.Source> sources = new ArrayList<>(); for (Models.Source source : App.catalog.sources) if(source.canSearch) sources.add(source);
        String[] labels=new String[sources.size()]; boolean[] checked=new boolean[sources.size()];
        for(int i=0;i<sources.size();i++){labels[i]=sources.get(i).name; checked[i]=sources.get(i).searchDefault;}
        // The listener updates checked in place; Save keeps only between one and
        // Catalog.MAX_SEARCH_SOURCES keys, shows a message and returns without saving otherwise,
        // then applies the new set and re-renders.
        new AlertDialog.Builder(this).setTitle("\u53c2\u4e0e\u805a\u5408\u641c\u7d22\uff08\u6700\u591a 24 \u4e2a\uff09").setMultiChoiceItems(labels,checked,(d,i,value)->checked[i]=value)
            .setNegativeButton("\u53d6\u6d88",null).setPositiveButton("\u4fdd\u5b58",(d,w)->{ JSONArray array=new JSONArray(); for(int i=0;i<checked.length;i++) if(checked[i]) array.put(sources.get(i).key); if(array.length()>Catalog.MAX_SEARCH_SOURCES){message("\u6700\u591a\u9009\u62e9 24 \u4e2a\u641c\u7d22\u6765\u6e90\u3002");return;} if(array.length()==0){message("\u81f3\u5c11\u4fdd\u7559\u4e00\u4e2a\u641c\u7d22\u6765\u6e90\u3002");return;} App.preferences.edit().putString("searchSources",array.toString()).apply(); App.applySearchSources(); render();}).show();
    }

    void updateEndpoint() {
        // The field starts with the stored address; an empty stored value leaves only the hint.
        EditText input=new EditText(this); input.setSingleLine(true); input.setTextColor(INK); input.setHintTextColor(MUTED); input.setBackground(surface(false,false)); input.setPadding(dp(16),dp(12),dp(16),dp(12)); input.setText(App.preferences.getString("updateEndpoint", "")); input.setHint("\u5b8c\u6574\u66f4\u65b0\u5730\u5740\uff0c\u4ee5 /latest.json \u7ed3\u5c3e\uff1b\u7559\u7a7a\u81ea\u52a8\u9009\u62e9");
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("\u81ea\u5b9a\u4e49\u66f4\u65b0\u5730\u5740").setView(input).setNegativeButton("\u53d6\u6d88",null).setPositiveButton("\u4fdd\u5b58",null).create();
        // The positive button's click handler is replaced after show so that invalid input sets an
        // error and the dialog stays open. An empty value is saved as is; otherwise the address
        // needs a host, an http or https scheme and a path ending in /latest.json, with no user
        // info, query or fragment.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ String value=input.getText().toString().trim(); try{ if(!value.isEmpty()){ URI u=new URI(value); if(u.getHost()==null || (!"https".equals(u.getScheme()) && !"http".equals(u.getScheme())) || !u.getPath().endsWith("/latest.json") || u.getUserInfo()!=null || u.getRawQuery()!=null || u.getFragment()!=null) throw new Exception(); } App.preferences.edit().putString("updateEndpoint",value).apply(); dialog.dismiss(); render(); }catch(Exception error){ input.setError("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u66f4\u65b0\u5730\u5740"); } })); dialog.show();
    }

    /**
     * Any stored value other than "system" or "encrypted", including the "auto" default, shows the
     * automatic label.
     */
    String dnsName() { String value=App.preferences.getString("dns","auto"); return value.equals("system")?"\u4ec5\u7cfb\u7edf\u89e3\u6790":value.equals("encrypted")?"\u52a0\u5bc6\u516c\u7f51\u89e3\u6790":"\u81ea\u52a8\uff08\u7cfb\u7edf\u4f18\u5148\uff09"; }
    /**
     * Item index maps onto the auto, system, encrypted array; after saving, PublicDns is cleared
     * and artwork is allowed to retry so the new resolver is used.
     */
    void dns() { new AlertDialog.Builder(this).setTitle("\u7f51\u7edc\u89e3\u6790\u65b9\u5f0f").setItems(new String[]{"\u81ea\u52a8\uff1a\u7cfb\u7edf\u4f18\u5148\uff0c\u5f02\u5e38\u65f6\u4f7f\u7528\u52a0\u5bc6\u89e3\u6790","\u4ec5\u4f7f\u7528\u7535\u89c6\u7cfb\u7edf DNS","\u4f7f\u7528 Cloudflare \u52a0\u5bc6\u516c\u7f51 DNS"},(d,w)->{App.preferences.edit().putString("dns",new String[]{"auto","system","encrypted"}[w]).apply(); PublicDns.clear(); Artwork.retry(); render();}).setNegativeButton("\u53d6\u6d88",null).show(); }

    /**
     * Sources without a check result fall back to their capabilityText().
     */
    String report() { StringBuilder builder = new StringBuilder(); for(Models.Source source:App.catalog.sources){builder.append(source.name).append("\uff1a").append(health.containsKey(source.key)?health.get(source.key):source.capabilityText()).append('\n');} return builder.toString()+"\u76ee\u5f55\u548c\u641c\u7d22\u5206\u522b\u68c0\u67e5\uff1b\u5b9e\u9645\u89c6\u9891\u89e3\u7801\u9700\u64ad\u653e\u9a8c\u8bc1\u3002"; }
    String summary() { return "\u5df2\u6709 " + health.size() + " \u9879\u63a5\u53e3\u7ed3\u679c\uff1b\u7ed3\u679c\u4e0d\u4ee3\u8868\u89c6\u9891\u53ef\u64ad\u653e\u3002"; }
    /**
     * Saves only sources with a result, and stores each source's url so onCreate can discard
     * entries whose address later changed; any JSON error skips the save.
     */
    void saveHealth(){JSONObject saved=new JSONObject();try{for(Models.Source source:App.catalog.sources)if(health.containsKey(source.key))saved.put(source.key,new JSONObject().put("url",source.url).put("result",health.get(source.key)).put("checked",checkedAt.get(source.key)));App.preferences.edit().putString("sourceHealth",saved.toString()).apply();}catch(Exception ignored){}}
    void sourceResults() {
        ListView results=new ListView(this); results.setSelector(R.drawable.card_focus);
        // getView reads the live maps each time, so notifyDataSetChanged shows new results; each
        // row is a new TextView and the check time is formatted as month-day hour:minute.
        results.setAdapter(healthAdapter=new BaseAdapter(){public int getCount(){return App.catalog.sources.size();}public Object getItem(int index){return App.catalog.sources.get(index);}public long getItemId(int index){return index;}public View getView(int index,View reused,ViewGroup parent){Models.Source source=App.catalog.sources.get(index); TextView row=text(source.name+"\n"+(health.containsKey(source.key)?health.get(source.key):source.capabilityText())+(checkedAt.containsKey(source.key)?"\n\u68c0\u6d4b\u4e8e "+new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA).format(new Date(checkedAt.get(source.key))):""),16,INK); row.setPadding(dp(12),dp(12),dp(12),dp(12)); return row;}});
        // The panel is as tall as the window and as wide as 560dp or the screen width, whichever
        // is smaller.
        Dialog dialog=sidePanel("\u6765\u6e90\u80fd\u529b\u4e0e\u68c0\u6d4b",results); dialog.setOnDismissListener(d->healthAdapter=null); dialog.show(); if(dialog.getWindow()!=null) dialog.getWindow().setLayout(Math.min(dp(560),getResources().getDisplayMetrics().widthPixels),ViewGroup.LayoutParams.MATCH_PARENT); results.requestFocus();
    }
    void checkSources() {
        // Called while a run is active, this stops it: bumping the generation drops pending
        // results, shutdownNow interrupts running probes and a new pool is created.
        if(checking){checkGeneration++;healthWorkers.shutdownNow();healthWorkers=Executors.newFixedThreadPool(3);checking=false;diagnostics.setText(summary()+"\n\u68c0\u6d4b\u5df2\u505c\u6b62");return;}
        // The 45 second timeout stops the run only if this run is still the current one and still
        // checking. health is cleared so summary() counts only this run.
        final int generation=++checkGeneration; checking=true; handler.postDelayed(()->{if(generation==checkGeneration&&checking&&!isFinishing()){checkGeneration++;checking=false;healthWorkers.shutdownNow();healthWorkers=Executors.newFixedThreadPool(3);diagnostics.setText(summary()+"\n\u68c0\u6d4b\u8fbe\u5230\u65f6\u9650\uff0c\u672a\u5b8c\u6210\u9879\u4e0d\u4ee3\u8868\u6765\u6e90\u5931\u6548\u3002");}},45000); health.clear();
        // remaining counts down once per finished source; with no sources no task runs, so
        // checking stays true until the timeout or another selection.
        diagnostics.setText("\u6b63\u5728\u68c0\u6d4b\u6765\u6e90\u63a5\u53e3\u2026\u518d\u6b21\u9009\u62e9\u6b64\u9879\u53ef\u505c\u6b62\u3002"); AtomicInteger remaining=new AtomicInteger(App.catalog.sources.size());
        // Each probe runs off the UI thread, and any exception is turned into text by
        // Catalog.safeError. The UI update is skipped for a finishing, destroyed or outdated run.
        // With 10 sources and 7 left, the progress reads 3 / 10.
        for(Models.Source source:App.catalog.sources) healthWorkers.execute(()->{String result;try{result=App.catalog.checkCapabilities(source.key);}catch(Exception error){result=Catalog.safeError(error);} final String value=result; runOnUiThread(()->{if(isFinishing()||isDestroyed()||generation!=checkGeneration)return;health.put(source.key,value);checkedAt.put(source.key,System.currentTimeMillis());if(healthAdapter!=null)healthAdapter.notifyDataSetChanged();saveHealth();int left=remaining.decrementAndGet();if(left==0)checking=false;diagnostics.setText("\u5df2\u68c0\u6d4b "+(App.catalog.sources.size()-left)+" / "+App.catalog.sources.size()+"\n"+summary());});});
    }
    /**
     * The generation is raised before shutdown so results already posted to the UI thread are
     * dropped.
     */
    @Override public void onDestroy(){checkGeneration++;healthWorkers.shutdownNow();super.onDestroy();}
}
