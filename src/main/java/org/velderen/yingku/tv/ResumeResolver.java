/*
 * Maps a saved progress record onto a line index, an episode index and a resume position for a
 * movie. Stored line and episode names are matched through Episodes.resumeSelection first; stored
 * indexes are used only when both names are absent and the source is not identity-checked. Any
 * mismatch returns a Selection with requiresSelection set and a reason, instead of a guess.
 */
package org.velderen.yingku.tv;

import org.json.JSONObject;

final class ResumeResolver {
    static final class Selection {
        int line;
        int episode;
        int position;
        boolean requiresSelection;
        String reason = "";
    }

    static Selection resolve(Models.Movie movie, JSONObject progress, boolean verifyIdentity) {
        Selection result = new Selection();
        if (progress == null) return result;
        String progressLine = progress.optString("lineName");
        String progressEpisode = progress.optString("episodeName");
        // Both names must be present; a record holding only one of them takes the index path.
        if (!progressLine.isEmpty() && !progressEpisode.isEmpty()) {
            int[] selection = Episodes.resumeSelection(movie, progressLine, progressEpisode);
            if (selection == null) {
                return refused("记录中的线路或集数已变化，请重新选集；原记录和进度已保留");
            }
            result.line = selection[0];
            result.episode = selection[1];
        } else {
            // For an identity-checked source, a record without names has stored indexes that
            // cannot be trusted.
            if (verifyIdentity) return refused("来源已更新，旧记录缺少集名，请重新选集；原进度已保留");
            result.line = progress.optInt("line");
            result.episode = progress.optInt("episode");
            // Indexes outside the movie's current lines or episodes are refused rather than
            // clamped.
            if (result.line < 0 || result.line >= movie.lines.size()
                    || result.episode < 0 || result.episode >= movie.lines.get(result.line).episodes.size()) {
                return refused("原集数已不存在，请重新选集；原进度已保留");
            }
        }
        result.position = progress.optBoolean("ended") ? 0 : Math.max(0, progress.optInt("position"));
        // An ended record restarts at position 0 and moves to the next episode if one exists:
        // ended on index 2 of 10 episodes resumes index 3; ended on the last episode replays it
        // from the start.
        if (progress.optBoolean("ended") && result.episode + 1 < movie.lines.get(result.line).episodes.size()) {
            result.episode++;
        }
        return result;
    }

    private static Selection refused(String reason) {
        Selection result = new Selection();
        result.requiresSelection = true;
        result.reason = reason;
        return result;
    }
}
