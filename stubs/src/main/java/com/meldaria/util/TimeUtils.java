/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /** Date and time texts that buildTimestamp accepts, tried in this order. */
    private static final String[] DATE_TIME_PATTERNS = {
        "dd/MM/uuuu HH:mm:ss", "dd/MM/uuuu HH:mm", "uuuu-MM-dd HH:mm:ss", "uuuu-MM-dd HH:mm", "uuuu-MM-dd'T'HH:mm:ss", "uuuu-MM-dd'T'HH:mm"
    };
    private static final String[] DATE_PATTERNS = {"dd/MM/uuuu", "uuuu-MM-dd", "dd/MM/uu"};

    public static Timestamp getNow() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Parses a date or date-time text: "dd/MM/yyyy[ HH:mm[:ss]]", "dd/MM/yy", "yyyy-MM-dd[ HH:mm[:ss[.f]]]"
     * (also with 'T'), an ISO text with offset, the text of a java.util.Date, or milliseconds since
     * 1970. Null or blank gives null; anything else throws IllegalArgumentException.
     */
    public static Timestamp buildTimestamp(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        if (s.matches("-?\\d{9,}")) {
            return new Timestamp(Long.parseLong(s));
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}\\.\\d{1,9}")) {
            return Timestamp.valueOf(s.replace('T', ' '));
        }
        for (String pattern : DATE_TIME_PATTERNS) {
            try {
                return Timestamp.valueOf(LocalDateTime.parse(s, formatter(pattern)));
            } catch (DateTimeParseException ignore) {
                // try the next form
            }
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                return Timestamp.valueOf(LocalDate.parse(s, formatter(pattern)).atStartOfDay());
            } catch (DateTimeParseException ignore) {
                // try the next form
            }
        }
        try {
            return Timestamp.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException ignore) {
            // not ISO with an offset
        }
        try {
            return new Timestamp(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s).getTime());
        } catch (ParseException ignore) {
            // not the text of a java.util.Date
        }
        throw new IllegalArgumentException("Data inválida: " + text);
    }

    /** "dd/MM/yyyy HH:mm:ss"; null for null. */
    public static String formataDDMMYYYYHHMMSS(Object date) {
        return format(date, "dd/MM/yyyy HH:mm:ss");
    }

    /** "dd/MM/yyyy"; null for null. */
    public static String formataDDMMYYYY(Object date) {
        return format(date, "dd/MM/yyyy");
    }

    /** "dd/MM/yy"; null for null. */
    public static String formataDDMMYY(Object date) {
        return format(date, "dd/MM/yy");
    }

    /** The time in milliseconds moved by amount units of the Calendar field (e.g. Calendar.DATE). */
    public static long add(long millis, int amount, int calendarField) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.add(calendarField, amount);
        return cal.getTimeInMillis();
    }

    private static DateTimeFormatter formatter(String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
    }

    /** Formats a Date (Timestamp, java.sql.Date), Calendar, milliseconds, java.time value or date text. */
    private static String format(Object value, String pattern) {
        if (value == null) {
            return null;
        }
        Date date;
        if (value instanceof Date) {
            date = (Date) value;
        } else if (value instanceof Calendar) {
            date = ((Calendar) value).getTime();
        } else if (value instanceof Number) {
            date = new Date(((Number) value).longValue());
        } else if (value instanceof LocalDateTime) {
            date = Timestamp.valueOf((LocalDateTime) value);
        } else if (value instanceof LocalDate) {
            date = Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        } else if (value instanceof OffsetDateTime) {
            date = Date.from(((OffsetDateTime) value).toInstant());
        } else if (value instanceof ZonedDateTime) {
            date = Date.from(((ZonedDateTime) value).toInstant());
        } else {
            date = buildTimestamp(value.toString());
            if (date == null) {
                return null;
            }
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
