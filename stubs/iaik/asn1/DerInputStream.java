// Stand-in for the maker's (IAIK) class iaik.asn1.DerInputStream, written for this project from its callers.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Streaming BER reader.
 * <p>
 * readSequence(), readSet() and readContextSpecific() return a DerInputStream limited to the contents of that
 * element (definite or indefinite length): its nextTag() answers -1 at the end, and the end-of-contents
 * octets are consumed there. Before reading on, a stream skips whatever is left of the element it handed out
 * last. As an InputStream it gives the raw octets that follow (up to the end of a definite-length element).
 */
public class DerInputStream extends InputStream {

  private static final int TOP = 0;
  private static final int DEFINITE = 1;
  private static final int INDEFINITE = 2;

  private InputStream in;
  private DerInputStream parent;
  private int mode;
  private long remaining;
  private boolean ended;
  private byte[] buf = new byte[8];
  private int bufPos;
  private int bufLen;
  private DerInputStream child;
  private int lastTag;
  private long lastLength;

  /**
   * Creates a DerInputStream reading from in.
   *
   * @param in the input stream
   */
  public DerInputStream(InputStream in) {
    this.in = in;
    mode = TOP;
  }

  private DerInputStream(DerInputStream parent, long length) {
    this.parent = parent;
    if (length < 0) {
      mode = INDEFINITE;
    } else {
      mode = DEFINITE;
      remaining = length;
    }
  }

  private int srcRead() throws IOException {
    if (mode == DEFINITE && remaining == 0) {
      return -1;
    }
    int b = (parent != null) ? parent.rawRead() : in.read();
    if (b < 0) {
      if (mode != TOP) {
        throw new EOFException("Truncated ASN.1 encoding");
      }
      return -1;
    }
    if (mode == DEFINITE) {
      remaining--;
    }
    return b;
  }

  private int srcRead(byte[] b, int off, int len) throws IOException {
    if (mode == DEFINITE) {
      if (remaining == 0) {
        return -1;
      }
      if (len > remaining) {
        len = (int)remaining;
      }
    }
    int n = (parent != null) ? parent.rawRead(b, off, len) : in.read(b, off, len);
    if (n < 0) {
      if (mode != TOP) {
        throw new EOFException("Truncated ASN.1 encoding");
      }
      return -1;
    }
    if (mode == DEFINITE) {
      remaining -= n;
    }
    return n;
  }

  private int rawRead() throws IOException {
    if (bufPos < bufLen) {
      return buf[bufPos++] & 0xff;
    }
    return ended ? -1 : srcRead();
  }

  private int rawRead(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (bufPos < bufLen) {
      int n = Math.min(len, bufLen - bufPos);
      System.arraycopy(buf, bufPos, b, off, n);
      bufPos += n;
      return n;
    }
    return ended ? -1 : srcRead(b, off, len);
  }

  private void finishChild() throws IOException {
    if (child != null) {
      DerInputStream c = child;
      child = null;
      c.skipToEnd();
    }
  }

  private void skipToEnd() throws IOException {
    finishChild();
    if (ended) {
      return;
    }
    if (mode == DEFINITE) {
      bufPos = bufLen = 0;
      byte[] skip = new byte[4096];
      while (remaining > 0) {
        srcRead(skip, 0, skip.length);
      }
      ended = true;
    } else if (mode == INDEFINITE) {
      while (nextTag() >= 0) {
        readHeader();
        openChild(lastLength);
      }
    }
  }

  private int tagNumber() {
    if ((buf[0] & 0x1f) != 0x1f) {
      return buf[0] & 0x1f;
    }
    int t = 0;
    for (int i = 1; i < bufLen; i++) {
      t = (t << 7) | (buf[i] & 0x7f);
    }
    return t;
  }

