package fr.fenvara.tec.objects;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Objet représentant un passage en station
 */
public class Schedule implements Serializable {
    private long time;
    private String info;
    private String stopIdx;
    /**
     * When isInfo is true, info holds a message about the passage rather than an actual passage.
     */
    private boolean isInfo;

    /**
     * @param time    Horodate de passage, en millisecondes depuis le 1er janvier 1970, 00h00'00''
     * @param info    Information sur le passage
     * @param stopIdx ID de l'arrêt
     * @param isInfo  Détermine si c'est une information sur le passage, ou un passage effectif
     */
    public Schedule(long time, String info, String stopIdx, boolean isInfo) {
        this.time = time;
        this.info = info;
        this.stopIdx = stopIdx;
        this.isInfo = isInfo;
    }

    /**
     * @return Horodate de passage, en millisecondes depuis le 1er janvier 1970, 00h00'00''
     */
    public long getTime() {
        return time;
    }

    /**
     * @return Horodate de passage, au format {@code HH'h'mm}
     */
    public String getStringTime() {
        // Uses the device's default time zone, e.g. 08:30 gives "08h30".
        return new SimpleDateFormat("HH'h'mm").format(new Date(time));
    }

    /**
     * @return Information sur le passage
     */
    public String getInfo() {
        return info;
    }

    /**
     * @return ID de l'arrêt
     */
    public String getStopIdx() {
        return stopIdx;
    }

    /**
     * @return Détermine si c'est une information sur le passage, ou un passage effectif
     */
    public boolean isInfo() {
        return isInfo;
    }
}
