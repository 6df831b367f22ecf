/*
 * Saves and restores where focus and scrolling sit in a view tree, using string keys stored as
 * view tags by identify. capture records the focused view's key. When a list or grid holds focus,
 * it records the selected child's key, its item position and the first child's top instead. In
 * both cases it adds the scroll offsets of every keyed ScrollView and HorizontalScrollView it
 * finds. restore puts those offsets back on keyed scroll views in a rebuilt tree, then finds the
 * view carrying the saved key and requests focus on it. Views must be tagged again in the new tree
 * before restore can find them.
 */
package org.velderen.yingku.tv;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.LinkedHashMap;
import java.util.Map;

// 记录视图树中带标记的焦点和滚动位置，并可恢复。
final class FocusMemory {
    /**
     * Tag of the focused view, or of the selected child when a list held focus; empty when that
     * view had no string tag or nothing was focused.
     */
    final String key;
    final int position;
    final int top;
    /**
     * True only when capture found an AbsListView holding focus; restore then selects through the
     * parent list instead of focusing the row itself.
     */
    final boolean grid;
    /**
     * Scroll offsets as {scrollX, scrollY} per scroll-view key, in tree visit order.
     */
    final Map<String, int[]> scrolls = new LinkedHashMap<>();

    private FocusMemory(String key, int position, int top, boolean grid) {
        this.key = key;
        this.position = position;
        this.top = top;
        this.grid = grid;
    }

    static void identify(View view, String key) {
        view.setTag(R.id.focus_key, key);
    }

    static FocusMemory capture(View root) {
        if (root == null) return null;
        View current = root.findFocus();
        Map<String, int[]> scrolls = new LinkedHashMap<>();
        collect(root, scrolls, false);
        if (current == null) {
            // With nothing focused and no keyed scroll views there is nothing to restore, so the
            // caller gets null.
            if (scrolls.isEmpty()) return null;
            // Scroll-only memory: the empty key makes find return null, so restore reapplies
            // offsets and then returns false.
            FocusMemory memory = new FocusMemory("", -1, 0, false);
            memory.scrolls.putAll(scrolls);
            return memory;
        }
        if (current instanceof AbsListView) {
            AbsListView grid = (AbsListView) current;
            View selected = grid.getSelectedView();
            Object key = selected == null ? null : selected.getTag(R.id.focus_key);
            View first = grid.getChildAt(0);
            FocusMemory memory = new FocusMemory(key instanceof String ? (String) key : "",
                    grid.getSelectedItemPosition(), first == null ? 0 : first.getTop(), true);
            memory.scrolls.putAll(scrolls);
            return memory;
        }
        Object key = current.getTag(R.id.focus_key);
        FocusMemory memory = new FocusMemory(key instanceof String ? (String) key : "", -1, 0, false);
        memory.scrolls.putAll(scrolls);
        return memory;
    }

    boolean restore(View root) {
        if (root == null) return false;
        // Offsets are reapplied before the key lookup, so a scroll-only memory still restores
        // scrolling even though it reports false.
        collect(root, scrolls, true);
        View target = find(root, key);
        if (target == null) return false;
        ViewParent parent = target.getParent();
        // For a captured list, the row's adapter position is selected and focus goes to the list,
        // matching capture, which saw the list rather than the row as focused.
        if (grid && parent instanceof AbsListView) {
            AbsListView listView = (AbsListView) parent;
            int restoredPosition = listView.getPositionForView(target);
            listView.setSelection(restoredPosition);
            return listView.requestFocus();
        }
        return target.requestFocus();
    }

    static void collect(View view, Map<String, int[]> scrolls, boolean restore) {
        Object key = view.getTag(R.id.focus_key);
        // Only keyed ScrollView or HorizontalScrollView instances are read or written, but the
        // walk still descends into every child of every group.
        if (key instanceof String && (view instanceof ScrollView || view instanceof HorizontalScrollView)) {
            if (restore) {
                int[] position = scrolls.get(key);
                if (position != null) view.scrollTo(position[0], position[1]);
            } else {
                scrolls.put((String) key, new int[]{view.getScrollX(), view.getScrollY()});
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), scrolls, restore);
            }
        }
    }

    static View find(View view, String key) {
        // An empty key returns null at once, without walking the tree.
        if (key.isEmpty()) return null;
        // Pre-order depth-first search: when several views share a key, the first one in child
        // order wins.
        if (key.equals(view.getTag(R.id.focus_key))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }
}
