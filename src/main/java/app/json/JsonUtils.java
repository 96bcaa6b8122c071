/*
 * Turns JSON text into plain Java collections by walking Gson's tree. parse hands the root to
 * fromElement, which recurses through objects and arrays and turns each primitive into a Boolean,
 * Integer, Long, Double or String. toJson and getInstance share one Gson for the other direction.
 */
package app.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The chat SDK's JSON helper: objects are read as Hashtable, arrays as ArrayList, whole numbers as
 * Integer (Long when too large) and JSON null values are left out.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    /**
     * The shared Gson, for callers that want an instance.
     */
    public static Gson getInstance() {
        return GSON;
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static Object parse(String json) {
        return fromElement(JsonParser.parseString(json));
    }

    private static Object fromElement(JsonElement element) {
        if (element.isJsonObject()) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                Object value = fromElement(entry.getValue());
                // Null children are skipped because Hashtable rejects null values; arrays, below,
                // keep them.
                if (value != null) {
                    table.put(entry.getKey(), value);
                }
            }
            return table;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                // ArrayList accepts null, so [1,null] becomes a two-element list whose second item
                // is null.
                list.add(fromElement(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            // A number is whole if it has no fraction or only trailing zeros: 3.0 strips to 3 and
            // counts as whole, while 3.5 does not.
            if (number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0) {
                // longValueExact throws ArithmeticException for whole numbers beyond the long
                // range, such as 1e20.
                long whole = number.longValueExact();
                // The narrowing round-trips only inside the int range: 5 comes back as Integer 5,
                // and 3000000000 as Long.
                return whole == (int) whole ? (Object) (int) whole : (Object) whole;
            }
            // Fractions become Double and can lose digits past double precision.
            return number.doubleValue();
        }
        return primitive.getAsString();
    }
}
