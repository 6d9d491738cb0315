/*
 * Runs DateFormatCheck.evaluate on US-locale sample dates against one pattern that uses tt for the
 * meridiem. It checks the reported message and suggested format for a matching date, a mismatching
 * date, and a date with a no-break space.
 */
package project.lmsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateFormatCheckTest {
    @Test
    void reportsMatchMismatchAndSplicesAnOddSeparatorBeforeTheMeridiem() {
        DateFormatCheck ok = DateFormatCheck.evaluate("12/18/2026 10:05 AM", "MM/dd/yyyy hh:mm tt", Locale.US);
        assertTrue(ok.getMessage().endsWith("OK - this date matches the configured date format."));
        assertEquals("", ok.getSuggestedFormat());

        DateFormatCheck mismatch = DateFormatCheck.evaluate("2026-12-18 10:05", "MM/dd/yyyy hh:mm tt", Locale.US);
        assertTrue(mismatch.getMessage().startsWith("Output: 2026-12-18 10:05\nWARNING"));

        DateFormatCheck spliced = DateFormatCheck.evaluate("12/18/2026 10:05\u00A0AM", "MM/dd/yyyy hh:mm tt", Locale.US);
        assertEquals("MM/dd/yyyy hh:mm\\u00A0tt", spliced.getSuggestedFormat());
        assertTrue(spliced.getMessage().startsWith("Output: 12/18/2026 10:05\\u00A0AM\nUpdated the format to handle the '\\u00A0'"));
        // The suggestion is fed back in and is expected to match, so the escape counts as the real
        // character.
        assertTrue(DateFormatCheck.evaluate("12/18/2026 10:05\u00A0AM", spliced.getSuggestedFormat(), Locale.US)
                .getMessage().endsWith("OK - this date matches the configured date format."));
    }
}
