// Stand-in for the maker's (IAIK) class iaik.utils.TracedInputStream,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps a copy of every byte read through it.
 */
public class TracedInputStream extends FilterInputStream {

  private ByteArrayOutputStream trace = new ByteArrayOutputStream();

  /**
   * Creates a TracedInputStream.
   *
   * @param in the underlying input stream
   */
  public TracedInputStream(InputStream in) {
    super(in);
  }

  /**
   * Reads and records the next byte.
   *
   * @return the byte, or -1 at the end of the stream
   * @exception IOException if reading fails
   */
  public int read() throws IOException {
    int b = in.read();
    if (b != -1) {
      trace.write(b);
    }
    return b;
  }

  /**
   * Reads and records bytes.
   *
   * @param b the destination
   * @param off the start offset in b
   * @param len the maximum number of bytes to read
   * @return the number of bytes read, or -1 at the end of the stream
   * @exception IOException if reading fails
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int r = in.read(b, off, len);
    if (r > 0) {
      trace.write(b, off, r);
    }
    return r;
  }

  /**
   * Skips bytes by reading (and recording) them.
   *
   * @param n the number of bytes to skip
   * @return the number of bytes skipped
   * @exception IOException if reading fails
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
   * Returns all bytes read through this stream so far.
   *
   * @return the traced bytes
   */
  public byte[] getTracedData() {
    return trace.toByteArray();
  }
}
