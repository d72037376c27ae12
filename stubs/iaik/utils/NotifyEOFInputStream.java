// Stand-in for the maker's (IAIK) class iaik.utils.NotifyEOFInputStream,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An input stream that tells its {@link EOFListener}s, once, when the
 * underlying stream reaches its end.
 */
public class NotifyEOFInputStream extends FilterInputStream {

  private Vector listeners = new Vector();
  private boolean notified;

  /**
   * Creates a NotifyEOFInputStream.
   *
   * @param in the underlying input stream
   */
  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  /**
   * Adds a listener to be called at the end of the stream.
   *
   * @param listener the listener
   */
  public void addEOFListener(EOFListener listener) {
    listeners.addElement(listener);
  }

  /**
   * Reads the next byte; at the end of the stream the listeners are called.
   *
   * @return the byte, or -1 at the end of the stream
   * @exception IOException if reading fails or a listener fails
   */
  public int read() throws IOException {
    int b = in.read();
    if (b == -1) {
      eof();
    }
    return b;
  }

  /**
   * Reads bytes; at the end of the stream the listeners are called.
   *
   * @param b the destination
   * @param off the start offset in b
   * @param len the maximum number of bytes to read
   * @return the number of bytes read, or -1 at the end of the stream
   * @exception IOException if reading fails or a listener fails
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int r = in.read(b, off, len);
    if (r == -1) {
      eof();
    }
    return r;
  }

  /**
   * Skips bytes by reading them, so that the end of the stream is noticed.
   *
   * @param n the number of bytes to skip
   * @return the number of bytes skipped
   * @exception IOException if reading fails or a listener fails
   */
  public long skip(long n) throws IOException {
    byte[] buffer = new byte[(int)Math.min(Math.max(n, 0), 4096)];
    long skipped = 0;
    while (skipped < n) {
      int r = read(buffer, 0, (int)Math.min(n - skipped, buffer.length));
      if (r == -1) {
        break;
      }
      skipped += r;
    }
    return skipped;
  }

  /**
   * Mark/reset is not supported.
   *
   * @return false
   */
  public boolean markSupported() {
    return false;
  }

  /**
   * Calls every listener once.
   */
  private void eof() throws IOException {
    if (notified) {
      return;
    }
    notified = true;
    for (int i = 0; i < listeners.size(); i++) {
      ((EOFListener)listeners.elementAt(i)).notifyEOF();
    }
  }
}
