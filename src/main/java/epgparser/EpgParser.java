/*
 * Turns the server's EPG JSON into EpgObj entries, copying the name, start, end and both
 * timestamps as strings. parse replaces the array and getEpgs hands out the current one.
 */
package epgparser;

import android.util.SparseArray;

import com.data.EpgObj;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linklib.utils.JsonHelper;
import com.google.gson.JsonParser;

/** Reads an EPG answer's data[] into EpgObj entries keyed 0..n-1; bad input gives an empty array. */
public class EpgParser {
    private SparseArray<EpgObj> epgs = new SparseArray<>();

    public void parse(String json) {
        // A fresh array is made on each call. A reference from an earlier getEpgs keeps its old
        // entries.
        epgs = new SparseArray<>();
        try {
            JsonArray data = JsonHelper.getAsArray(JsonParser.parseString(json).getAsJsonObject(), "data");
            if (data == null) return;
            for (JsonElement item : data) {
                // A non-object item throws here and ends the loop, keeping only the entries before
                // it.
                JsonObject obj = item.getAsJsonObject();
                EpgObj epg = new EpgObj();
                epg.setShowName(JsonHelper.getAsString(obj, "name"));
                epg.setShowPlayTime(JsonHelper.getAsString(obj, "start"));
                epg.setShowEndTime(JsonHelper.getAsString(obj, "end"));
                epg.setPlayTimestamp(JsonHelper.getAsString(obj, "start_ts"));
                epg.setEndTimestamp(JsonHelper.getAsString(obj, "end_ts"));
                // Keying by the current size numbers the entries 0, 1, 2 in data order.
                epgs.put(epgs.size(), epg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SparseArray<EpgObj> getEpgs() {
        return epgs;
    }
}
