// Stand-in for React Native's host: starts the JS side once with the app's packages and keeps the
// modules they create, by name.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
  private final Application application;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) { this.application = application; }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getCurrentReactContext() { return reactContext; }

  public synchronized NativeModule getModule(String name) { return modules.get(name); }

  /** Starts the JS side for the activity, once; later calls only hand it the activity. */
  public synchronized void startReactApplication(Activity activity, String component, Bundle launchOptions) {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          modules.put(module.getName(), module);
        }
      }
      reactContext.setActive(true);
      JsRuntime.start(component, launchOptions);
    }
    reactContext.setCurrentActivity(activity);
  }

  /** Destroys the React instance: the context goes inactive and the modules are dropped. */
  public synchronized void clear() {
    if (reactContext != null) {
      reactContext.setActive(false);
      reactContext.setCurrentActivity(null);
    }
    reactContext = null;
    modules.clear();
  }
}
