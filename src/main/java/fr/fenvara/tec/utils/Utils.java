package fr.fenvara.tec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Outils communs : connexion, dates et premier lancement
 */
public final class Utils {
    private static final String FIRST_LAUNCH = "first_launch";
    /**
     * Format des dates échangées avec le serveur, e.g. "2026|12|17".
     */
    private static final String DATE = "yyyy|MM|dd";

    private Utils() {
    }

    /**
     * @return Type de la connexion active plus un (ConnectivityManager.TYPE_MOBILE vaut 0), "0"
     * sans connexion
     */
    public static String getDataType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? String.valueOf(info.getType() + 1) : "0";
    }

    /**
     * @return Connexion HTTP GET vers l'adresse donnée
     */
    public static HttpURLConnection getConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("GET");
        return connection;
    }

    /**
     * @return Corps de la réponse, lu en UTF-8
     */
    public static String readFromStream(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * @return Date au format {@code yyyy|MM|dd}
     */
    public static String getDate(long time) {
        return new SimpleDateFormat(DATE).format(new Date(time));
    }

    /**
     * @param date Date au format {@code yyyy|MM|dd}
     * @return Minuit de ce jour, en millisecondes
     */
    public static long getDateTimeStamp(String date) {
        return parse(date).getTime();
    }

    /**
     * @param date Date au format {@code yyyy|MM|dd}
     * @return Date au format {@code dd/MM/yyyy}
     */
    public static String getDateTitle(String date) {
        return new SimpleDateFormat("dd/MM/yyyy").format(parse(date));
    }

    /**
     * @return Heure au format {@code HH'h'mm}
     */
    public static String getTimeFav(long time) {
        return new SimpleDateFormat("HH'h'mm").format(new Date(time));
    }

    /**
     * @return Lettre de rang i : 0 donne "A", 1 donne "B"...
     */
    public static String toChar(int i) {
        return String.valueOf((char) ('A' + i));
    }

    public static boolean isFirstLaunch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_LAUNCH, true);
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat(DATE).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }
}
