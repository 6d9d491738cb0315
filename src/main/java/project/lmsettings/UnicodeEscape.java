/*
 * Converts between \\uXXXX escapes, as date formats are written in the descriptors, and the
 * characters they stand for. Only non-ASCII characters are escaped; other backslash escapes such
 * as \? are left as they are.
 */
package project.lmsettings;

import org.apache.commons.text.translate.UnicodeEscaper;
import org.apache.commons.text.translate.UnicodeUnescaper;

final class UnicodeEscape {
    private static final UnicodeUnescaper UNESCAPER = new UnicodeUnescaper();
    private static final UnicodeEscaper ESCAPER = UnicodeEscaper.above(0x7f);

    private UnicodeEscape() {
    }

    static String decode(String text) {
        return text == null ? null : UNESCAPER.translate(text);
    }

    static String encode(String text) {
        return text == null ? null : ESCAPER.translate(text);
    }
}
