/*
 * Stand-in for the weather, geocoding, air-quality, astronomy and map-weather service that the
 * app's weatherHandler calls (the code never names it, and this machine can't reach one). Every
 * answer is computed from the request and the current time: pseudo-weather from latitude, season,
 * hour of day and hashes of place and time; sun times and positions from NOAA's solar equations;
 * the moon from a low-precision lunar theory; time zones from the nearest listed place, else from
 * the longitude. All GET, metric (°C, mm/h, m/s, hPa, km), times in epoch seconds:
 *   /forecast?lat=&lng=    forecast JSON: timezone, flags.units "si", currently, hourly.data
 *                          (169 hours from the current hour), daily.data (today and 7 days)
 *   /geocode?q=ADDRESS     "address;lat;lng;zone;countryCode" for a listed place (any comma part
 *                          of ADDRESS, case-insensitive), else 404
 *   /air?lat=&lng=         96 lines "EEE dd/MM/yyyy HH:mm;aqi;co;no;no2;o3;so2;pm2_5;pm10;nh3"
 *   /astronomy?lat=&lng=&date=yyyy-MM-dd   "sunrise;sunset;solar_noon;day_length;sun_alt;
 *                          sun_dist;sun_azimuth;moonrise;moonset;moon_alt;moon_dist;moon_azimuth;
 *                          moon_angle" (positions at the current time of day on that date)
 *   /point?lat=&lng=       "name;temperature;summary;precipIntensity;windSpeed"
 *   /area?lat=&lng=        16 lines "lat;lng;temperature;name;precipIntensity (-1 if dry);windSpeed"
 *   /holidays, /tides      public holidays and tide extremes: see HolidaysTides
 * Tests start it with start(port).
 */
package weatherserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static java.lang.Math.*;

public class WeatherServer {

    /** name, lat, lng, IANA zone, ISO country code */
    static final String[] PLACES = {
            "Dublin,53.3498,-6.2603,Europe/Dublin,IE", "Cork,51.8985,-8.4756,Europe/Dublin,IE",
            "London,51.5074,-0.1278,Europe/London,GB", "Paris,48.8566,2.3522,Europe/Paris,FR",
            "Berlin,52.52,13.405,Europe/Berlin,DE", "Madrid,40.4168,-3.7038,Europe/Madrid,ES",
            "Rome,41.9028,12.4964,Europe/Rome,IT", "Amsterdam,52.3676,4.9041,Europe/Amsterdam,NL",
            "Oslo,59.9139,10.7522,Europe/Oslo,NO", "Reykjavik,64.1466,-21.9426,Atlantic/Reykjavik,IS",
            "New York,40.7128,-74.006,America/New_York,US", "Chicago,41.8781,-87.6298,America/Chicago,US",
            "Los Angeles,34.0522,-118.2437,America/Los_Angeles,US",
            "Mountain View,37.3861,-122.0839,America/Los_Angeles,US",
            "Toronto,43.6532,-79.3832,America/Toronto,CA", "Mexico City,19.4326,-99.1332,America/Mexico_City,MX",
            "Sao Paulo,-23.5505,-46.6333,America/Sao_Paulo,BR",
            "Buenos Aires,-34.6037,-58.3816,America/Argentina/Buenos_Aires,AR",
            "Cape Town,-33.9249,18.4241,Africa/Johannesburg,ZA", "Nairobi,-1.2921,36.8219,Africa/Nairobi,KE",
            "Cairo,30.0444,31.2357,Africa/Cairo,EG", "Dubai,25.2048,55.2708,Asia/Dubai,AE",
            "Mumbai,19.076,72.8777,Asia/Kolkata,IN", "Singapore,1.3521,103.8198,Asia/Singapore,SG",
            "Tokyo,35.6762,139.6503,Asia/Tokyo,JP", "Sydney,-33.8688,151.2093,Australia/Sydney,AU",
            "Auckland,-36.8485,174.7633,Pacific/Auckland,NZ"};

