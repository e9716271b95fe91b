/*
 * Copies a map's entries into a new JSON object.
 */
package x.y.z.manager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class JSONManager {

    public static JSONObject toJSONObject(Map<String, ?> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // put drops the key when the value is null and throws JSONException for NaN or
            // infinite numbers.
            object.put(entry.getKey(), entry.getValue());
        }
        return object;
    }
}
