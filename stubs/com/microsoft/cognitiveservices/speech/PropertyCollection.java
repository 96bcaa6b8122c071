// Stand-in for the Azure Speech SDK (see Recognizer.java).
package com.microsoft.cognitiveservices.speech;

import java.util.EnumMap;
import java.util.Map;

public final class PropertyCollection {
    final Map<PropertyId, String> values = new EnumMap<>(PropertyId.class);

    /** The value, or "" when it is not set (as in the SDK). */
    public String getProperty(PropertyId id) {
        return values.getOrDefault(id, "");
    }
}