    static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            String body;
            try {
                Map<String, String> q = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                body = answer(exchange.getRequestURI().getPath(), q);
                if (body == null) {
                    code = 404;
                    body = "not found";
                }
            } catch (Exception e) {
                code = 400;
                body = String.valueOf(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        return server;
    }

    static String answer(String path, Map<String, String> q) {
        if (path.equals("/geocode")) return geocode(q.get("q"));
        if (path.equals("/holidays")) return HolidaysTides.holidays(q.get("country"), Integer.parseInt(q.get("year")));
        if (path.equals("/tides")) return HolidaysTides.tides(q, System.currentTimeMillis() / 1000);
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        ZoneId z = zone(lat, lng);
        long now = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder();
        switch (path) {
            case "/forecast":
                return forecast(lat, lng, z, now);
            case "/air":
                ZonedDateTime hour = ZonedDateTime.now(z).truncatedTo(ChronoUnit.HOURS);
                for (int i = 0; i < 96; i++) sb.append(i > 0 ? "\n" : "").append(air(lat, lng, hour.plusHours(i), z));
                return sb.toString();
            case "/astronomy":
                return astronomy(lat, lng, LocalDate.parse(q.get("date")), z);
            case "/point":
                Weather w = weather(lat, lng, now);
                String near = nearby(lat, lng);
                return (near != null ? near : fmt("%.2f, %.2f", lat, lng)) + ";" + r2(w.temp) + ";" + summary(icon(w), w.rain) + ";" + r2(w.rain) + ";" + r2(w.wind);
            case "/area":
                for (int i = 0; i < 16; i++) {
                    double a = toRadians(45 * (i % 8)), r = i < 8 ? 0.4 : 0.9;
                    double pLat = lat + r * cos(a), pLng = lng + r * sin(a) / cos(toRadians(lat));
                    Weather p = weather(pLat, pLng, now);
                    String name = nearby(pLat, pLng);
                    sb.append(i > 0 ? "\n" : "").append(fmt("%.4f;%.4f;", pLat, pLng)).append(r2(p.temp)).append(';')
                            .append(name != null ? name : round(km(lat, lng, pLat, pLng)) + " km " + COMPASS[i % 8])
                            .append(';').append(r2(p.rain) > 0 ? String.valueOf(r2(p.rain)) : "-1").append(';').append(r2(p.wind));
                }
                return sb.toString();
        }
        return null;
    }

    // ---- places and zones

    static String geocode(String address) {
        for (String part : address.split(","))
            for (String row : PLACES) {
                String[] p = row.split(",");
                if (p[0].equalsIgnoreCase(part.trim()))
                    return p[0] + ", " + p[4] + ";" + p[1] + ";" + p[2] + ";" + p[3] + ";" + p[4];
            }
        return null;
    }

    /** The listed place nearest to lat/lng, as its split row, with its distance in km appended. */
    static String[] nearest(double lat, double lng) {
        String[] best = null;
        for (String row : PLACES) {
            String[] p = (row + ",0").split(",");
            p[5] = String.valueOf(km(lat, lng, Double.parseDouble(p[1]), Double.parseDouble(p[2])));
            if (best == null || Double.parseDouble(p[5]) < Double.parseDouble(best[5])) best = p;
        }
        return best;
    }

    static String nearby(double lat, double lng) {
        String[] p = nearest(lat, lng);
        return Double.parseDouble(p[5]) < 30 ? p[0] : null;
    }

    /** The nearest listed place's zone within 800 km, else the nautical zone of the longitude. */
    static ZoneId zone(double lat, double lng) {
        String[] p = nearest(lat, lng);
        // Within 800 km the nearest listed place's zone is used even across a border, unlike the
        // real zone map: Lisbon (38.72, -9.14) has no row of its own, its nearest listed place is
        // Madrid at about 500 km, so it gets Europe/Madrid (UTC+1 in winter), while its real zone
        // is Europe/Lisbon (UTC+0 in winter).
        if (Double.parseDouble(p[5]) < 800) return ZoneId.of(p[3]);
        // Beyond 800 km only the longitude decides, so political zones are not followed: Lhasa
        // (29.65, 91.1) is about 2,100 km from Mumbai, its nearest listed place, and 91.1 / 15
        // rounds to 6, giving "Etc/GMT-6" (the Etc names invert the sign, so this is UTC+6), while
        // the real zone there is Asia/Shanghai at UTC+8.
        long offset = round(lng / 15);
        return ZoneId.of(offset == 0 ? "UTC" : "Etc/GMT" + (offset > 0 ? "-" : "+") + abs(offset));
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = pow(sin(toRadians(lat2 - lat1) / 2), 2)
                + cos(toRadians(lat1)) * cos(toRadians(lat2)) * pow(sin(toRadians(lng2 - lng1) / 2), 2);
        return 12742 * asin(sqrt(a));
    }

    // ---- pseudo-weather

    /** One moment's weather. */
    static class Weather {
        long t;
        double temp, feel, hum, cloud, prob, rain, wind, gust, pressure, sunAlt;
        int bearing, uv;
    }

    /** Repeatable value in [0,1) for a place, a channel and a knot (a time step). */
    static double noise(double lat, double lng, int channel, long knot) {
        long h = round(lat * 100) * 73856093L ^ round(lng * 100) * 19349663L ^ channel * 83492791L ^ knot * 2654435761L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }

    /** noise made continuous: cosine-interpolated between whole knots of x. */
    static double smooth(double lat, double lng, int channel, double x) {
        long k = (long) floor(x);
        double f = (1 - cos(PI * (x - k))) / 2;
        return noise(lat, lng, channel, k) * (1 - f) + noise(lat, lng, channel, k + 1) * f;
    }

    static double clamp(double v) {
        return max(0, min(1, v));
    }

    static Weather weather(double lat, double lng, long t) {
        Weather w = new Weather();
        w.t = t;
        double h = t / 3600.0, dayOfYear = t / 86400.0 % 365.2422;
        double solarHour = ((t % 86400) / 3600.0 + lng / 15 + 48) % 24;
        w.cloud = clamp(smooth(lat, lng, 1, h / 12) * 1.4 - 0.2);
        double wet = clamp((w.cloud - 0.5) * 2) * smooth(lat, lng, 2, h / 4);
        w.prob = clamp(wet * 1.3);
        w.rain = wet > 0.35 ? (wet - 0.35) * 8 * smooth(lat, lng, 3, h / 2) : 0;
        w.sunAlt = sun(lat, lng, t)[0];
        // yearly mean from latitude, seasons peaking in late July (late January in the south),
        // afternoon peak damped by clouds, a few days' drift
        w.temp = 27 - 0.006 * lat * lat + 0.15 * lat * cos(2 * PI * (dayOfYear - 200) / 365.2422)
                + (2 + 3 * (1 - w.cloud)) * cos(2 * PI * (solarHour - 15) / 24)
                + (smooth(lat, lng, 4, h / 24) - 0.5) * 6 - 3 * w.prob;
        w.hum = clamp(0.45 + 0.3 * w.cloud + 0.1 * cos(2 * PI * (solarHour - 5) / 24) + 0.15 * wet);
        w.wind = 0.5 + 9 * pow(smooth(lat, lng, 5, h / 8), 2) + 3 * wet;
        w.gust = w.wind * (1.3 + 0.5 * smooth(lat, lng, 6, h / 3));
        w.bearing = (int) (smooth(lat, lng, 7, h / 24) * 720) % 360;
        // Steadman's apparent temperature (shade)
        w.feel = w.temp + 0.33 * w.hum * 6.105 * exp(17.27 * w.temp / (237.7 + w.temp)) - 0.7 * w.wind - 4;
        w.uv = (int) round(12 * pow(max(0, sin(toRadians(w.sunAlt))), 2) * (1 - 0.6 * w.cloud));
        w.pressure = 1013 + (smooth(lat, lng, 8, h / 24) - 0.5) * 30 - 10 * wet;
        return w;
    }

    static String icon(Weather w) {
        boolean day = w.sunAlt > 0;
        if (w.rain >= 0.1) return w.temp <= 0 ? "snow" : w.temp <= 2 ? "sleet" : "rain";
        if (w.hum > 0.93 && w.wind < 3) return "fog";
        if (w.wind >= 10) return "wind";
        if (w.cloud > 0.75) return "cloudy";
        if (w.cloud > 0.3) return day ? "partly-cloudy-day" : "partly-cloudy-night";
        return day ? "clear-day" : "clear-night";
    }

    static String summary(String icon, double rain) {
        switch (icon) {
            case "rain": return rain < 2.5 ? "Light rain" : rain < 7.6 ? "Rain" : "Heavy rain";
            case "snow": return "Snow";
            case "sleet": return "Sleet";
            case "fog": return "Foggy";
            case "wind": return "Windy";
            case "cloudy": return "Overcast";
            case "clear-day": case "clear-night": return "Clear";
        }
        return "Partly cloudy";
    }

    static double r2(double v) {
        return round(v * 100) / 100.0;
    }

    static String fmt(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    /** A JSON object from key, value pairs; a null value leaves its key out. */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            sb.append(sb.length() > 1 ? "," : "").append('"').append(kv[i]).append("\":")
                    .append(kv[i + 1] instanceof String ? "\"" + kv[i + 1] + "\"" : kv[i + 1]);
        }
        return sb.append('}').toString();
    }

