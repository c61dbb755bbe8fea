// Stand-in for React Native's bridge (its Android library is not served here): a module that JS reaches by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
