/*
 * Parses three canned answers: a full one, one with status fail and no city, and non-JSON text.
 * The IP is taken from the query member.
 */
package app.login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** IpLocation turns an IP-location answer into a place text and an IP (MLog needs Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class IpLocationTest {

    @Test
    public void placeTextNeedsCountryRegionAndCity() {
        IpLocation full = new IpLocation();
        full.parse("{\"status\":\"success\",\"country\":\"China\",\"countryCode\":\"CN\","
                + "\"regionName\":\"Guangdong\",\"city\":\"Shenzhen\",\"query\":\"203.0.113.7\"}");
        assertEquals("China Guangdong Shenzhen", full.getLocationText());
        assertEquals("203.0.113.7", full.getIp());

        IpLocation noCity = new IpLocation();
        // The IP is still read although the status is fail.
        noCity.parse("{\"status\":\"fail\",\"country\":\"China\",\"regionName\":\"Guangdong\",\"query\":\"10.0.0.1\"}");
        assertEquals("", noCity.getLocationText());
        assertEquals("10.0.0.1", noCity.getIp());

        IpLocation broken = new IpLocation();
        broken.parse("<html>");
        assertEquals("", broken.getLocationText());
        // Unparseable text leaves the IP null, and getPubIPInfo turns that into an empty string.
        assertNull(broken.getIp());
    }
}
