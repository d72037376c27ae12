package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Implements an InputStream that copies all its data to the specified
 * output stream.
 */
class TeeInputStream extends FilterInputStream
{

  /**
   * The OutputStream to tee out the data.
   */
  private OutputStream output;

  /**
   * A buffer used to implement read.
   */
  private byte[] singleByte = new byte[1];

  /**
   * Reads some number of bytes from the contained
   * input stream and stores them into the buffer
   * array b. 
   *
   * @return the number of bytes actually read or -1 if the end of the stream
   * has been reached.
   * @param b buffer to be read
   * @throws IOException error while reading
   */
  public int read(byte[] b, int off, int len) throws IOException
  {
    int bytesRead; 
    // Only a positive count is copied to the output. End of stream (-1) and zero counts pass
    // through unchanged, and an output failure surfaces from read.
    if ( (bytesRead = in.read(b, off, len)) > 0) {
      output.write(b, off, bytesRead);
    }
    return bytesRead;
  }

  /**
   * Read one byte from the input stream
   *
   * @return the byte read.
   * @throws IOException error while reading.
   */
  public int read() throws IOException {
    // Calls share the one-byte buffer; the lock keeps concurrent single-byte reads from
    // overwriting each other.
    synchronized (singleByte) {
      int bytesRead = 0;
      // Retries while the underlying read returns 0, so only a real byte or -1 comes back.
      while (bytesRead == 0) {
        bytesRead = read(singleByte, 0, 1);
      }
      if (bytesRead > 0) {
        return singleByte[0] & 255;
      } else {
        return -1;
      }
    }
  }


  /**
   * Skips n bytes by reading them, so that they are copied as well.
   *
   * @param n the number of bytes to skip
   * @return the number of bytes skipped
   * @throws IOException error while reading
   */
  public long skip(long n) throws IOException {
    long skipped = 0;
    // Skipped bytes are read one at a time so they still reach the output. Fewer than n are
    // skipped at end of stream, and none when n <= 0.
    while ((skipped < n) && (read() != -1)) {
      skipped++;
    }
    return skipped;
  }

  /**
   * Marks not supported.
   */
  public boolean markSupported() {
    // Reports no mark support, since bytes read again after a reset would be copied to the output
    // a second time.
    return false;
  }

  /**
   * Dummy mark.
   *
   * @param m the read limit.
   */
  public void mark(int m) {

  }


  /**
   * Create a TeeInputStream.
   * @param in The stream to read from.
   * @param out The stream receiving a copy of all data read.
   */
  public TeeInputStream(InputStream in, OutputStream out) {
    super(in);
    // close is inherited and closes only the input; the output stays open.
    output = out;
  }
}
