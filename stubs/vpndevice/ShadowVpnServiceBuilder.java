// Stand-in for Android's VPN device under Robolectric, registered in robolectric.properties: records
// what the service asks VpnService.Builder for, and establish() hands back a ParcelFileDescriptor on
// a temp file in place of the TUN device.
package vpndevice;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Records each Builder call as plain text instead of configuring a VPN: unlike Android, addresses,
 * prefix lengths and the MTU go unchecked, so bad values never throw, and establish() opens a
 * read-write temp file rather than a TUN interface, without returning null for an app that has not
 * been prepared.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The builder whose establish() was called last. */
  public static volatile ShadowVpnServiceBuilder lastEstablished;

  @RealObject private VpnService.Builder realBuilder;
  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();
  public final List<String> allowedApps = new ArrayList<>();
  public final List<String> disallowedApps = new ArrayList<>();
  public final List<Network> underlyingNetworks = new ArrayList<>();
  public int mtu;
  public String session;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    this.mtu = mtu;
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setSession(String session) {
    this.session = session;
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
    underlyingNetworks.clear();
    if (networks != null) underlyingNetworks.addAll(Arrays.asList(networks));
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addAllowedApplication(String packageName) {
    allowedApps.add(packageName);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) {
    disallowedApps.add(packageName);
    return realBuilder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    File device = File.createTempFile("tun", ".dev");
    device.deleteOnExit();
    lastEstablished = this;
    return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
  }

  @Override public String toString() {
    return "session=" + session + " mtu=" + mtu + " addresses=" + addresses + " routes=" + routes
        + " dns=" + dnsServers + " allowed=" + allowedApps + " disallowed=" + disallowedApps
        + " underlying=" + underlyingNetworks.size();
  }
}
