package org.cyberix.service.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Date helpers. A billing period ends on the 25th of a month (billing cycles *_MONTHLY_25TH): the
 * period of a date runs after the 25th of the month before up to the 25th on or after that date.
 */
public final class DateUtils {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    /** Used in file names: no ':' nor spaces. */
    public static final String DATE_TIME_PATTERN = "yyyyMMdd_HHmmss";
    private static final String SLM_MONTH_PATTERN = "MM/yyyy";
    private static final int PERIOD_END_DAY = 25;

    private DateUtils() {
    }

    /** Parses the text with the pattern; a text that does not fit throws IllegalArgumentException. */
    public static Date stringToDate(String date, String pattern) {
        try {
            // A new format on each call, because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing refuses impossible dates such as 2024-02-30 instead of rolling them
            // into March.
            format.setLenient(false);
            return format.parse(date);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid date '" + date + "', expected " + pattern);
        }
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The month of a date as the SLM reports write it: MM/yyyy. */
    public static String formatDateForSLM(Date date) {
        return formatDateWithPattern(date, SLM_MONTH_PATTERN);
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        // Uses the same system zone as toDate, so the two convert back and forth.
        return date == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    /** A java.sql.Date (time kept): its text is yyyy-MM-dd, as the native SQL that concatenates these dates needs. */
    public static Date toDate(LocalDateTime dateTime) {
        return dateTime == null ? null : new java.sql.Date(dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public static int getMonthBetween(LocalDateTime from, LocalDateTime to) {
        // Counts whole months only, negative when to is before from. From 2024-01-26 to 2024-02-25
        // is 0.
        return (int) ChronoUnit.MONTHS.between(from, to);
    }

    /** The 25th (at midnight) that ends the period of the date: the date's month up to the 25th, else the next month. */
    public static LocalDateTime getEndDateOfPeriod(LocalDateTime date) {
        // The time is dropped, so a date on the 25th at 14:00 gets the 25th at 00:00, earlier than
        // the date itself.
        LocalDateTime end = date.toLocalDate().withDayOfMonth(PERIOD_END_DAY).atStartOfDay();
        // The 25th itself still closes its own month: 2024-03-25 ends on 2024-03-25, while
        // 2024-03-26 ends on 2024-04-25.
        return date.getDayOfMonth() > PERIOD_END_DAY ? end.plusMonths(1) : end;
    }

    /** The 25th that ends the period before: the period of the date lies after it (exclusive). */
    public static LocalDateTime getStartDateOfPeriod(LocalDateTime date) {
        // Every month has a 25th, so going back one month never shifts the day. For example,
        // 2024-03-10 gives 2024-02-25.
        return getEndDateOfPeriod(date).minusMonths(1);
    }

    /** The end of the last period finished before the date's period. */
    public static LocalDateTime getDateOfLastPeriodEnd(LocalDateTime date) {
        return getStartDateOfPeriod(date);
    }

    /** The first day (the 26th) of the period after the date's period. */
    public static LocalDateTime getDateOfNextPeriodStart(LocalDateTime date) {
        // For example, 2024-03-10 gives 2024-03-26.
        return getEndDateOfPeriod(date).plusDays(1);
    }
}
