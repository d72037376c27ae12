// Stand-in for the maker's (IAIK) class iaik.utils.StreamCopier,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies all data of an input stream to an output stream. Neither stream
 * is closed; the output stream is flushed at the end.
 */
public class StreamCopier {

  private InputStream in;
  private OutputStream out;

  /**
   * Creates a StreamCopier.
   *
   * @param in the stream to read from
   * @param out the stream to write to
   */
  public StreamCopier(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  /**
   * Copies the input stream up to its end into the output stream.
   *
   * @return the number of bytes copied
   * @exception IOException if reading or writing fails
   */
  public long copyStream() throws IOException {
    byte[] buffer = new byte[4096];
    long total = 0;
    int r;
    while ((r = in.read(buffer)) != -1) {
      out.write(buffer, 0, r);
      total += r;
    }
    out.flush();
    return total;
  }
}
