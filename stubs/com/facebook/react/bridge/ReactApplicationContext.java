// Stand-in for React Native's bridge: the application context the modules share; events sent
// through getJSModule(RCTDeviceEventEmitter) go to the JS side (com.facebook.react.JsRuntime).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.JsRuntime;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
  private volatile boolean active;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) { super(base); }

  public boolean hasActiveReactInstance() { return active; }

  public void setActive(boolean active) { this.active = active; }

  public Activity getCurrentActivity() { return currentActivity; }

  public void setCurrentActivity(Activity activity) { currentActivity = activity; }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> type) {
    // Every JS module except RCTDeviceEventEmitter throws here, unlike React Native, which gives a
    // proxy for any JavaScriptModule.
    if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JS module " + type.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = JsRuntime::emit;
    return (T) emitter;
  }
}
