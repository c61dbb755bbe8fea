// Stand-in for the app's JS side, which cannot run here: it records and prints the launch options
// and every event sent to JS, and calls a module's @ReactMethod by name with JSON arguments, as the
// JS code would, on the native-modules thread as React Native does, giving back the Call that the
// method settles. A method that throws settles its Call with the exception's class as the code.
package com.facebook.react;

import android.os.Bundle;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsRuntime {
  /** Events sent to JS, each as "name json". */
  public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
  /** The launch options of the last start, as JSON. */
  public static volatile String launchOptions;

  private static final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "mqt_native_modules");
    thread.setDaemon(true);
    return thread;
  });

  private JsRuntime() {}

  static void start(String component, Bundle options) {
    JSONObject json = new JSONObject();
    try {
      if (options != null) {
        for (String key : options.keySet()) json.put(key, JSONObject.wrap(options.get(key)));
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    launchOptions = json.toString();
    System.out.println("JS started: " + component + " " + launchOptions);
  }

  public static void emit(String eventName, Object data) {
    String line = eventName + " " + toJson(data);
    events.add(line);
    System.out.println("  event " + line);
  }

  public static String toJson(Object value) {
    if (value instanceof WritableNativeMap) return value.toString();
    if (value instanceof WritableNativeArray) return value.toString();
    if (value instanceof String) return JSONObject.quote((String) value);
    if (value instanceof Number) {
      try {
        return JSONObject.numberToString((Number) value);
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
    return String.valueOf(value);
  }

  /** Calls module.method with the JSON array args and a Promise last. */
  public static Call call(ReactNativeHost host, String module, String method, String args) throws JSONException {
    NativeModule target = host.getModule(module);
    if (target == null) throw new IllegalArgumentException("No native module " + module);
    JSONArray values = new JSONArray(args == null || args.isBlank() ? "[]" : args);
    for (Method candidate : target.getClass().getMethods()) {
      if (!candidate.getName().equals(method) || !candidate.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = candidate.getParameterTypes();
      if (types.length != values.length() + 1) {
        throw new IllegalArgumentException(module + "." + method + " takes " + (types.length - 1) + " arguments");
      }
      Object[] params = new Object[types.length];
      for (int i = 0; i < values.length(); i++) params[i] = fromJson(values.get(i));
      Call call = new Call();
      params[values.length()] = call;
      nativeModulesThread.execute(() -> {
        try {
          candidate.invoke(target, params);
        } catch (Exception e) {
          Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
          call.reject(cause.getClass().getName(), cause.getMessage(), cause);
        }
      });
      return call;
    }
    throw new IllegalArgumentException("No @ReactMethod " + module + "." + method);
  }

  private static Object fromJson(Object value) throws JSONException {
    if (value == JSONObject.NULL) return null;
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      WritableNativeArray out = new WritableNativeArray();
      for (int i = 0; i < array.length(); i++) out.pushString(array.isNull(i) ? null : array.getString(i));
      return out;
    }
    return value;
  }

  /** The promise of one call: what it settled with, once it has. */
  public static final class Call implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override public void resolve(Object value) {
      this.value = value;
      settled.countDown();
    }

    @Override public void reject(String code, String message) { reject(code, message, null); }

    @Override public void reject(String code, String message, Throwable throwable) {
      this.code = code;
      this.message = message;
      settled.countDown();
    }

    public boolean await(long timeoutMs) throws InterruptedException {
      return settled.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() { return settled.getCount() == 0; }

    /** The value as JSON, "reject CODE message", or "pending". */
    @Override public String toString() {
      if (!isSettled()) return "pending";
      return code != null ? "reject " + code + " " + message : toJson(value);
    }
  }
}
