/*
 * Callback that receives one log message string per onLog call.
 */
package elmetra;

public interface LogListener {
  public void onLog(String msg);
}
