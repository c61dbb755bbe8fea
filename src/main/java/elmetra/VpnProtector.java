/*
 * Callback that gets a descriptor as a long and returns a boolean result.
 */
package elmetra;

public interface VpnProtector {
  public boolean protect(long fd);
}
