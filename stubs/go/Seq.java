// Stand-in for gomobile's runtime (go.Seq) under the Go core's binding elmetra.Elmetra: loads the
// core's JNI library, here the stand-in built from stubs/gojni.c, and counts the Java holders of
// Go-side objects.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
  private static final Map<Integer, Integer> goRefs = new HashMap<>();

  static {
    System.loadLibrary("gojni");
  }

  private Seq() {}

  /** Empty on purpose: the first call runs the static initializer that loads the library. */
  public static void touch() {}

  /** A Java proxy of a Go-side object. */
  public interface Proxy {
    int incRefnum();
  }

  public static synchronized void incGoRef(int refnum, Proxy proxy) {
    goRefs.merge(refnum, 1, Integer::sum);
  }

  public static synchronized void trackGoRef(int refnum, Proxy proxy) {
    goRefs.putIfAbsent(refnum, 1);
  }
}
