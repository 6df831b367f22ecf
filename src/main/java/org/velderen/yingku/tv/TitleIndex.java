/*
 * Builds uppercase initial keys for text, keeping ASCII letters and digits and mapping Chinese
 * characters to a pinyin initial through their GB2312 code, then matches a query against titles by
 * substring or by the start of those keys. suggest calls initials once per title, and no state is
 * kept beyond the two constant tables.
 */
package org.velderen.yingku.tv;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

final class TitleIndex {
    // Lowest signed GB2312 code for each pinyin initial in LETTERS.
    private static final int[] BOUNDS = {
            -20319, -20284, -19776, -19219, -18711, -18527, -18240,
            -17923, -17418, -16475, -16213, -15641, -15166, -14923,
            -14915, -14631, -14150, -14091, -13319, -12839, -12557,
            -11848, -11056
    };
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    static String initials(String text) {
        StringBuilder out = new StringBuilder();
        for (char value : text.toCharArray()) {
            char letter;
            // ASCII letters and digits are uppercased, and other ASCII is dropped.
            if (value < 128) {
                if (!Character.isLetterOrDigit(value)) {
                    continue;
                }
                letter = Character.toUpperCase(value);
            } else {
                byte[] bytes = String.valueOf(value).getBytes(Charset.forName("GB2312"));
                // Characters without a two-byte GB2312 encoding are skipped.
                if (bytes.length != 2) {
                    continue;
                }
                // Yields a signed code on the same scale as BOUNDS, e.g. bytes 0xB0 0xA1 give
                // 45217 - 65536 = -20319, the first bound, letter A.
                int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff) - 65536;
                letter = 0;
                // Scanning downward picks the highest bound the code reaches, and codes outside
                // -20319 to -10247 get no letter.
                for (int i = BOUNDS.length - 1; i >= 0; i--) {
                    if (code >= BOUNDS[i] && code <= -10247) {
                        letter = LETTERS.charAt(i);
                        break;
                    }
                }
                if (letter == 0) {
                    continue;
                }
            }
            out.append(letter);
        }
        return out.toString();
    }

    static List<String> suggest(Collection<String> titles, String query, int max) {
        String normalized = query.trim().toUpperCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (normalized.isEmpty()) {
            return out;
        }

        for (String title : titles) {
            String upper = title.toUpperCase(Locale.ROOT);
            if (upper.contains(normalized) || initials(title).startsWith(normalized)) {
                // A title listed twice is added once.
                if (!out.contains(title)) {
                    out.add(title);
                }
                // A max below one never stops the loop, so every match is returned.
                if (out.size() == max) {
                    break;
                }
            }
        }
        return out;
    }
}
