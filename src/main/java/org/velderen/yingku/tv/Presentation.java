/*
 * Both helpers return an empty string for null and otherwise pass unmatched text through
 * unchanged.
 */
package org.velderen.yingku.tv;

/** Cleans version strings and release notes for display. */
final class Presentation {
	static String version(String raw) {
		if (raw == null) return "";
		// For example "2.0.1-tv3" or "2.0.1tv" becomes "2.0.1".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^(\\d+\\.\\d+\\.\\d+)(?:[-_.]?tv\\d*)?$").matcher(raw);
		return m.matches() ? m.group(1) : raw;
	}
	static String notes(String raw) {
		if (raw == null) return "";
		return raw.replace("影库 TV", "影库").replace("NAS 应用更新", "应用内更新")
			.replace("NAS更新服务", "应用更新").replace("NAS 更新服务", "应用更新");
	}
}
