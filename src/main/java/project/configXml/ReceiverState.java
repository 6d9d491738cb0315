/*
 * Lists a receiver's activity states, each with the text used for it in XML. parse accepts either
 * the constant name or that XML text, ignoring case. It returns ACTIVE for null or unmatched
 * input, so "FALSE" gives DISABLED and "garbage" gives ACTIVE.
 */
package project.configXml;

import java.util.Arrays;

public enum ReceiverState {
    ACTIVE(Boolean.TRUE.toString()),
    DISABLED(Boolean.FALSE.toString()),
    STANDBY("standby");

    private final String xmlValue;

    ReceiverState(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }

    public static ReceiverState parse(String value) {
        if (value == null) {
            return ACTIVE;
        }

        // Names are tried before XML values, so "standby" matches STANDBY by name.
        for (ReceiverState s : ReceiverState.values()) {
            if (s.name().equalsIgnoreCase(value)) {
                return s;
            }
        }

        return Arrays.stream(values())
                .filter(s -> s.xmlValue.equalsIgnoreCase(value))
                .findFirst()
                .orElse(ACTIVE);
    }

    public static ReceiverState valueOfXml(String value) {
        return parse(value);
    }
}
