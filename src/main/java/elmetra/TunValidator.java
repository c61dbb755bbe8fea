/*
 * Callback that returns a boolean for a connection's endpoints and numeric network.
 */
package elmetra;

public interface TunValidator {
  public boolean onValidate(String srcIP, long srcPort, String dstIP, long dstPort, long network);
}
