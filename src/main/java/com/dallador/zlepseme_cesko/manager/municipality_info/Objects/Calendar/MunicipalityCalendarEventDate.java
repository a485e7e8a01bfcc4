/*
 * Holds the start and end timestamps of one event and pairs them for display. Start and end
 * elements each carry an id. getDatePairs groups them by that id into pair objects, and each
 * pair's getPairString formats its range. Timestamp text is parsed lazily on first use, not while
 * the XML is read.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Text;

public class MunicipalityCalendarEventDate {

    public MunicipalityCalendarEventDate() {

    }

    /**
     * Common base for the start and end element classes. The element text is the timestamp, and
     * the optional id links a start to its end.
     */
    public static class MunicipalityCalendarEventBaseDate {

        private Date dateObject = null;
        /**
         * Parses the text with yyyy-MM-dd HH:mm:ss on the first call and caches the result.
         * Missing text or the all-zero timestamp yields null. A parse failure is printed and also
         * yields null. Only a non-null result is cached, so those cases are evaluated again on
         * each call.
         */
        public Date getDate() {
            if (dateObject == null) {
                if (date != null && !date.equals("0000-00-00 00:00:00")) {
                    SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        dateObject = formatFrom.parse(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            return dateObject;
        }

        @Attribute(required = false)
        public int id;

        @Text()
        public String date;
    }

    public static class MunicipalityCalendarEventDatePair {
        public MunicipalityCalendarEventDatePair(MunicipalityCalendarEventBaseDate startDate, MunicipalityCalendarEventBaseDate endDate) {
            this.start = startDate;
            this.end = endDate;
            getPairString();
        }

        public MunicipalityCalendarEventBaseDate start;
        public MunicipalityCalendarEventBaseDate end;

        /**
         * The format depends on how the two dates relate. On the same calendar day it gives the
         * date and both times, as dd.MM.yyyy HH:mm - HH:mm. In the same year the start drops its
         * year, as dd.MM - dd.MM.yyyy. Otherwise both dates are shown in full. With only one
         * usable date, that date alone is shown as dd.MM.yyyy. If neither parses, the result is
         * null.
         */
        public String getPairString() {
            String resultString = "";
            if (start != null && start.getDate() != null && end != null && end.getDate() != null) {
                if (isSameDay(start.getDate(), end.getDate())) {
                    resultString = formateDate(end.getDate(), "dd.MM.yyyy", "") + " " + formateDate(start.getDate(), "HH:mm", "_") + " - " + formateDate(end.getDate(), "HH:mm", "_");
                } else if (isSameYear(start.getDate(), end.getDate())) {
                    resultString = formateDate(start.getDate(), "dd.MM", "_") + " - " + formateDate(end.getDate(), "dd.MM.yyyy", "_");
                } else {
                    resultString = formateDate(start.getDate(), "dd.MM.yyyy", "_") + " - " + formateDate(end.getDate(), "dd.MM.yyyy", "_");
                }
            } else if (
                    (start != null && start.getDate() != null) ||
                            (end != null && end.getDate() != null)) {
                if (start != null && start.getDate() != null) {
                    resultString = formateDate(start.getDate(), "dd.MM.yyyy", "_");
                } else if (end != null && end.getDate() != null) {
                    resultString = formateDate(end.getDate(), "dd.MM.yyyy", "_");
                }
            }
            return resultString.isEmpty()? null: resultString;
        }

        /**
         * Compares day-of-year and year in the default time zone, so the same day-of-year in
         * different years does not count as the same day.
         */
        private boolean isSameDay(Date _Date1, Date _Date2) {
            Calendar calDate1 = Calendar.getInstance();
            Calendar calDate2 = Calendar.getInstance();

            calDate1.setTime(_Date1);
            calDate2.setTime(_Date2);

            return calDate1.get(Calendar.DAY_OF_YEAR) == calDate2.get(Calendar.DAY_OF_YEAR) && calDate1.get(Calendar.YEAR) == calDate2.get(Calendar.YEAR);
        }

        private boolean isSameYear(Date _Date1, Date _Date2) {
            Calendar calDate1 = Calendar.getInstance();
            Calendar calDate2 = Calendar.getInstance();

            calDate1.setTime(_Date1);
            calDate2.setTime(_Date2);

            return calDate1.get(Calendar.YEAR) == calDate2.get(Calendar.YEAR);
        }

        /**
         * If formatting throws, defaultValue is returned, so one bad part shows "_" instead of
         * breaking the whole string.
         */
        private String formateDate(Date date, String formate, String defaultValue) {
            String result = "";
            try {
                SimpleDateFormat formater = new SimpleDateFormat(formate);
                result = formater.format(date);
            } catch (Exception e) {
                e.printStackTrace();
                result = defaultValue;
            }
            return result;
        }

    }

    @ElementList(inline=true, required = false)
    private List<MunicipalityCalendarEventDateStart> start;

    @ElementList(inline=true, required = false)
    private List<MunicipalityCalendarEventDateEnd> end;

    private Collection<MunicipalityCalendarEventDatePair> pairs = null;
    /**
     * Merges both lists into pairs keyed by id. For example, start id 1, end id 1 and end id 2
     * give one complete pair and one pair without a start. A repeated id replaces the earlier date
     * on the same side. The order of the returned values is not defined. Null is returned when
     * there are no dates, and only a non-empty result is cached.
     */
    public Collection<MunicipalityCalendarEventDatePair> getDatePairs() {
        if (pairs == null) {
            Map<Integer, MunicipalityCalendarEventDatePair> tmpPairs = new HashMap<Integer, MunicipalityCalendarEventDatePair>();
            if (start != null) {
                for(MunicipalityCalendarEventBaseDate dateStart: start) {
                    if (!tmpPairs.containsKey(dateStart.id)) {
                        tmpPairs.put(dateStart.id, new MunicipalityCalendarEventDatePair(dateStart, null));
                    } else {
                        tmpPairs.get(dateStart.id).start = dateStart;
                    }
                }
            }
            if (end != null) {
                for(MunicipalityCalendarEventBaseDate dateEnd: end) {
                    if (!tmpPairs.containsKey(dateEnd.id)) {
                        tmpPairs.put(dateEnd.id, new MunicipalityCalendarEventDatePair(null, dateEnd));
                    } else {
                        tmpPairs.get(dateEnd.id).end = dateEnd;
                    }
                }
            }
            if (!tmpPairs.isEmpty()) {
                pairs = tmpPairs.values();
            }
        }
        return pairs;
    }

}
