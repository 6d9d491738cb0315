/*
 * Escapes text for inclusion in XML content or attributes.
 */
package tools;

import org.apache.commons.text.StringEscapeUtils;

public class Escape {
    public static String escapeXmlChars(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
