package fr.fenvara.tec.objects;

import java.io.Serializable;

/**
 * Objet représentant une ligne de transport
 */
public class Line implements Serializable {
    private String lineName;
    private String lineCode;
    private String lineIdx;
    private String forward;
    private String backward;

    /**
     * Not set by either constructor, so these stay null until their setters are called.
     */
    private String sensId;
    private String sensName;

    /**
     * @param lineCode  Nom court de la ligne
     * @param lineName  Nom long de la ligne
     * @param lineIdx   ID de la ligne
     * @param forward   Arrivée d'un sens
     * @param backward  Arrivée du sens inverse
     */
    public Line(String lineCode, String lineName, String lineIdx, String forward, String backward) {
        // The constructor takes the code before the name, the reverse of the field order.
        this.lineCode = lineCode;
        this.lineName = lineName;
        this.lineIdx = lineIdx;
        this.forward = forward;
        this.backward = backward;
    }

    /**
     * @param lineCode Nom court de la ligne
     * @param lineName Nom long de la ligne
     * @param lineIdx  ID de la ligne
     * @param forward  Arrivée d'un sens
     */
    public Line(String lineCode, String lineName, String lineIdx, String forward) {
        // A one-direction line gets "" for backward, never null.
        this(lineCode, lineName, lineIdx, forward, "");
    }

    /**
     * @return Nom long de la ligne
     */
    public String getLineName() {
        return lineName;
    }

    /**
     * @return Nom court de la ligne
     */
    public String getLineCode() {
        return lineCode;
    }

    /**
     * @return ID de la ligne
     */
    public String getLineIdx() {
        return lineIdx;
    }

    /**
     * @return Arrivée d'un sens
     */
    public String getForward() {
        return forward;
    }

    /**
     * @return Arrivée du sens inverse
     */
    public String getBackward() {
        return backward;
    }

    /**
     * @return ID du sens demandé
     */
    public String getSensId() {
        return sensId;
    }

    /**
     * @param sensId ID du sens demandé
     */
    public void setSensId(String sensId) {
        this.sensId = sensId;
    }

    /**
     * @return Nom du sens demandé
     */
    public String getSensName() {
        return sensName;
    }

    /**
     * @param sensName Nom du sens demandé
     */
    public void setSensName(String sensName) {
        this.sensName = sensName;
    }

    @Override
    public String toString() {
        // e.g. code "12" and name "Gare" give "12 - Gare".
        return lineCode + " - " + lineName;
    }

}
