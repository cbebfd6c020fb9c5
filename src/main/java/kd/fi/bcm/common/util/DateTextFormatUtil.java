package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/** Date and time as text. */
public class DateTextFormatUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** The date and time as "yyyy-MM-dd HH:mm:ss"; text comes back as it is, null as null. */
    public static String getFormatDateTime(Object dateTime) {
        if (dateTime == null) {
            return null;
        }
        if (dateTime instanceof Date) {
            return new SimpleDateFormat(PATTERN).format((Date) dateTime);
        }
        if (dateTime instanceof LocalDateTime || dateTime instanceof TemporalAccessor) {
            try {
                return DateTimeFormatter.ofPattern(PATTERN).format((TemporalAccessor) dateTime);
            } catch (RuntimeException e) {
                return dateTime.toString();
            }
        }
        return dateTime.toString();
    }
}
