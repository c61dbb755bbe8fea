/*
 * Binds Java to a native Go library that runs an Xray core and a tun2socks layer on a TUN file
 * descriptor; every method is a static native call. Loading the class runs the static block, so
 * the native side is set up before any method runs. Java callback objects are handed to Go through
 * startXray, startTun2Socks and the register methods. The nested proxy classes go the other way:
 * each wraps a Go-side implementation of one callback interface, identified by an integer
 * reference number.
 */
package elmetra;

import go.Seq;

public abstract class Elmetra {
  static {
    Seq.touch(); // for loading the native library
    // _init must come after Seq.touch, because a native method cannot be bound before its library
    // is loaded.
    _init();
  }

  private Elmetra() {} // uninstantiable

  private static native void _init();

  public static native void initCoreEnv(String cacheDir, String filesDir);
  
  /**
   * Start Xray.
   */
  public static native void startXray(String config, XrayCallback callback);
  
  /**
   * Stop Xray.
   */
  public static native void stopXray();

  /**
   * Both delay probes take a JSON config string and report failure by throwing, not by a return
   * code.
   */
  public static native long measureXrayDelay(String configJSON) throws Exception;

  public static native long measureOutboundDelay(String configJSON, String outboundTag) throws Exception;
  
  /**
   * Get Xray version.
   */
  public static native String getXrayVersion();
  public static native long queryXrayStats(String query, String pattern);

  /**
   * Start tun2socks on the given TUN file descriptor.
   */
  public static native String startTun2Socks(
    long tunFd,
    long tunMTU,
    long geoEntryCacheSize,
    String socksHost,
    String dnsMode,
    boolean ipv4Enabled,
    boolean ipv6Enabled,
    TunValidator validator
  );
  
  /**
   * Runtime stats from active tun2socks instance.
   */
  public static native long getTunCacheSize();
  public static native long getTunLastRxActivityMs();
  public static native long getTunDownloadBytes();
  public static native long getTunUploadBytes();
  public static native long tunActiveConnections();
  public static native boolean isTunRunning();
  public static native void setTunLogEnabled(boolean enabled);
  public static native String getTunDiagnostics();
  public static native String getTunStatsLine();
  public static native long forceTunCloseAllConnections();
  
  /**
   * Stop tun2socks.
   */
  public static native void stopTun2Socks();

  /**
   * The register methods hand a Java implementation to the Go side, which can then call it back.
   */
  public static native void registerLogListener(LogListener listener);

  public static native void registerVpnProtector(VpnProtector protector);

  public static native void registerXrayProcessFinder(ProcessFinder finder);
  /**
   * The body is empty; calling it forces class loading and so runs the static initializer above.
   */
  public static void touch() {}

  // Proxies wrapping Go-side implementations of the callback interfaces.
  private static final class proxyXrayCallback implements Seq.Proxy, XrayCallback {
    /**
     * Number of the Go-side object this proxy stands for; it is fixed at construction.
     */
    private final int refnum;

    /**
     * Raises the Go reference count through Seq before handing out refnum, so the Go object is
     * held while the number is passed on.
     */
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    /**
     * Ties the Go reference to this Java object through Seq.trackGoRef.
     */
    proxyXrayCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Native, so each call runs the wrapped Go implementation.
     */
    @Override public native void onStatus(long code, String msg);
  }

  /**
   * Uses the same refnum pattern as proxyXrayCallback, for VpnProtector.
   */
  private static final class proxyVpnProtector implements Seq.Proxy, VpnProtector {
    private final int refnum;

    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyVpnProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native boolean protect(long fd);
  }

  /**
   * Uses the same refnum pattern, for TunValidator.
   */
  private static final class proxyTunValidator implements Seq.Proxy, TunValidator {
    private final int refnum;

    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyTunValidator(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native boolean onValidate(String srcIP, long srcPort, String dstIP, long dstPort, long network);
  }

  /**
   * Uses the same refnum pattern, for ProcessFinder.
   */
  private static final class proxyProcessFinder implements Seq.Proxy, ProcessFinder {
    private final int refnum;

    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyProcessFinder(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native long findProcessByConnection(String network, String srcIP, long srcPort, String dstIP, long dstPort);
  }

  /**
   * Uses the same refnum pattern, for LogListener.
   */
  private static final class proxyLogListener implements Seq.Proxy, LogListener {
    private final int refnum;

    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyLogListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native void onLog(String msg);
  }
}
