/*
 * Browses one catalog source by category. It restores the chosen source and category from saved
 * state and builds a source button, a filter tab and a scrolling row of category tabs above the
 * inherited result grid. It then loads the categories and the results. Choosing a source resets
 * category, page and page filters, stores the choice in preferences and reloads both the row and
 * the results. Choosing a category resets page and filters and reloads only the results.
 */
package org.velderen.yingku.tv;

import android.os.Bundle;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

public final class BrowseActivity extends CatalogActivity {
    String source, category = "";
    Button sourceButton;
    LinearLayout categories;
    /**
     * Raised on each category load, so a reply for an earlier source is dropped if it arrives
     * after a newer load has started.
     */
    int categoryGeneration;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        screen("影片分类");
        source = state == null ? App.defaultSource() : state.getString("browseSource", App.defaultSource());
        category = state == null ? "" : state.getString("browseCategory", "");
        sourceButton = button(sourceName(), v -> chooseSource(source, item -> {
            source = item; category = ""; page = 1; year = ""; area = ""; App.preferences.edit().putString("source", item).apply();
            sourceButton.setText(sourceName()); loadCategories(); load();
        }));
        header.addView(sourceButton);
        header.addView(tab("筛选本页", v -> filter()));
        HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.addView(categories = row()); content.addView(scroller);
        resultGrid(); loadCategories(); load();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); state.putString("browseSource", source); state.putString("browseCategory", category);
    }

    String sourceName() { try { return App.catalog.source(source).name; } catch (Exception e) { return "选择来源"; } }

    void loadCategories() {
        int token = ++categoryGeneration;
        // The source is copied for the worker. The all-items tab (empty id) always goes first, so
        // browsing still works when the category fetch fails.
        String current = source; categories.removeAllViews(); addCategory("全部", "");
        App.work.execute(() -> {
            try {
                List<Models.Category> items = App.catalog.categories(current);
                runOnUiThread(() -> { if (token != categoryGeneration || isFinishing() || isDestroyed()) return; for (Models.Category value : items) addCategory(value.name, value.id); });
            } catch (Exception e) { runOnUiThread(() -> { if (token == categoryGeneration && !isFinishing()) status.setText("分类暂不可用，可浏览全部影片或切换来源"); }); }
        });
    }

    void addCategory(String name, String id) {
        // Marks only the tab whose tag equals the chosen id as active. Then it reloads from page 1
        // with cleared filters.
        Button tab = tab(name, v -> { category = id; page = 1; year = ""; area = ""; for (int i = 0; i < categories.getChildCount(); i++) categories.getChildAt(i).setActivated(id.equals(categories.getChildAt(i).getTag())); load(); });
        tab.setTag(id); FocusMemory.identify(tab, "category:" + source + ":" + id); tab.setActivated(id.equals(category)); categories.addView(tab);
    }

    /**
     * Copies the fields into locals before handing off the work, so a later tab press cannot
     * change what an in-flight fetch asks for.
     */
    @Override void load() { String current = source, value = category; int pageNumber = page; request(() -> App.catalog.browse(current, value, pageNumber)); }
}
