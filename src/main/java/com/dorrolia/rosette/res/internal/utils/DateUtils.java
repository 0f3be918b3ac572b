package com.dorrolia.rosette.res.internal.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /**
     * Non-lenient, so out-of-range values such as month 13 are rejected instead of rolled over.
     */
    private static final SimpleDateFormat DOC_ID_FILE_DATEFORMAT = new SimpleDateFormat("yyyyMMdd");
    static {
        DOC_ID_FILE_DATEFORMAT.setLenient(false);
    }


    private DateUtils() {
    }

    /**
     * Uses the second field as a yyyyMMdd date, e.g. ["id", "20130415"] gives 15 April 2013. Falls
     * back to the current time when the field is absent or does not parse.
     */
    public static Date getDateForDocument(String[] docIdFields) {
        Date documentDate;
        if (docIdFields.length > 1) {
            String dateString = docIdFields[1];
            try {
                documentDate = parse(dateString);
            } catch (ParseException e) {
                documentDate = new Date();
            }
        } else {
            documentDate = new Date();
        }
        return documentDate;
    }

    /**
     * Compares year, month and day in the default time zone; the time of day is ignored.
     */
    public static boolean equalDateDayPrecision(Date previousDate, Date nextDate) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(previousDate);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(nextDate);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns a date from a String that is formatted as "yyyyMMdd" that is at least as precise
     * as a day resolution.  This only allows for date strings that are strictly the right length
     * and contain the right format.
     *
     * @param dateString
     * @return The parsed date based on the string.
     * @throws ParseException
     */
    public static Date parse(String dateString) throws ParseException {
        SimpleDateFormat format = DOC_ID_FILE_DATEFORMAT;
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(dateString, position);
        // Both checks are needed. Parsing stops without error after a valid prefix, so
        // "2013041599" would otherwise be accepted. Exactly eight characters must be consumed and
        // nothing may remain.
        if (position.getIndex() == format.toPattern().length()
                && position.getIndex() == dateString.length()) {
            return date;
        } else {
            throw new ParseException(
                    String.format("'%s' could not be fully parsed with '%s'",
                            dateString, format.toPattern()), position.getErrorIndex());
        }
    }

}
