/*
 * Keeps the chosen network's id, the profile network and the favourite stops in the private
 * "city_networks" preferences, the last two as JSON text. Every read parses the stored string
 * again and every write rewrites the whole value, so there is no cache to keep in step. Favourites
 * live in one JSON array in insertion order. getFavoris, indexOf and removeFavoris rely on that
 * order, since an index found in the unfiltered list is used directly on the array. JSON failures
 * are rethrown as IllegalStateException.
 */
package fr.fenvara.tec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import fr.fenvara.tec.objects.Favori;
import fr.fenvara.tec.objects.Line;
import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.objects.Stop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Réseau choisi par l'utilisateur (profil) et arrêts favoris, gardés dans les préférences de
 * l'application
 */
public final class CityNetworks {
    private static final String PREFS = "city_networks";
    private static final String SELECTED_ID = "selected_city_network_id";
    private static final String PROFILE = "profile";
    private static final String FAVORIS = "favoris";

    private CityNetworks() {
    }

    public static int getSelectedCityNetworkId(Context context) {
        // Returns -1 while no network has been chosen.
        return prefs(context).getInt(SELECTED_ID, -1);
    }

    public static void setSelectedCityNetworkId(Context context, int id) {
        prefs(context).edit().putInt(SELECTED_ID, id).apply();
    }

    public static void registProfile(Context context, Network network) {
        try {
            // The whole network is stored, not only its id, so getProfile can rebuild it from the
            // preferences alone.
            prefs(context).edit().putString(PROFILE, toJson(network).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return Réseau du profil, null s'il n'y en a pas encore
     */
    public static Network getProfile(Context context) {
        String profile = prefs(context).getString(PROFILE, null);
        try {
            return profile == null ? null : network(new JSONObject(profile));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param perProfile Vrai pour ne garder que les favoris du réseau du profil
     */
    public static List<Favori> getFavoris(Context context, boolean perProfile) {
        List<Favori> favoris = new ArrayList<>();
        Network profile = getProfile(context);
        try {
            JSONArray all = favorisJson(context);
            for (int i = 0; i < all.length(); i++) {
                JSONObject f = all.getJSONObject(i);
                Network network = network(f.getJSONObject("network"));
                // With perProfile false every entry is kept. With it true, only entries whose
                // network id equals the profile's are kept, and none at all while there is no
                // profile. Example: favourites of networks "7" and "1" with profile "1" give one
                // entry when filtered and two otherwise, in stored order.
                if (!perProfile || (profile != null && network.getId().equals(profile.getId()))) {
                    favoris.add(new Favori(network, line(f.getJSONObject("line")), stop(f.getJSONObject("stop"))));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return favoris;
    }

    public static boolean hadFavoris(Context context, boolean perProfile) {
        return !getFavoris(context, perProfile).isEmpty();
    }

    /**
     * Deux favoris sont les mêmes quand réseau, ligne, sens et arrêt le sont.
     */
    public static boolean isFavoris(Context context, Favori favori) {
        return indexOf(context, favori) != -1;
    }

    public static void registFavoris(Context context, Favori favori) {
        try {
            JSONObject f = new JSONObject();
            f.put("network", toJson(favori.getNetwork()));
            Line line = favori.getLine();
            // Each value must be non-null: org.json's put drops a key given null, and the matching
            // getString in line() or stop() would then throw when the list is read back.
            f.put("line", new JSONObject().put("code", line.getLineCode()).put("name", line.getLineName())
                    .put("idx", line.getLineIdx()).put("forward", line.getForward())
                    .put("backward", line.getBackward()).put("sens_id", line.getSensId())
                    .put("sens_name", line.getSensName()));
            Stop stop = favori.getStop();
            f.put("stop", new JSONObject().put("idx", stop.getStopIdx()).put("name", stop.getStopName())
                    .put("x", stop.getxCoord()).put("y", stop.getyCoord()));
            // The entry is appended at the end of the stored array with no equality check, so
            // registering the same favourite twice stores it twice; isFavoris tells whether one is
            // already there.
            save(context, favorisJson(context).put(f));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void removeFavoris(Context context, Favori favori) {
        // indexOf searches the unfiltered list, whose positions match those of the stored array,
        // so the index removes the right JSON entry. Only the first match goes, and nothing is
        // written when none matches.
        int index = indexOf(context, favori);
        if (index != -1) {
            JSONArray all = favorisJson(context);
            all.remove(index);
            save(context, all);
        }
    }

    private static int indexOf(Context context, Favori favori) {
        List<Favori> all = getFavoris(context, false);
        for (int i = 0; i < all.size(); i++) {
            Favori f = all.get(i);
            // Equality is by ids only: network id, line idx, direction (sens) id and stop idx.
            // Names and coordinates are not compared.
            if (f.getNetwork().getId().equals(favori.getNetwork().getId())
                    && f.getLine().getLineIdx().equals(favori.getLine().getLineIdx())
                    && f.getLine().getSensId().equals(favori.getLine().getSensId())
                    && f.getStop().getStopIdx().equals(favori.getStop().getStopIdx())) {
                return i;
            }
        }
        return -1;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray favorisJson(Context context) {
        try {
            // With nothing stored yet, this reads as an empty array.
            return new JSONArray(prefs(context).getString(FAVORIS, "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void save(Context context, JSONArray favoris) {
        prefs(context).edit().putString(FAVORIS, favoris.toString()).apply();
    }

    private static JSONObject toJson(Network network) throws JSONException {
        return new JSONObject().put("id", network.getId()).put("city", network.getCity())
                .put("name", network.getName()).put("map", network.getMap())
                .put("url", network.getUrl()).put("code", network.getCode());
    }

    private static Network network(JSONObject n) throws JSONException {
        return new Network(n.getString("id"), n.getString("city"), n.getString("name"),
                n.getString("map"), n.getString("url"), n.getString("code"));
    }

    private static Line line(JSONObject l) throws JSONException {
        Line line = new Line(l.getString("code"), l.getString("name"), l.getString("idx"),
                l.getString("forward"), l.getString("backward"));
        // The direction id and name are not constructor arguments, so they are set after building
        // the line.
        line.setSensId(l.getString("sens_id"));
        line.setSensName(l.getString("sens_name"));
        return line;
    }

    private static Stop stop(JSONObject s) throws JSONException {
        return new Stop(s.getString("idx"), s.getString("name"), s.getString("x"), s.getString("y"));
    }
}
