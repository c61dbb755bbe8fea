/*
 * Callback that receives a numeric status code with a message string.
 */
package elmetra;

public interface XrayCallback {
  public void onStatus(long code, String msg);
}
