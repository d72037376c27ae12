// Stand-in for the maker's (IAIK) interface iaik.utils.EOFListener,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.io.IOException;

/**
 * Listener that is told when a {@link NotifyEOFInputStream} reaches the end
 * of its stream.
 */
public interface EOFListener {

  /**
   * Called once when the end of the stream has been reached.
   *
   * @exception IOException if the listener fails to process the event
   */
  public void notifyEOF() throws IOException;
}
