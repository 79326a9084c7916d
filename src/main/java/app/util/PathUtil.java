package app.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text helpers for names that go into paths and for searches.
 */
public class PathUtil {
    private static final String INVALID_CHARS = "\\/:*?\"<>|%#";

    /**
     * True when the text holds no character that a path or URL segment cannot take ("/", "?",
     * "#", "%" and the like) and no control character: the login is a folder of the server's
     * paths.
     */
    public static boolean isValid(String text) {
        for (char c : text.toCharArray()) {
            if (c < ' ' || INVALID_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lower case without accents, so that "Élise" and "elise" match in a search.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Replaces the last occurrence of segment in the path, e.g. "files/download/42.cli" with
     * segment "download/" and replacement "" gives "files/42.cli". A path without it is returned
     * unchanged.
     */
    public static String replacePathSegment(String path, String segment, String replacement) {
        int index = path.lastIndexOf(segment);
        if (index < 0) {
            return path;
        }
        return path.substring(0, index) + replacement + path.substring(index + segment.length());
    }
}
