package de.quaviren.sic.Classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Klasse ConnectionHelper
 * Hilfsmethoden für die Verbindung zum Webserver
 */

public class ConnectionHelper {
    //Format der Zeitpunkte, die der Webserver sendet
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * hashMapToPostParams
     * Setzt die Parameter als "key=value" durch "&" getrennt zusammen. Die Werte werden nicht
     * codiert, das übernimmt der Aufrufer.
     *
     * @param params Parameter mit ihren Werten
     * @return Parameter als String für den Body oder die URL
     */
    public static String hashMapToPostParams(Map<String, String> params) {
        // Entries are joined in the map's iteration order. An empty map gives an empty string, and
        // no leading "&" is ever written.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (result.length() > 0)
                result.append('&');
            result.append(param.getKey()).append('=').append(param.getValue());
        }
        return result.toString();
    }

    /**
     * formatDate
     * Wandelt einen Zeitpunkt des Webservers in Datum und Uhrzeit um, z.B. "26.10.2017 14:05"
     *
     * @param timestamp Zeitpunkt im Format SERVER_DATE_FORMAT
     * @return formatierter Zeitpunkt, bei unbekanntem Format der Zeitpunkt selbst
     */
    public static String formatDate(String timestamp) {
        return reformat(timestamp, "dd.MM.yyyy HH:mm");
    }

    /**
     * dateToTime
     * Wandelt einen Zeitpunkt des Webservers in die Uhrzeit um, z.B. "14:05"
     *
     * @param timestamp Zeitpunkt im Format SERVER_DATE_FORMAT
     * @return Uhrzeit, bei unbekanntem Format der Zeitpunkt selbst
     */
    public static String dateToTime(String timestamp) {
        return reformat(timestamp, "HH:mm");
    }

    private static String reformat(String timestamp, String pattern) {
        try {
            // Each call creates its own formatters, because SimpleDateFormat is not thread-safe.
            // Seconds are dropped from the output, and parse ignores any text after the seconds.
            return new SimpleDateFormat(pattern, Locale.GERMANY).format(new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.GERMANY).parse(timestamp));
        } catch (ParseException e) {
            // A value that does not match SERVER_DATE_FORMAT is returned as it came.
            return timestamp;
        }
    }
}
