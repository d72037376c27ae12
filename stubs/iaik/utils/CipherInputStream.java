// Stand-in for the maker's (IAIK) class iaik.utils.CipherInputStream,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * An input stream that passes the data read from the underlying stream
 * through an initialized {@link Cipher}: <code>update</code> while data
 * comes in, <code>doFinal</code> at the end of the underlying stream.
 */
public class CipherInputStream extends FilterInputStream {

  private Cipher cipher;
  private byte[] inBuffer;
  private byte[] outBuffer;
  private int outPos;
  private int outLen;
  private boolean done;

  /**
   * Creates a CipherInputStream reading 1024 bytes at a time.
   *
   * @param in the underlying input stream
   * @param cipher the initialized cipher
   */
  public CipherInputStream(InputStream in, Cipher cipher) {
    this(in, cipher, 1024);
  }

  /**
   * Creates a CipherInputStream.
   *
   * @param in the underlying input stream
   * @param cipher the initialized cipher
   * @param bufferSize the number of bytes read from the underlying stream at a time
   */
  public CipherInputStream(InputStream in, Cipher cipher, int bufferSize) {
    super(in);
    this.cipher = cipher;
    this.inBuffer = new byte[bufferSize > 0 ? bufferSize : 1024];
  }

  /**
   * Reads the next processed byte.
   *
   * @return the byte, or -1 at the end of the stream
   * @exception IOException if reading or the cipher operation fails
   */
  public int read() throws IOException {
    if (!fill()) {
      return -1;
    }
    return outBuffer[outPos++] & 0xff;
  }

  /**
   * Reads processed bytes into the given array.
   *
   * @param b the destination
   * @param off the start offset in b
   * @param len the maximum number of bytes to read
   * @return the number of bytes read, or -1 at the end of the stream
   * @exception IOException if reading or the cipher operation fails
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    int n = Math.min(len, outLen - outPos);
    System.arraycopy(outBuffer, outPos, b, off, n);
    outPos += n;
    return n;
  }

  /**
   * Skips processed bytes.
   *
   * @param n the number of bytes to skip
   * @return the number of bytes skipped
   * @exception IOException if reading or the cipher operation fails
   */
  public long skip(long n) throws IOException {
    long skipped = 0;
    while (skipped < n && fill()) {
      int k = (int)Math.min(n - skipped, outLen - outPos);
      outPos += k;
      skipped += k;
    }
    return skipped;
  }

  /**
   * Returns the number of processed bytes available without blocking.
   *
   * @return the number of buffered processed bytes
   */
  public int available() {
    return outLen - outPos;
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
   * Makes sure processed bytes are buffered.
   *
   * @return false if the end of the stream has been reached
   */
  private boolean fill() throws IOException {
    while (outPos >= outLen) {
      if (done) {
        return false;
      }
      int r = in.read(inBuffer, 0, inBuffer.length);
      byte[] result;
      try {
        if (r == -1) {
          done = true;
          result = cipher.doFinal();
        } else {
          result = cipher.update(inBuffer, 0, r);
        }
      } catch (GeneralSecurityException ex) {
        IOException ioe = new IOException("Cipher error: " + ex.getMessage());
        ioe.initCause(ex);
        throw ioe;
      }
      outBuffer = result;
      outPos = 0;
      outLen = (result == null) ? 0 : result.length;
    }
    return true;
  }
}
