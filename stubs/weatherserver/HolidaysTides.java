/*
 * Stand-in for the public-holiday service that Holidays.java calls and the tide service that
 * Tides.java calls (this machine can't reach either). WeatherServer serves both on its own port;
 * each answer is computed from the request, in the JSON those classes read:
 *   /holidays?country=CC&year=YYYY   JSON array of {name, country, type, date "MM/dd/yyyy",
 *                          week_day}: the country's fixed-date public holidays and those that
 *                          follow Easter (Gregorian computus) or a weekday rule, in date order
 *   /tides?extremes&days=N&lat=&lon= {"status":200,"extremes":[{dt, date "yyyy-MM-ddTHH:mm+0000",
 *                          height, type "High"/"Low"}]} from now for N days: a semi-diurnal tide
 *                          (period 12 h 25 min) whose phase and range follow from the place
 */
package weatherserver;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.lang.Math.*;

final class HolidaysTides {

    /** Fixed dates "MM-dd Name" per country; "*" applies to every country. */
    static final String[][] FIXED = {
            {"*", "01-01 New Year's Day"},
            {"IE", "03-17 Saint Patrick's Day", "12-25 Christmas Day", "12-26 Saint Stephen's Day"},
            {"GB", "12-25 Christmas Day", "12-26 Boxing Day"},
            {"FR", "05-01 Labour Day", "05-08 Victory in Europe Day", "07-14 Bastille Day", "08-15 Assumption Day", "11-01 All Saints' Day", "11-11 Armistice Day", "12-25 Christmas Day"},
            {"DE", "05-01 Labour Day", "10-03 German Unity Day", "12-25 Christmas Day", "12-26 Second Day of Christmas"},
            {"ES", "01-06 Epiphany", "05-01 Labour Day", "08-15 Assumption Day", "10-12 National Day", "11-01 All Saints' Day", "12-06 Constitution Day", "12-08 Immaculate Conception", "12-25 Christmas Day"},
            {"IT", "01-06 Epiphany", "04-25 Liberation Day", "05-01 Labour Day", "06-02 Republic Day", "08-15 Assumption Day", "11-01 All Saints' Day", "12-08 Immaculate Conception", "12-25 Christmas Day", "12-26 Saint Stephen's Day"},
            {"NL", "04-27 King's Day", "12-25 Christmas Day", "12-26 Second Day of Christmas"},
            {"NO", "05-01 Labour Day", "05-17 Constitution Day", "12-25 Christmas Day", "12-26 Second Day of Christmas"},
            {"IS", "06-17 National Day", "12-24 Christmas Eve", "12-25 Christmas Day", "12-26 Second Day of Christmas", "12-31 New Year's Eve"},
            {"US", "06-19 Juneteenth", "07-04 Independence Day", "11-11 Veterans Day", "12-25 Christmas Day"},
            {"CA", "07-01 Canada Day", "12-25 Christmas Day", "12-26 Boxing Day"},
            {"AU", "01-26 Australia Day", "04-25 Anzac Day", "12-25 Christmas Day", "12-26 Boxing Day"},
            {"NZ", "02-06 Waitangi Day", "04-25 Anzac Day", "12-25 Christmas Day", "12-26 Boxing Day"},
            {"ZA", "03-21 Human Rights Day", "04-27 Freedom Day", "05-01 Workers' Day", "06-16 Youth Day", "08-09 National Women's Day", "09-24 Heritage Day", "12-16 Day of Reconciliation", "12-25 Christmas Day", "12-26 Day of Goodwill"},
            {"BR", "04-21 Tiradentes", "05-01 Labour Day", "09-07 Independence Day", "10-12 Our Lady of Aparecida", "11-02 All Souls' Day", "11-15 Republic Proclamation Day", "12-25 Christmas Day"},
            {"AR", "03-24 Day of Remembrance", "04-02 Malvinas Day", "05-01 Labour Day", "05-25 May Revolution", "07-09 Independence Day", "12-08 Immaculate Conception", "12-25 Christmas Day"},
            {"MX", "05-01 Labour Day", "09-16 Independence Day", "12-25 Christmas Day"},
            {"IN", "01-26 Republic Day", "08-15 Independence Day", "10-02 Gandhi Jayanti"},
            {"JP", "02-11 National Foundation Day", "02-23 Emperor's Birthday", "04-29 Showa Day", "05-03 Constitution Memorial Day", "05-04 Greenery Day", "05-05 Children's Day", "08-11 Mountain Day", "11-03 Culture Day", "11-23 Labour Thanksgiving Day"},
            {"SG", "05-01 Labour Day", "08-09 National Day", "12-25 Christmas Day"},
            {"KE", "05-01 Labour Day", "06-01 Madaraka Day", "10-20 Mashujaa Day", "12-12 Jamhuri Day", "12-25 Christmas Day", "12-26 Boxing Day"},
            {"EG", "01-07 Coptic Christmas", "01-25 Revolution Day", "04-25 Sinai Liberation Day", "05-01 Labour Day", "07-23 Revolution Day", "10-06 Armed Forces Day"},
            {"AE", "12-02 National Day"}};

