/*
 * Checks that a JSON array of objects converts to a list of maps and back, keeping every key and
 * value type.
 */
package com.tellatra.fitness.coach.utils;

import org.json.JSONArray;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class JSONUtilsTest {

    @Test
    public void mapListRoundTripKeepsKeysValuesAndTheirTypes() throws Exception {
        String json = "[{\"id\":\"3\",\"type_name\":\"减脂\"},{\"id\":3,\"content\":\"备忘\",\"done\":true}]";
        List<HashMap<String, Object>> list = JSONUtils.toMapList(new JSONArray(json));

        assertEquals(2, list.size());
        assertEquals("3", list.get(0).get("id"));
        assertEquals("减脂", list.get(0).get("type_name"));
        // Here "id" is an Integer where index 0 held a String, so types may differ per object for
        // the same key.
        assertEquals(3, list.get(1).get("id"));
        assertEquals(true, list.get(1).get("done"));

        JSONArray back = JSONUtils.toJSONArray(list);
        assertEquals(2, back.length());
        // Equal maps after a second conversion show the reverse direction drops nothing.
        assertEquals(list, JSONUtils.toMapList(back));
    }
}
