// Stand-in for React Native's bridge: the map behind Arguments.createMap; toString gives its JSON.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps entries in a Java insertion-ordered map, unlike React Native, whose WritableNativeMap
 * stores them in native code.
 */
public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

  @Override public void putString(String key, String value) { values.put(key, value); }

  @Override public void putInt(String key, int value) { values.put(key, value); }

  @Override public void putDouble(String key, double value) { values.put(key, value); }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : values.entrySet()) {
        json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return json;
  }

  @Override public String toString() { return toJson().toString(); }
}
