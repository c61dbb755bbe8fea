// Stand-in for React Native's host: the activity that starts the JS side with its launch options.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();

  protected Bundle getLaunchOptions() { return null; }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getApplication()).getReactNativeHost();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts JS directly, unlike React Native, which goes through a ReactActivityDelegate.
    getReactNativeHost().startReactApplication(this, getMainComponentName(), getLaunchOptions());
  }

  @Override protected void onDestroy() {
    if (getReactNativeHost().getCurrentReactContext() != null) {
      getReactNativeHost().getCurrentReactContext().setCurrentActivity(null);
    }
    super.onDestroy();
  }
}
