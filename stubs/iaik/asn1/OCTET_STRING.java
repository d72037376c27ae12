// Stand-in for the maker's (IAIK) class iaik.asn1.OCTET_STRING, written for this project from its callers.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 OCTET STRING, given as bytes or as a stream that is read while encoding.
 * <p>
 * With a block size &gt; 0 it is encoded as a constructed OCTET STRING of indefinite length made of primitive
 * segments of that size, read from the stream block by block; otherwise it is encoded as a primitive one.
 */
public class OCTET_STRING extends ASN1Object {

  private byte[] value;
  private InputStream stream;
  private int blockSize;

  /**
   * Creates an empty OCTET STRING (its value may be set later, e.g. by an EncodeListener).
   */
  public OCTET_STRING() {
    asnType = ASN.OCTET_STRING;
  }

  /**
   * Creates an OCTET STRING with the given content.
   *
   * @param value the content octets
   */
  public OCTET_STRING(byte[] value) {
    this();
    this.value = value;
  }

  /**
   * Creates an OCTET STRING with the given content, encoded in segments of blockSize octets if blockSize &gt; 0.
   *
   * @param value the content octets
   * @param blockSize the segment size
   */
  public OCTET_STRING(byte[] value, int blockSize) {
    this(value);
    this.blockSize = blockSize;
  }

  /**
   * Creates an OCTET STRING whose content is read fully from the stream when encoded.
   *
   * @param in the content stream
   */
  public OCTET_STRING(InputStream in) {
    this();
    this.stream = in;
  }

  /**
   * Creates an OCTET STRING whose content is read from the stream when encoded, in segments of blockSize octets
   * if blockSize &gt; 0.
   *
   * @param in the content stream
   * @param blockSize the segment size
   */
  public OCTET_STRING(InputStream in, int blockSize) {
    this(in);
    this.blockSize = blockSize;
  }

  /**
   * Returns the content octets (reads the stream fully if given one).
   *
   * @return the content
   */
  public Object getValue() {
    try {
      return bytes();
    } catch (IOException ex) {
      throw new RuntimeException("Cannot read OCTET STRING content: " + ex.getMessage());
    }
  }

  /**
   * Sets the content octets.
   *
   * @param value a byte[]
   */
  public void setValue(Object value) {
    this.value = (byte[])value;
    this.stream = null;
  }

  private byte[] bytes() throws IOException {
    if (stream != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = stream.read(buf)) >= 0) {
        out.write(buf, 0, n);
      }
      value = out.toByteArray();
      stream = null;
    }
    return value == null ? new byte[0] : value;
  }

  /** Returns the stream to write in segments, or null for a primitive encoding. */
  InputStream segmentStream() {
    if (blockSize <= 0) {
      return null;
    }
    return stream != null ? stream : new ByteArrayInputStream(value == null ? new byte[0] : value);
  }

  int getBlockSize() {
    return blockSize;
  }

  boolean isConstructed() {
    return blockSize > 0;
  }

  byte[] encodeContent() throws IOException {
    return bytes();
  }
}
