/*
 * Turns a JSON answer into a SparseArray of Chal entries, one for each element of its data array,
 * keyed by position so the keys follow array order. Each parse starts from a new map, so getChals
 * and getCount report the last parse only.
 */
package chalparser;

import android.util.SparseArray;

import com.data.Chal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linklib.utils.JsonHelper;
import com.google.gson.JsonParser;

/** Reads the 1-1-8 answer's data[] into Chal entries keyed 0..count-1. */
public class ChalParser {
    private SparseArray<Chal> chals = new SparseArray<>();

    public void parse(String json) {
        // A new map on every call, so an array handed out by an earlier getChals is never changed
        // by a later parse.
        chals = new SparseArray<>();
        try {
            JsonArray data = JsonHelper.getAsArray(JsonParser.parseString(json).getAsJsonObject(), "data");
            if (data == null) return;
            for (JsonElement item : data) {
                JsonObject obj = item.getAsJsonObject();
                Chal chal = new Chal();
                chal.setId(JsonHelper.getAsString(obj, "id"));
                chal.setShowName(JsonHelper.getAsString(obj, "name"));
                chal.setChannelId(JsonHelper.getAsString(obj, "channel_id"));
                chal.setUrl(JsonHelper.getAsString(obj, "url"));
                // The key is the current size, so with three entries the next goes under 3; keys
                // stay dense and in order, and the id field plays no part in them.
                chals.put(chals.size(), chal);
            }
        } catch (Exception e) {
            // Any parse or cast failure ends the loop, and entries read before it stay in the map.
            e.printStackTrace();
        }
    }

    public SparseArray<Chal> getChals() {
        return chals;
    }

    public int getCount() {
        return chals.size();
    }

    /** Drops this parser's reference; the array handed out by getChals stays intact. */
    public void release() {
        chals = null;
    }
}