    static String hourJson(Weather w) {
        String icon = icon(w);
        return obj("time", w.t, "summary", summary(icon, w.rain), "icon", icon, "precipIntensity", r2(w.rain),
                "precipProbability", r2(w.prob), "temperature", r2(w.temp), "apparentTemperature", r2(w.feel),
                "humidity", r2(w.hum), "windSpeed", r2(w.wind), "windGust", r2(w.gust), "windBearing", w.bearing,
                "cloudCover", r2(w.cloud), "uvIndex", w.uv);
    }

    static String dayJson(double lat, double lng, LocalDate date, ZoneId z) {
        long start = date.atStartOfDay(z).toEpochSecond(), topTime = 0;
        // the day as a whole: means of the hours, the highest gust, chance of rain and UV
        Weather day = new Weather();
        day.sunAlt = 1;
        double high = -99, low = 99, feel = -99, top = 0;
        for (int i = 0; i < 24; i++) {
            Weather w = weather(lat, lng, start + i * 3600L);
            high = max(high, w.temp);
            low = min(low, w.temp);
            feel = max(feel, w.feel);
            if (w.rain > top) {
                top = w.rain;
                topTime = w.t;
            }
            day.temp += w.temp / 24;
            day.hum += w.hum / 24;
            day.cloud += w.cloud / 24;
            day.wind += w.wind / 24;
            day.rain += w.rain / 24;
            day.pressure += w.pressure / 24;
            day.gust = max(day.gust, w.gust);
            day.prob = max(day.prob, w.prob);
            day.uv = max(day.uv, w.uv);
        }
        String icon = icon(day);
        int topHour = Instant.ofEpochSecond(topTime).atZone(z).getHour();
        String summary = summary(icon, top) + (day.rain < 0.1 ? " throughout the day."
                : topHour < 12 ? " in the morning." : topHour < 18 ? " in the afternoon." : " in the evening.");
        long[] sun = sunTimes(lat, lng, date);
        return obj("time", start, "summary", summary, "icon", icon, "sunriseTime", sun[0], "sunsetTime", sun[2],
                "moonPhase", r2(((start / 86400.0 + 2440588 - 2451550.26) / 29.530588853 % 1 + 1) % 1),
                "precipIntensity", r2(day.rain), "precipIntensityMaxTime", top > 0 ? topTime : null,
                "precipProbability", r2(day.prob), "temperatureHigh", r2(high), "temperatureLow", r2(low),
                "apparentTemperatureHigh", r2(feel), "humidity", r2(day.hum), "windSpeed", r2(day.wind), "windGust", r2(day.gust),
                "cloudCover", r2(day.cloud), "visibility", r2(icon.equals("fog") ? 1 : 16 - 8 * day.prob),
                "pressure", r2(day.pressure), "uvIndex", day.uv);
    }