  /**
   * Returns the tag number of the next element without reading it, or -1 at the end of the enclosing
   * element (or of the stream).
   *
   * @return the tag number or -1
   * @exception IOException if reading fails or the encoding is truncated
   */
  public int nextTag() throws IOException {
    finishChild();
    if (bufLen > bufPos) {
      if (bufPos != 0) {
        throw new IOException("Not at the start of an ASN.1 element");
      }
      return tagNumber();
    }
    if (ended) {
      return -1;
    }
    bufPos = bufLen = 0;
    int b = srcRead();
    if (b < 0) {
      ended = true;
      return -1;
    }
    if (b == 0) {
      if (mode != INDEFINITE || srcRead() != 0) {
        throw new IOException("Invalid ASN.1 tag 0");
      }
      ended = true;
      return -1;
    }
    buf[bufLen++] = (byte)b;
    if ((b & 0x1f) == 0x1f) {
      do {
        b = srcRead();
        if (b < 0 || bufLen == 5) {
          throw new IOException("Invalid ASN.1 tag");
        }
        buf[bufLen++] = (byte)b;
      } while ((b & 0x80) != 0);
    }
    return tagNumber();
  }

  /**
   * Tells whether the next element is context-specific ([n]).
   *
   * @return true if it is (false at the end)
   * @exception IOException if reading fails
   */
  public boolean nextIsContextSpecific() throws IOException {
    return nextTag() >= 0 && (buf[0] & 0xc0) == ASN.CONTEXT;
  }

  /** Reads identifier and length octets; returns the first identifier octet, sets lastTag, lastLength. */
  private int readHeader() throws IOException {
    if (nextTag() < 0) {
      throw new EOFException("No more ASN.1 elements");
    }
    int id = buf[0] & 0xff;
    lastTag = tagNumber();
    bufPos = bufLen = 0;
    int b = srcRead();
    if (b < 0) {
      throw new EOFException("Truncated ASN.1 encoding");
    }
    long len;
    if (b < 0x80) {
      len = b;
    } else if (b == 0x80) {
      if ((id & 0x20) == 0) {
        throw new IOException("Indefinite length for a primitive ASN.1 element");
      }
      len = -1;
    } else {
      int n = b & 0x7f;
      if (n > 7) {
        throw new IOException("ASN.1 length too large");
      }
      len = 0;
      for (int i = 0; i < n; i++) {
        b = srcRead();
        if (b < 0) {
          throw new EOFException("Truncated ASN.1 encoding");
        }
        len = (len << 8) | b;
      }
    }
    if (mode == DEFINITE && len > remaining) {
      throw new IOException("ASN.1 element longer than its enclosing element");
    }
    lastLength = len;
    return id;
  }

  private DerInputStream openChild(long length) {
    child = new DerInputStream(this, length);
    return child;
  }

  private DerInputStream expect(int id, String what) throws IOException {
    if (readHeader() != id) {
      throw new IOException(what + " expected");
    }
    return openChild(lastLength);
  }

  /**
   * Reads the header of a SEQUENCE and returns a stream over its components.
   *
   * @return the stream of the components
   * @exception IOException if the next element is no SEQUENCE or reading fails
   */
  public DerInputStream readSequence() throws IOException {
    return expect(0x30, "SEQUENCE");
  }

  /**
   * Reads the header of a SET and returns a stream over its components.
   *
   * @return the stream of the components
   * @exception IOException if the next element is no SET or reading fails
   */
  public DerInputStream readSet() throws IOException {
    return expect(0x31, "SET");
  }

  /**
   * Reads the header of an explicitly tagged [n] and returns a stream over its content.
   *
   * @return the stream of the content
   * @exception IOException if the next element is no constructed [n] or reading fails
   */
  public DerInputStream readContextSpecific() throws IOException {
    int id = readHeader();
    if ((id & 0xe0) != 0xa0) {
      throw new IOException("Context-specific element expected");
    }
    return openChild(lastLength);
  }

