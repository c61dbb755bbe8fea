// Stand-in for React Native's bridge: an array handed from JS.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  String getString(int index);
}
