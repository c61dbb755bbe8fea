// Stand-in for React Native's bridge: the array behind Arguments.createArray, and the form JS arrays
// arrive in; toString gives its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public class WritableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }

  @Override public String getString(int index) { return (String) values.get(index); }

  @Override public void pushString(String value) { values.add(value); }

  @Override public void pushMap(WritableMap map) { values.add(map); }

  public JSONArray toJson() {
    JSONArray json = new JSONArray();
    for (Object value : values) {
      json.put(value instanceof WritableNativeMap ? ((WritableNativeMap) value).toJson() : value);
    }
    return json;
  }

  @Override public String toString() { return toJson().toString(); }
}
