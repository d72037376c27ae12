// Stand-in for the maker's (IAIK) class iaik.utils.LineInputStream,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that can be read line by line. A line ends with CR LF,
 * LF or CR. After {@link #readLine()}, {@link #getBuffer()} gives the bytes
 * of that line and {@link #getLineDelimiter()} the bytes that ended it.
 * Plain reads may be mixed with line reads.
 */
public class LineInputStream extends FilterInputStream {

  private static final byte[] CRLF = { '\r', '\n' };
  private static final byte[] LF = { '\n' };
  private static final byte[] CR = { '\r' };
  private static final byte[] NONE = new byte[0];

  private byte[] lineBuffer = NONE;
  private byte[] lineDelimiter = NONE;

  /**
   * Creates a LineInputStream.
   *
   * @param in the underlying input stream
   */
  public LineInputStream(InputStream in) {
    super(new PushbackInputStream(new BufferedInputStream(in), 1));
  }

  /**
   * Reads the next line. The bytes are turned into characters one to one
   * (ISO-8859-1).
   *
   * @return the line without its delimiter, or null at the end of the stream
   * @exception IOException if reading fails
   */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    byte[] delimiter = NONE;
    int b;
    boolean any = false;
    while ((b = in.read()) != -1) {
      any = true;
      if (b == '\n') {
        delimiter = LF;
        break;
      }
      if (b == '\r') {
        int next = in.read();
        if (next == '\n') {
          delimiter = CRLF;
        } else {
          if (next != -1) {
            ((PushbackInputStream)in).unread(next);
          }
          delimiter = CR;
        }
        break;
      }
      line.write(b);
    }
    lineBuffer = line.toByteArray();
    lineDelimiter = delimiter;
    if (!any) {
      return null;
    }
    return new String(lineBuffer, "ISO-8859-1");
  }

  /**
   * Returns the bytes of the line last read, without its delimiter.
   *
   * @return the bytes of the last line
   */
  public byte[] getBuffer() {
    return lineBuffer;
  }

  /**
   * Returns the delimiter bytes of the line last read (CR LF, LF or CR;
   * empty if the line ended with the stream).
   *
   * @return the line delimiter bytes
   */
  public byte[] getLineDelimiter() {
    return lineDelimiter;
  }

  /**
   * Mark/reset is not supported.
   *
   * @return false
   */
  public boolean markSupported() {
    return false;
  }
}
