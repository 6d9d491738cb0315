/*
 * Checks a sample date string against a configured format that uses backslash escapes and tt for
 * the meridiem, and reports a verdict message plus an optional corrected format. evaluate decodes
 * the format and looks for an unusual separator before AM/PM in the sample. When the format lacks
 * that separator, evaluate splices it in, then tests parsing through toJavaPattern and
 * DateTimeFormatter. Every outcome goes through report, which puts the escaped sample before the
 * verdict.
 */
package project.lmsettings;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateFormatCheck {

    /**
     * Captures the single character between a digit and AM/PM when it is a question mark, a
     * no-break space or a narrow no-break space, allowing whitespace around it.
     */
    private static final Pattern ODD_MERIDIEM = Pattern.compile("\\d\\s*([?\\u00A0\\u202F])\\s*[AaPp][Mm]");
    private static final String NO_SUGGESTION = "";

    private final String message;
    private final String suggestedFormat;

    private DateFormatCheck(String message, String suggestedFormat) {
        this.message = message;
        this.suggestedFormat = suggestedFormat;
    }

    public String getMessage() {
        return message;
    }

    public String getSuggestedFormat() {
        return suggestedFormat;
    }

    public static DateFormatCheck evaluate(String sample, String configuredFormat, Locale locale) {
        // A null sample is treated as empty text.
        String output = sample == null ? "" : sample.trim();
        String format = UnicodeEscape.decode(configuredFormat);
        if (isBlank(format)) {
            return report(output, "No date format is configured.", NO_SUGGESTION);
        }
        // Detect a "?", NBSP or narrow NBSP between the time and "am/pm" and
        // splice that separator into the format when it is missing there.
        Matcher meridiem = ODD_MERIDIEM.matcher(output);
        String separator = meridiem.find() ? meridiem.group(1) : null;
        boolean needsSeparator = separator != null && !format.contains(literalFor(separator));
        String effectiveFormat = needsSeparator ? spliceSeparator(format, separator) : format;
        // Parsing uses the spliced format, so a sample with such a separator passes only if the
        // splice lines up with the sample's layout. A failure gives no suggestion.
        if (!parses(output, effectiveFormat, locale)) {
            return report(output,
                    "WARNING - this date does not match the configured date format.", NO_SUGGESTION);
        }
        // Reaching here with a splice means the adjusted format parsed, so it is offered,
        // re-encoded, as the suggestion.
        if (needsSeparator) {
            String suggestion = UnicodeEscape.encode(effectiveFormat);
            return report(output, "Updated the format to handle the '"
                            + UnicodeEscape.encode(separator) + "': " + suggestion
                            + " - click apply/save to save it.",
                    suggestion);
        }
        return report(output, "OK - this date matches the configured date format.", NO_SUGGESTION);
    }

    private static DateFormatCheck report(String output, String verdict, String suggestion) {
        return new DateFormatCheck("Output: " + UnicodeEscape.encode(output) + "\n" + verdict, suggestion);
    }

    // The separator as it appears in the format: "?" is backslash-escaped, other separators are literal.
    private static String literalFor(String separator) {
        return "?".equals(separator) ? "\\?" : separator;
    }

    // Insert the separator before the first meridiem ("t"), replacing one space directly before it.
    private static String spliceSeparator(String format, String separator) {
        // For example, "h:mm tt" with a no-break space becomes "h:mm", then that space, then "tt";
        // with "?" it becomes "h:mm\?tt".
        int meridiemIndex = format.indexOf('t');
        if (meridiemIndex < 0) {
            return format;
        }
        String head = format.substring(0, meridiemIndex);
        if (head.endsWith(" ")) {
            head = head.substring(0, head.length() - 1);
        }
        return head + literalFor(separator) + format.substring(meridiemIndex);
    }

    private static boolean parses(String date, String netFormat, Locale locale) {
        try {
            DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
                    .appendPattern(toJavaPattern(netFormat))
                    .toFormatter(locale != null ? locale : Locale.getDefault());
            // parse(CharSequence) must consume the whole text. Any RuntimeException, from a bad
            // pattern or from unparseable text, counts as no match, and a null locale falls back
            // to the default.
            dateTimeFormatter.parse(date);
            return true;
        } catch (RuntimeException notParseable) {
            return false;
        }
    }

    /**
     * Converts the configured format to a DateTimeFormatter pattern. A backslash turns the next
     * character into a quoted literal, and an escaped quote becomes two quotes. Each run of t
     * becomes a single a, and everything else is copied. For example, "h:mm\?tt" becomes
     * "h:mm'?'a", and a trailing lone backslash is copied as is.
     */
    static String toJavaPattern(String netFormat) {
        StringBuilder converted = new StringBuilder();
        int i = 0;
        while (i < netFormat.length()) {
            char ch = netFormat.charAt(i);
            if (ch == '\\' && i + 1 < netFormat.length()) {
                char escaped = netFormat.charAt(i + 1);
                converted.append(escaped == '\'' ? "''" : "'" + escaped + "'");
                i += 2;
            } else if (ch == 't') {
                for (; i < netFormat.length() && netFormat.charAt(i) == 't'; i++) {
                }
                converted.append('a');
            } else {
                converted.append(ch);
                i++;
            }
        }
        return converted.toString();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
