package fr.fenvara.tec.objects;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Objet représentant un horodate terminus
 */
public class EndOfCourse implements Serializable {
    /**
     * Milliseconds since the epoch.
     */
    private long time;
    private String stopName;
    private String stopIdx;

    /**
     * @param time     Horodate de passage, en millisecondes depuis le 1er janvier 1970, 00h00'00''
     * @param stopName Nom de l'arrêt
     * @param stopIdx  ID de l'arrêt
     */
    public EndOfCourse(long time, String stopName, String stopIdx) {
        this.time = time;
        this.stopName = stopName;
        this.stopIdx = stopIdx;
    }

    /**
     * @return Horodate de passage, en millisecondes depuis le 1er janvier 1970, 00h00'00''
     */
    public long getTime() {
        return time;
    }

    /**
     * @return Nom de l'arrêt
     */
    public String getStopName() {
        return stopName;
    }

    /**
     * @return ID de l'arrêt
     */
    public String getStopIdx() {
        return stopIdx;
    }

    /**
     * @return Horodate de passage, au format {@code HH'h'mm}
     */
    public String getStringTime() {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe. The
        // time uses the device's default time zone, e.g. 14:05 gives "14h05".
        return new SimpleDateFormat("HH'h'mm").format(new Date(time));
    }
}
