package fr.fenvara.tec.objects;

/**
 * Objet représentant un arrêt favori
 */
public class Favori {
    /**
     * One network, line and stop triple. Unlike its three members, this class is not Serializable.
     */
    private Network network;
    private Line line;
    private Stop stop;

    /**
     * @param network Réseau
     * @param line    Ligne
     * @param stop    Arrêt
     */
    public Favori(Network network, Line line, Stop stop) {
        this.network = network;
        this.line = line;
        this.stop = stop;
    }

    /**
     * @return Réseau
     */
    public Network getNetwork() {
        return network;
    }

    /**
     * @return Ligne
     */
    public Line getLine() {
        return line;
    }

    /**
     * @return Arrêt
     */
    public Stop getStop() {
        return stop;
    }
}