  /**
   * Consumes the tag of an implicitly tagged [n]: the element is then read as the given universal type.
   *
   * @param universalTag the universal tag number of the content (e.g. 16 SEQUENCE, 17 SET, 4 OCTET STRING)
   * @return the context tag number n
   * @exception IOException if the next element is not context-specific or reading fails
   */
  public int readContextSpecific(int universalTag) throws IOException {
    if (!nextIsContextSpecific()) {
      throw new IOException("Context-specific element expected");
    }
    int n = tagNumber();
    buf[0] = (byte)((buf[0] & 0x20) | universalTag);
    bufLen = 1;
    return n;
  }

  /**
   * Reads an INTEGER.
   *
   * @return the value
   * @exception IOException if the next element is no INTEGER or reading fails
   */
  public BigInteger readInteger() throws IOException {
    byte[] c = readAll(expect(0x02, "INTEGER"));
    if (c.length == 0) {
      throw new IOException("Empty INTEGER");
    }
    return new BigInteger(c);
  }

  /**
   * Reads an OBJECT IDENTIFIER.
   *
   * @return the ObjectID
   * @exception IOException if the next element is no OBJECT IDENTIFIER or reading fails
   */
  public ObjectID readObjectID() throws IOException {
    try {
      return ObjectID.decode(readAll(expect(0x06, "OBJECT IDENTIFIER")));
    } catch (CodingException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Returns a stream over the content octets of the next OCTET STRING (primitive or constructed, of definite or
   * indefinite length); it ends at the end of the OCTET STRING.
   *
   * @return the content stream
   * @exception IOException if the next element is no OCTET STRING or reading fails
   */
  public InputStream readOctetString() throws IOException {
    int id = readHeader();
    if ((id & 0xdf) != 0x04) {
      throw new IOException("OCTET STRING expected");
    }
    final DerInputStream c = openChild(lastLength);
    if ((id & 0x20) == 0) {
      return c;
    }
    return new InputStream() {
      private InputStream seg;

      public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
          return 0;
        }
        while (true) {
          if (seg != null) {
            int n = seg.read(b, off, len);
            if (n > 0) {
              return n;
            }
            seg = null;
          }
          if (c.nextTag() < 0) {
            return -1;
          }
          seg = c.readOctetString();
        }
      }
    };
  }

  /**
   * Reads the next OCTET STRING (primitive or constructed) fully.
   *
   * @return the content octets
   * @exception IOException if the next element is no OCTET STRING or reading fails
   */
  public byte[] readOctetStringByteArray() throws IOException {
    return readAll(readOctetString());
  }

  private static byte[] readAll(InputStream s) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = s.read(b, 0, b.length)) >= 0) {
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }

  /** Reads the next element as ASN1Object. */
  ASN1Object readObject() throws IOException, CodingException {
    int id = readHeader();
    int tag = lastTag;
    DerInputStream c = openChild(lastLength);
    child = null;
    if ((id & 0x20) == 0) {
      return DerCoder.create(id, tag, false, readAll(c), null);
    }
    Vector comps = new Vector();
    while (c.nextTag() >= 0) {
      comps.addElement(c.readObject());
    }
    return DerCoder.create(id, tag, true, null, comps);
  }

  /**
   * Reads one raw octet (the stream skips the rest of an element handed out before).
   *
   * @return the octet or -1 at the end
   * @exception IOException if reading fails or the encoding is truncated
   */
  public int read() throws IOException {
    finishChild();
    return rawRead();
  }

  /**
   * Reads raw octets (the stream skips the rest of an element handed out before).
   *
   * @param b the buffer
   * @param off the offset
   * @param len the maximum number of octets
   * @return the number of octets read or -1 at the end
   * @exception IOException if reading fails or the encoding is truncated
   */
  public int read(byte[] b, int off, int len) throws IOException {
    finishChild();
    return rawRead(b, off, len);
  }

  /**
   * Returns an estimate of the octets readable without blocking.
   *
   * @return the number of octets
   * @exception IOException if the underlying stream fails
   */
  public int available() throws IOException {
    int n = bufLen - bufPos;
    if (ended) {
      return n;
    }
    if (parent == null) {
      return n + in.available();
    }
    return mode == DEFINITE ? n + (int)Math.min(remaining, parent.available()) : n;
  }
}
