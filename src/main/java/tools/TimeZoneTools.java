/*
 * Time conversions between the system's local time and UTC.
 */
package tools;

import java.time.LocalDateTime;
import java.time.ZoneId;

public class TimeZoneTools {
    public static long localTimeToUTCms(LocalDateTime localTime) {
        return localTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
