// Stand-in for React Native's bridge: an array handed to JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushMap(WritableMap map);
}