    /** Days after Easter Sunday "offset Name" per country. */
    static final String[][] EASTER = {
            {"IE", "1 Easter Monday"}, {"GB", "-2 Good Friday", "1 Easter Monday"},
            {"FR", "1 Easter Monday", "39 Ascension Day", "50 Whit Monday"},
            {"DE", "-2 Good Friday", "1 Easter Monday", "39 Ascension Day", "50 Whit Monday"},
            {"ES", "-2 Good Friday"}, {"IT", "1 Easter Monday"},
            {"NL", "0 Easter Sunday", "1 Easter Monday", "39 Ascension Day", "50 Whit Monday"},
            {"NO", "-3 Maundy Thursday", "-2 Good Friday", "1 Easter Monday", "39 Ascension Day", "50 Whit Monday"},
            {"IS", "-3 Maundy Thursday", "-2 Good Friday", "1 Easter Monday", "39 Ascension Day", "50 Whit Monday"},
            {"CA", "-2 Good Friday"}, {"AU", "-2 Good Friday", "1 Easter Monday"},
            {"NZ", "-2 Good Friday", "1 Easter Monday"}, {"ZA", "-2 Good Friday", "1 Family Day"},
            {"BR", "-47 Carnival", "-2 Good Friday", "60 Corpus Christi"}, {"AR", "-2 Good Friday"},
            {"KE", "-2 Good Friday", "1 Easter Monday"}, {"SG", "-2 Good Friday"}};

    /** "month nth weekday Name": the nth weekday of the month (n = -1 for the last). */
    static final String[][] WEEKDAY = {
            {"IE", "5 1 MONDAY May Bank Holiday", "6 1 MONDAY June Bank Holiday", "8 1 MONDAY August Bank Holiday", "10 -1 MONDAY October Bank Holiday"},
            {"GB", "5 1 MONDAY Early May Bank Holiday", "5 -1 MONDAY Spring Bank Holiday", "8 -1 MONDAY Summer Bank Holiday"},
            {"US", "1 3 MONDAY Martin Luther King Jr. Day", "2 3 MONDAY Presidents' Day", "5 -1 MONDAY Memorial Day", "9 1 MONDAY Labor Day", "10 2 MONDAY Columbus Day", "11 4 THURSDAY Thanksgiving Day"},
            {"CA", "9 1 MONDAY Labour Day", "10 2 MONDAY Thanksgiving"},
            {"JP", "1 2 MONDAY Coming of Age Day", "7 3 MONDAY Marine Day", "9 3 MONDAY Respect for the Aged Day", "10 2 MONDAY Sports Day"},
            {"MX", "2 1 MONDAY Constitution Day", "3 3 MONDAY Benito Juarez's Birthday", "11 3 MONDAY Revolution Day"},
            {"NZ", "6 1 MONDAY King's Birthday", "10 4 MONDAY Labour Day"},
            {"AU", "6 2 MONDAY King's Birthday"}};

