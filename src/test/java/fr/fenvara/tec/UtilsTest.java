package fr.fenvara.tec;

import static org.junit.Assert.assertEquals;

import fr.fenvara.tec.utils.ConvertCoords;
import fr.fenvara.tec.utils.Utils;

import java.util.Calendar;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void lambertIIExtendedToWgs84() {
        // References from cs2cs, EPSG:27572 to EPSG:4326: Paris, then Marseille.
        double[] paris = ConvertCoords.Lamb_WGS84(600000, 2428000);
        assertEquals(2.33650566, paris[0], 5e-5);
        assertEquals(48.85034659, paris[1], 5e-5);
        double[] marseille = ConvertCoords.Lamb_WGS84(845000, 1835000);
        assertEquals(5.36072715, marseille[0], 5e-5);
        assertEquals(43.47468922, marseille[1], 5e-5);
    }

    @Test
    public void datesRoundTrip() {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 17, 14, 5, 30);
        String date = Utils.getDate(day.getTimeInMillis());
        assertEquals("2026|12|17", date);
        day.set(2026, Calendar.DECEMBER, 17, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTimeInMillis(), Utils.getDateTimeStamp(date));
        assertEquals("17/12/2026", Utils.getDateTitle(date));
        assertEquals("00h00", Utils.getTimeFav(Utils.getDateTimeStamp(date)));
        assertEquals("C", Utils.toChar(2));
    }
}
