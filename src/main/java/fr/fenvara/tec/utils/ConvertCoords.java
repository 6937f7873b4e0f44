package fr.fenvara.tec.utils;

/**
 * Conversion de coordonnées Lambert II étendu (NTF, EPSG:27572, en mètres) vers WGS84 (en degrés)
 */
public final class ConvertCoords {

    // Ellipsoïde Clarke 1880 IGN (NTF)
    private static final double NTF_A = 6378249.2;
    private static final double NTF_B = 6356515.0;
    private static final double NTF_E2 = (NTF_A * NTF_A - NTF_B * NTF_B) / (NTF_A * NTF_A);
    private static final double NTF_E = Math.sqrt(NTF_E2);

    // Ellipsoïde WGS84
    private static final double WGS_A = 6378137.0;
    private static final double WGS_F = 1 / 298.257223563;
    private static final double WGS_E2 = WGS_F * (2 - WGS_F);

    // Lambert II étendu : parallèle d'origine 52 grades, facteur d'échelle, fausses origines
    private static final double LAT0 = Math.toRadians(46.8);
    private static final double K0 = 0.99987742;
    private static final double X0 = 600000.0;
    private static final double Y0 = 2200000.0;

    // Méridien de Paris par rapport à Greenwich : 2°20'14,025" E
    private static final double PARIS = Math.toRadians(2 + 20 / 60.0 + 14.025 / 3600.0);

    // Translation NTF vers WGS84, en mètres
    private static final double TX = -168.0;
    private static final double TY = -60.0;
    private static final double TZ = 320.0;

    private static final double EPS = 1e-12;

    // Constantes de la projection conique conforme tangente
    private static final double N = Math.sin(LAT0);
    private static final double R0 = NTF_A * K0 * Math.cos(LAT0)
            / Math.sqrt(1 - NTF_E2 * Math.sin(LAT0) * Math.sin(LAT0)) / N;
    private static final double T0 = isometricT(LAT0);

    private ConvertCoords() {
    }

    /**
     * @param x Coordonnée X en Lambert II étendu (mètres)
     * @param y Coordonnée Y en Lambert II étendu (mètres)
     * @return {longitude, latitude} en degrés WGS84 (longitude par rapport à Greenwich)
     */
    public static double[] Lamb_WGS84(double x, double y) {
        // 1. Lambert inverse : coordonnées géographiques NTF (longitude par rapport à Paris)
        double dx = x - X0;
        double dy = R0 - (y - Y0);
        double r = Math.sqrt(dx * dx + dy * dy);
        double gamma = Math.atan2(dx, dy);
        double lon = gamma / N + PARIS;
        double t = T0 * Math.pow(r / R0, 1 / N);
        double lat = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 100; i++) {
            double s = NTF_E * Math.sin(lat);
            double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - s) / (1 + s), NTF_E / 2));
            boolean done = Math.abs(next - lat) < EPS;
            lat = next;
            if (done) {
                break;
            }
        }

        // 2. Coordonnées géocentriques NTF (hauteur nulle), puis translation vers WGS84
        double sinLat = Math.sin(lat);
        double nu = NTF_A / Math.sqrt(1 - NTF_E2 * sinLat * sinLat);
        double gx = nu * Math.cos(lat) * Math.cos(lon) + TX;
        double gy = nu * Math.cos(lat) * Math.sin(lon) + TY;
        double gz = nu * (1 - NTF_E2) * sinLat + TZ;

        // 3. Coordonnées géographiques WGS84 (latitude itérative)
        double p = Math.sqrt(gx * gx + gy * gy);
        double lonW = Math.atan2(gy, gx);
        double latW = Math.atan2(gz, p * (1 - WGS_E2));
        for (int i = 0; i < 100; i++) {
            double s = Math.sin(latW);
            double nuW = WGS_A / Math.sqrt(1 - WGS_E2 * s * s);
            double h = p / Math.cos(latW) - nuW;
            double next = Math.atan2(gz, p * (1 - WGS_E2 * nuW / (nuW + h)));
            boolean done = Math.abs(next - latW) < EPS;
            latW = next;
            if (done) {
                break;
            }
        }

        return new double[]{Math.toDegrees(lonW), Math.toDegrees(latW)};
    }

    /**
     * @param lat Latitude en radians
     * @return Exponentielle de moins la latitude isométrique sur l'ellipsoïde NTF
     */
    private static double isometricT(double lat) {
        double s = NTF_E * Math.sin(lat);
        return Math.tan(Math.PI / 4 - lat / 2) / Math.pow((1 - s) / (1 + s), NTF_E / 2);
    }
}