    /**
     * Holidays come only from the three tables below, so lunar-calendar feasts such as Eid,
     * weekend substitute days and one-off holidays never appear, though real national calendars
     * include them.
     */
    static String holidays(String country, int year) {
        List<Object[]> days = new ArrayList<>();
        for (String[] row : FIXED) {
            if (!row[0].equals("*") && !row[0].equalsIgnoreCase(country)) continue;
            for (int i = 1; i < row.length; i++) {
                MonthDay md = MonthDay.parse("--" + row[i].substring(0, 5));
                days.add(new Object[]{md.atYear(year), row[i].substring(6)});
            }
        }
        LocalDate easter = easter(year);
        for (String[] row : EASTER) {
            if (!row[0].equalsIgnoreCase(country)) continue;
            for (int i = 1; i < row.length; i++) {
                String[] p = row[i].split(" ", 2);
                days.add(new Object[]{easter.plusDays(Integer.parseInt(p[0])), p[1]});
            }
        }
        for (String[] row : WEEKDAY) {
            if (!row[0].equalsIgnoreCase(country)) continue;
            for (int i = 1; i < row.length; i++) {
                String[] p = row[i].split(" ", 4);
                LocalDate first = LocalDate.of(year, Integer.parseInt(p[0]), 1);
                DayOfWeek dow = DayOfWeek.valueOf(p[2]);
                int n = Integer.parseInt(p[1]);
                LocalDate date = n < 0 ? first.with(TemporalAdjusters.lastInMonth(dow))
                        : first.with(TemporalAdjusters.dayOfWeekInMonth(n, dow));
                days.add(new Object[]{date, p[3]});
            }
        }
        days.sort(Comparator.comparing(d -> (LocalDate) d[0]));
        DateTimeFormatter us = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder("[");
        for (Object[] d : days) {
            LocalDate date = (LocalDate) d[0];
            if (sb.length() > 1) sb.append(',');
            sb.append(WeatherServer.obj("name", d[1], "country", country.toUpperCase(Locale.ROOT), "type", "National",
                    "date", date.format(us), "week_day", date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)));
        }
        return sb.append(']').toString();
    }

    /** Easter Sunday in the Gregorian calendar (anonymous Gregorian algorithm). */
    static LocalDate easter(int y) {
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451, month = (h + l - 7 * m + 114) / 31, day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(y, month, day);
    }

    static final double PERIOD = 12.4206 * 3600; // principal lunar semi-diurnal tide, seconds

    static String tides(Map<String, String> q, long now) {
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lon"));
        int days = q.containsKey("days") ? Integer.parseInt(q.get("days")) : 1;
        // High water follows the moon's passage, offset by the place's longitude and a local lag.
        double phase = ((-lng / 360.0) + WeatherServer.noise(lat, lng, 7, 0) * 0.5) * PERIOD;
        // Range depends only on the place, so every high and low tide there has the same height,
        // with no spring–neap cycle or diurnal inequality such as real tides show.
        double range = 0.8 + 4.0 * abs(sin(toRadians(lat))) * (0.5 + WeatherServer.noise(lat, lng, 8, 0));
        double first = ceil((now - phase) / (PERIOD / 2)) * (PERIOD / 2) + phase;
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'+0000'", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder();
        for (double t = first; t < now + days * 86400L; t += PERIOD / 2) {
            boolean high = Math.round((t - phase) / (PERIOD / 2)) % 2 == 0;
            long dt = (long) t;
            if (sb.length() > 0) sb.append(',');
            sb.append(WeatherServer.obj("dt", dt, "date", Instant.ofEpochSecond(dt).atOffset(ZoneOffset.UTC).format(iso),
                    "height", WeatherServer.r2((high ? 1 : -1) * range / 2), "type", high ? "High" : "Low"));
        }
        return "{\"status\":200,\"lat\":" + lat + ",\"lon\":" + lng + ",\"extremes\":[" + sb + "]}";
    }
}
