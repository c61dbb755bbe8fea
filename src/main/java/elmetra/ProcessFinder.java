/*
 * Callback that returns a long for a connection, given its network and endpoints.
 */
package elmetra;

public interface ProcessFinder {
  public long findProcessByConnection(String network, String srcIP, long srcPort, String dstIP, long dstPort);
}
