/*
 * Maps episode indexes to fixed-size pages for the detail grid in either order, and finds episodes
 * by name within or across lines. indices lists a page's indexes and groupFor finds the page
 * holding an index, both in the same visual order.
 */
package org.velderen.yingku.tv;

import java.util.ArrayList;
import java.util.List;

final class Episodes {
    static final int GROUP = 50;

    /**
     * E.g. total 120, group 2 gives 100..119, or 19 down to 0 when reversed; the last page may be
     * shorter.
     */
    static List<Integer> indices(int total, int group, boolean reverse) {
        List<Integer> values = new ArrayList<>();
        for (int item = group * GROUP; item < Math.min(total, (group + 1) * GROUP); item++) {
            values.add(reverse ? total - 1 - item : item);
        }
        return values;
    }

    /**
     * E.g. position 10 of 120 reversed is visual 109, so group 2; the result is never below 0.
     */
    static int groupFor(int position, int total, boolean reverse) {
        int visual = reverse ? total - 1 - position : position;
        return Math.max(0, visual / GROUP);
    }

    /**
     * Returns the first episode with an exactly equal name, or -1 if none.
     */
    static int sameName(Models.Line line, String name) {
        for (int item = 0; item < line.episodes.size(); item++) {
            if (line.episodes.get(item).name.equals(name)) return item;
        }
        return -1;
    }

    /**
     * Returns {line, episode} only for exactly one match; no match, or a name found twice across
     * same-named lines, gives null.
     */
    static int[] resumeSelection(Models.Movie movie, String lineName, String episodeName) {
        int[] selected = null;
        for (int lineIndex = 0; lineIndex < movie.lines.size(); lineIndex++) {
            if (!movie.lines.get(lineIndex).name.equals(lineName)) continue;
            for (int episodeIndex = 0; episodeIndex < movie.lines.get(lineIndex).episodes.size();
                 episodeIndex++) {
                if (!movie.lines.get(lineIndex).episodes.get(episodeIndex)
                        .name.equals(episodeName)) continue;
                if (selected != null) return null; // ambiguous match
                selected = new int[]{lineIndex, episodeIndex};
            }
        }
        return selected;
    }
}