    static String forecast(double lat, double lng, ZoneId z, long now) {
        ZonedDateTime hour = ZonedDateTime.now(z).truncatedTo(ChronoUnit.HOURS);
        StringBuilder hourly = new StringBuilder(), daily = new StringBuilder();
        for (int i = 0; i < 169; i++) hourly.append(i > 0 ? "," : "").append(hourJson(weather(lat, lng, hour.plusHours(i).toEpochSecond())));
        for (int i = 0; i < 8; i++) daily.append(i > 0 ? "," : "").append(dayJson(lat, lng, hour.toLocalDate().plusDays(i), z));
        return "{\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"timezone\":\"" + z.getId() + "\",\"flags\":{\"units\":\"si\"},"
                + "\"currently\":" + hourJson(weather(lat, lng, now)) + ",\"hourly\":{\"data\":[" + hourly + "]},\"daily\":{\"data\":[" + daily + "]}}";
    }

    /** One hour's air: pollution of the place, rush hours and sunshine raise it, wind and rain lower it (µg/m3). */
    static String air(double lat, double lng, ZonedDateTime time, ZoneId z) {
        long t = time.toEpochSecond();
        Weather w = weather(lat, lng, t);
        int hour = time.getHour();
        double traffic = 1 + 0.6 * (exp(-pow(hour - 8, 2) / 4) + exp(-pow(hour - 18, 2) / 4));
        double mix = (0.4 + 2 * pow(noise(lat, lng, 9, 0), 2)) * traffic * 4 / (2 + w.wind) * (1 - 0.5 * w.prob)
                * (0.6 + 0.8 * smooth(lat, lng, 10, t / 43200.0));
        double co = 230 * mix, no = 2 * mix * traffic, no2 = 18 * mix, so2 = 4 * mix, pm25 = 14 * mix, pm10 = 20 * mix, nh3 = 2 * mix;
        double o3 = 40 + 60 * max(0, sin(toRadians(w.sunAlt))) * (1 - w.cloud) + 20 * smooth(lat, lng, 11, t / 86400.0);
        int aqi = max(max(level(pm25, 10, 25, 50, 75), level(pm10, 20, 50, 100, 200)), max(level(o3, 60, 100, 140, 180), level(no2, 40, 70, 150, 200)));
        return time.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH))
                + fmt(";%d;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f", aqi, co, no, no2, o3, so2, pm25, pm10, nh3);
    }

    /** 1 to 5: how many of the 4 limits v reaches, plus one. */
    static int level(double v, double... limits) {
        int i = 0;
        while (i < 4 && v >= limits[i]) i++;
        return i + 1;
    }

    // ---- sun and moon

    /** {declination (deg), equation of time (min), distance (AU)} of the sun at Julian day jd (NOAA). */
    static double[] solar(double jd) {
        double T = (jd - 2451545) / 36525;
        double l0 = toRadians((280.46646 + T * (36000.76983 + T * 0.0003032)) % 360);
        double m = toRadians(357.52911 + T * (35999.05029 - 0.0001537 * T));
        double e = 0.016708634 - T * (0.000042037 + 0.0000001267 * T);
        double c = sin(m) * (1.914602 - T * (0.004817 + 0.000014 * T)) + sin(2 * m) * (0.019993 - 0.000101 * T) + sin(3 * m) * 0.000289;
        double distance = 1.000001018 * (1 - e * e) / (1 + e * cos(m + toRadians(c)));
        double omega = toRadians(125.04 - 1934.136 * T);
        double lambda = toRadians(toDegrees(l0) + c - 0.00569 - 0.00478 * sin(omega));
        double eps = toRadians(23 + (26 + (21.448 - T * (46.815 + T * (0.00059 - T * 0.001813))) / 60) / 60 + 0.00256 * cos(omega));
        double y = pow(tan(eps / 2), 2);
        double eqTime = 4 * toDegrees(y * sin(2 * l0) - 2 * e * sin(m) + 4 * e * y * sin(m) * cos(2 * l0)
                - 0.5 * y * y * sin(4 * l0) - 1.25 * e * e * sin(2 * m));
        return new double[]{toDegrees(asin(sin(eps) * sin(lambda))), eqTime, distance};
    }

    /** {altitude, azimuth from north, parallactic angle} in degrees for declination dec and hour angle h (radians). */
    static double[] horizon(double lat, double dec, double h) {
        double p = toRadians(lat);
        return new double[]{toDegrees(asin(sin(p) * sin(dec) + cos(p) * cos(dec) * cos(h))),
                (toDegrees(atan2(sin(h), cos(h) * sin(p) - tan(dec) * cos(p))) + 540) % 360,
                toDegrees(atan2(sin(h), tan(p) * cos(dec) - sin(dec) * cos(h)))};
    }

    /** {altitude, azimuth, parallactic angle, distance (km)} of the sun at epoch second t. */
    static double[] sun(double lat, double lng, long t) {
        double[] s = solar(t / 86400.0 + 2440587.5);
        double hourAngle = ((t % 86400) / 60.0 + s[1] + 4 * lng) / 4 - 180;
        double[] pos = horizon(lat, toRadians(s[0]), toRadians(hourAngle));
        return new double[]{pos[0], pos[1], pos[2], s[2] * 149597870.7};
    }

    /** {sunrise, solar noon, sunset} in epoch seconds on a date at a place; a polar day or night gives noon -/+ 12 h or noon. */
    static long[] sunTimes(double lat, double lng, LocalDate date) {
        long midnight = date.toEpochDay() * 86400;
        double[] s = solar(date.toEpochDay() + 2440588 - lng / 360);
        double noon = 720 - 4 * lng - s[1];
        double ha = toDegrees(acos(max(-1, min(1, cosHourAngle(lat, s[0])))));
        return new long[]{midnight + round((noon - 4 * ha) * 60), midnight + round(noon * 60), midnight + round((noon + 4 * ha) * 60)};
    }

    static double cosHourAngle(double lat, double dec) {
        return cos(toRadians(90.833)) / (cos(toRadians(lat)) * cos(toRadians(dec))) - tan(toRadians(lat)) * tan(toRadians(dec));
    }

    /** {altitude, azimuth, parallactic angle, distance (km)} of the moon at epoch second t. */
    static double[] moon(double lat, double lng, long t) {
        double d = t / 86400.0 - 10957.5;
        double l = toRadians(218.316 + 13.176396 * d), m = toRadians(134.963 + 13.064993 * d), f = toRadians(93.272 + 13.229350 * d);
        double lon = l + toRadians(6.289) * sin(m), b = toRadians(5.128) * sin(f), e = toRadians(23.4397);
        double ra = atan2(sin(lon) * cos(e) - tan(b) * sin(e), cos(lon));
        double dec = asin(sin(b) * cos(e) + cos(b) * sin(e) * sin(lon));
        double[] pos = horizon(lat, dec, toRadians(280.16 + 360.9856235 * d + lng) - ra);
        return new double[]{pos[0], pos[1], pos[2], 385001 - 20905 * cos(m)};
    }

    static String astronomy(double lat, double lng, LocalDate date, ZoneId z) {
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
        long[] times = sunTimes(lat, lng, date);
        boolean polar = abs(cosHourAngle(lat, solar(date.toEpochDay() + 2440588 - lng / 360)[0])) > 1;
        String[] sun = new String[3];
        for (int i = 0; i < 3; i++) sun[i] = polar && i != 1 ? "-:-" : Instant.ofEpochSecond(times[i]).atZone(z).format(hhmm);
        long length = times[2] - times[0];
        // moonrise and moonset: where the altitude crosses +0.133° during the local day, in 10-minute steps
        String[] moonTimes = {"-:-", "-:-"};
        long start = date.atStartOfDay(z).toEpochSecond();
        double before = moon(lat, lng, start)[0] - 0.133;
        for (long t = start + 600; t <= start + 86400; t += 600) {
            double now = moon(lat, lng, t)[0] - 0.133;
            if ((before < 0) != (now < 0))
                moonTimes[now < 0 ? 1 : 0] = Instant.ofEpochSecond(t - 600 + round(600 * before / (before - now))).atZone(z).format(hhmm);
            before = now;
        }
        long at = ZonedDateTime.now(z).toLocalTime().atDate(date).atZone(z).toEpochSecond();
        double[] s = sun(lat, lng, at), m = moon(lat, lng, at);
        return sun[0] + ";" + sun[2] + ";" + sun[1] + ";" + fmt("%02d:%02d", length / 3600, length / 60 % 60)
                + fmt(";%.2f;%.2f;%.2f;", s[0], s[3], s[1]) + moonTimes[0] + ";" + moonTimes[1]
                + fmt(";%.2f;%.2f;%.2f;%.2f", m[0], m[3], m[1], m[2]);
    }
}
