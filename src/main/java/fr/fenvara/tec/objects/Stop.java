package fr.fenvara.tec.objects;

import java.io.Serializable;

/**
 * Objet représentant un arrêt
 */
public class Stop implements Serializable {
    private String stopName;
    private String stopIdx;
    /**
     * Coordinates are kept as strings, and "" means absent.
     */
    private String xCoord;
    private String yCoord;

    /**
     * @param stopIdx  ID de l'arrêt
     * @param stopName Nom de l'arrêt
     * @param xCoord   Coordonnée X de l'arrêt
     * @param yCoord   Coordonnée Y de l'arrêt
     */
    public Stop(String stopIdx, String stopName, String xCoord, String yCoord) {
        this.stopIdx = stopIdx;
        this.stopName = stopName;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
    }

    /**
     * @param stopIdx  ID de l'arrêt
     * @param stopName Nom de l'arrêt
     */
    public Stop(String stopIdx, String stopName) {
        // Both coordinates are set to "", so hasCoords() returns false.
        this(stopIdx, stopName, "", "");
    }

    /**
     * @return ID de l'arrêt
     */
    public String getStopIdx() {
        return stopIdx;
    }

    /**
     * @return Nom de l'arrêt
     */
    public String getStopName() {
        return stopName;
    }

    /**
     * @return Coordonnée X de l'arrêt
     */
    public String getxCoord() {
        return xCoord;
    }

    /**
     * @return Coordonnée Y de l'arrêt
     */
    public String getyCoord() {
        return yCoord;
    }

    /**
     * @return Si l'arrêt possède des coordonnées ou non
     */
    public boolean hasCoords() {
        // Both coordinates must be non-empty, e.g. ("4.35", "") gives false. A null coordinate
        // throws NullPointerException.
        return !xCoord.equals("") && !yCoord.equals("");
    }

    @Override
    public String toString() {
        return stopName;
    }

}
