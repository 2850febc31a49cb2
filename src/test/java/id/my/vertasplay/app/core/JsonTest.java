/*
 * Checks that the Json helpers give empty defaults instead of throwing when a value is null,
 * missing or of another type, and that they convert between JSON types where they can.
 */
package id.my.vertasplay.app.core;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    @Test public void nullsGiveEmptyValues() throws Exception {
        // The fixture has one key for each case: a JSON null, an empty string, an int, a whole
        // double, a numeric string, 1 and "true" as booleans, and arrays that mix objects, numbers
        // and nulls.
        JSONObject o = new JSONObject("{\"edited_at\":null,\"name\":\"\",\"id\":42,\"avg\":2.0,\"n\":\"12\","
                + "\"read\":1,\"on\":\"true\",\"items\":[{\"a\":1},3,null,{\"b\":2}],\"tags\":[\"x\",7,null]}");
        assertEquals("", Json.str(null, "x"));
        assertEquals("", Json.str(o, "edited_at"));
        assertEquals("42", Json.str(o, "id"));
        // The whole double 2.0 reads back as "2", with no ".0".
        assertEquals("2", Json.str(o, "avg"));
        assertEquals(12, Json.num(o, "n"));
        assertEquals(0, Json.num(o, "edited_at"));
        assertTrue(Json.bool(o, "read") && Json.bool(o, "on"));
        assertFalse(Json.bool(null, "on") || Json.bool(o, "missing"));
        // has is false for a JSON null and for an empty string, not only for a null object.
        assertFalse(Json.has(o, "edited_at") || Json.has(o, "name") || Json.has(null, "id"));
        assertTrue(Json.has(o, "id"));
        // obj on a non-object value gives an empty object, not null.
        assertEquals(0, Json.obj(o, "id").length());
        assertEquals(0, Json.arr(null, "items").length());
        // list keeps only the two objects among the four items and drops 3 and null.
        assertEquals(2, Json.list(Json.arr(o, "items")).size());
        assertTrue(Json.list((JSONArray) null).isEmpty());
        // strings turns 7 into "7" and drops the null.
        assertEquals(java.util.Arrays.asList("x", "7"), Json.strings(Json.arr(o, "tags")));
        // of takes alternating key, value pairs, and the expected text keeps them in that order.
        assertEquals("{\"a\":1,\"b\":true}", Json.of("a", 1, "b", true).toString());
    }
}
