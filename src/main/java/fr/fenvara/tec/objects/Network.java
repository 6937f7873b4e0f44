package fr.fenvara.tec.objects;

import java.io.Serializable;

/**
 * Objet représentant un réseau de transport
 */
public class Network implements Serializable {
    /**
     * Serializable so it can be put in a fragment's argument Bundle, as NetworkMap does.
     */
    private String city;
    private String name;
    private String map;
    private String url;
    // Code du réseau
    private String code;
    // Identifiant du réseau
    private String id;

    /**
     * @param id   Identifiant du réseau
     * @param city Nom de la ville
     * @param name Nom du réseau
     * @param map  Carte du réseau
     * @param url  URL du réseau
     * @param code Code du réseau
     */
    public Network(String id, String city, String name, String map, String url, String code) {
        // Argument order is id, city, name, map, url, code, and no value is checked.
        this.id = id;
        this.city = city;
        this.name = name;
        this.map = map;
        this.url = url;
        this.code = code;
    }

    /**
     * @return Code du réseau
     */
    public String getCode() {
        return code;
    }

    /**
     * @return Identifiant du réseau
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return Nom de la ville
     */
    public String getCity() {
        return city;
    }

    /**
     * @return Nom du réseau
     */
    public String getName() {
        return name;
    }

    /**
     * @return Carte du réseau
     */
    public String getMap() {
        return map;
    }

    /**
     * @return URL du réseau
     */
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // e.g. city "Nantes" and name "Bus" give "Nantes - Bus".
        return city + " - " + name;
    }
}
