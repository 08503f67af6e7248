/*
 * Parses a JSON geolocation lookup result into country, country code, region, city and IP fields,
 * where the IP comes from the "query" key. getLocationText joins three of those fields into one
 * display string.
 */
package app.login;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linklib.utils.JsonHelper;
import com.linklib.utils.MLog;

public class IpLocation {
    private static final String TAG = IpLocation.class.getSimpleName();

    private String country;
    private String countryCode;
    private String regionName;
    private String city;
    private String ip;

    /**
     * Returns "" unless country, region and city are all non-empty, so a partial lookup never
     * shows. With all three set the result is "country region city", separated by single spaces.
     */
    public String getLocationText() {
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(regionName) || TextUtils.isEmpty(city)) {
            return "";
        }
        return country + " " + regionName + " " + city;
    }

    /**
     * Empty input returns at once and keeps whatever values an earlier call set. A parse failure
     * is logged and swallowed, not rethrown.
     */
    public void parse(String jstr) {
        if (TextUtils.isEmpty(jstr)) return;
        try {
            JsonObject data = JsonParser.parseString(jstr).getAsJsonObject();
            country=JsonHelper.getAsString(data,"country");
            countryCode=JsonHelper.getAsString(data,"countryCode");
            regionName=JsonHelper.getAsString(data,"regionName");
            city=JsonHelper.getAsString(data,"city");
            ip = JsonHelper.getAsString(data,"query");
            MLog.d(TAG,toString());
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(TAG, "parse err:" + e.getMessage());
        }
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return "["+TAG+": country="+country+" countryCode="+countryCode+" regionName="+regionName+" city="+city+" ip="+ip+"]";
    }
}
