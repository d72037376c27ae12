// Stand-in for the maker's (IAIK) class iaik.asn1.DerCoder, written for this project from its callers.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * BER decoder and DER encoder for ASN1Objects.
 * <p>
 * Encoding uses definite lengths, except for constructed objects set to indefinite length and for
 * OCTET_STRINGs with a block size, which are streamed. EncodeListeners are called during encoding.
 */
public class DerCoder {

  private DerCoder() {
  }

  /**
   * Returns the encoding of obj.
   *
   * @param obj the object
   * @return the encoding
   * @exception RuntimeException if obj cannot be encoded (a listener failed or a content stream cannot be read)
   */
  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      write(obj, out, -1, false);
    } catch (IOException ex) {
      throw new RuntimeException("Cannot encode " + obj.getAsnType() + ": " + ex.getMessage());
    } catch (CodingException ex) {
      throw new RuntimeException("Cannot encode " + obj.getAsnType() + ": " + ex.getMessage());
    }
    return out.toByteArray();
  }

  /**
   * Writes the encoding of obj to out (streamed parts are read and written block by block).
   *
   * @param obj the object
   * @param out the output stream
   * @exception IOException if writing or reading a content stream fails, or a listener fails
   */
  public static void encodeTo(ASN1Object obj, OutputStream out) throws IOException {
    try {
      write(obj, out, -1, false);
    } catch (CodingException ex) {
      throw new IOException("Cannot encode " + obj.getAsnType() + ": " + ex.getMessage());
    }
  }

  /**
   * Decodes one BER encoded element (nothing may follow it).
   *
   * @param enc the encoding
   * @return the object
   * @exception CodingException if the encoding is truncated or malformed
   */
  public static ASN1Object decode(byte[] enc) throws CodingException {
    try {
      DerInputStream in = new DerInputStream(new ByteArrayInputStream(enc));
      ASN1Object obj = in.readObject();
      if (in.read() >= 0) {
        throw new CodingException("Invalid encoding: data after the end of the element");
      }
      return obj;
    } catch (IOException ex) {
      throw new CodingException("Invalid encoding: " + ex.getMessage());
    }
  }

  /**
   * Reads the next BER encoded element from in (from a DerInputStream: its next element).
   *
   * @param in the input stream
   * @return the object
   * @exception CodingException if the content is malformed
   * @exception IOException if reading fails or the encoding is truncated
   */
  public static ASN1Object decode(InputStream in) throws CodingException, IOException {
    DerInputStream d = (in instanceof DerInputStream) ? (DerInputStream)in : new DerInputStream(in);
    return d.readObject();
  }

  /**
   * Writes obj; ctxTag >= 0 replaces its tag by [ctxTag] (implicit tagging); indef forces indefinite length
   * (an implicitly tagged constructed value of a CON_SPEC set to indefinite length).
   */
  private static void write(ASN1Object obj, OutputStream out, int ctxTag, boolean indef)
      throws IOException, CodingException {
    obj.fireListeners(-1);
    if (obj instanceof CON_SPEC && ((CON_SPEC)obj).implicit) {
      write(((CON_SPEC)obj).getValue(), out, ctxTag >= 0 ? ctxTag : obj.getAsnType().getTag(),
            indef || obj.indefiniteLength);
      return;
    }
    boolean cons = obj.isConstructed();
    int idBits = (ctxTag >= 0 ? ASN.CONTEXT : obj.getAsnType().getTagClass()) | (cons ? 0x20 : 0);
    int tag = ctxTag >= 0 ? ctxTag : obj.getAsnType().getTag();
    if (obj instanceof OCTET_STRING && cons) {
      OCTET_STRING os = (OCTET_STRING)obj;
      writeHeader(out, idBits, tag, -1);
      InputStream in = os.segmentStream();
      byte[] block = new byte[os.getBlockSize()];
      int n;
      while ((n = readBlock(in, block)) > 0) {
        writeHeader(out, ASN.UNIVERSAL, 4, n);
        out.write(block, 0, n);
      }
      out.write(0);
      out.write(0);
      return;
    }
    if (!(obj instanceof ConstructedType)) {
      byte[] c = obj.encodeContent();
      writeHeader(out, idBits, tag, c.length);
      out.write(c);
      return;
    }
    ConstructedType ct = (ConstructedType)obj;
    boolean sort = (obj instanceof SET) && ((SET)obj).sort;
    indef = indef || ct.indefiniteLength;
    if (indef && !sort) {
      writeHeader(out, idBits, tag, -1);
      for (int i = 0; i < ct.countComponents(); i++) {
        write(ct.getComponentAt(i), out, -1, false);
        ct.fireListeners(i);
      }
      out.write(0);
      out.write(0);
      return;
    }
    Vector parts = new Vector();
    int len = 0;
    for (int i = 0; i < ct.countComponents(); i++) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      write(ct.getComponentAt(i), b, -1, false);
      ct.fireListeners(i);
      byte[] p = b.toByteArray();
      len += p.length;
      if (sort) {
        int j = parts.size();
        while (j > 0 && compare((byte[])parts.elementAt(j - 1), p) > 0) {
          j--;
        }
        parts.insertElementAt(p, j);
      } else {
        parts.addElement(p);
      }
    }
    writeHeader(out, idBits, tag, indef ? -1 : len);
    for (int i = 0; i < parts.size(); i++) {
      out.write((byte[])parts.elementAt(i));
    }
    if (indef) {
      out.write(0);
      out.write(0);
    }
  }

  private static int compare(byte[] a, byte[] b) {
    for (int i = 0; i < a.length && i < b.length; i++) {
      int d = (a[i] & 0xff) - (b[i] & 0xff);
      if (d != 0) {
        return d;
      }
    }
    return a.length - b.length;
  }

  private static int readBlock(InputStream in, byte[] block) throws IOException {
    int off = 0;
    while (off < block.length) {
      int n = in.read(block, off, block.length - off);
      if (n < 0) {
        break;
      }
      off += n;
    }
    return off;
  }

  /** Writes identifier and length octets (length -1: indefinite). */
  static void writeHeader(OutputStream out, int idBits, int tag, long len) throws IOException {
    if (tag < 31) {
      out.write(idBits | tag);
    } else {
      out.write(idBits | 0x1f);
      for (int s = (31 - Integer.numberOfLeadingZeros(tag)) / 7 * 7; s >= 0; s -= 7) {
        out.write(((tag >>> s) & 0x7f) | (s > 0 ? 0x80 : 0));
      }
    }
    if (len < 0) {
      out.write(0x80);
    } else if (len < 0x80) {
      out.write((int)len);
    } else {
      int n = (64 - Long.numberOfLeadingZeros(len) + 7) / 8;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) {
        out.write((int)(len >>> (8 * i)));
      }
    }
  }

  /** Builds the object of a decoded element (id: first identifier octet). */
  static ASN1Object create(int id, int tag, boolean cons, byte[] c, Vector comps) throws CodingException {
    int cls = id & 0xc0;
    if (cls == ASN.CONTEXT) {
      CON_SPEC s = cons ? new CON_SPEC(tag, comps) : new CON_SPEC(tag, new OCTET_STRING(c), true);
      s.decoded = true;
      return s;
    }
    if (cls != ASN.UNIVERSAL) {
      return new Raw(id, tag, cons, cons ? encodeAll(comps) : c);
    }
    if (cons) {
      if (tag == 16 || tag == 17) {
        ConstructedType t = (tag == 16) ? (ConstructedType)new SEQUENCE() : new SET();
        t.components = (Vector)comps.clone();
        return t;
      }
      if (tag != 4 && !isString(tag)) {
        return new Raw(id, tag, true, encodeAll(comps));
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int i = 0; i < comps.size(); i++) {
        ASN1Object seg = (ASN1Object)comps.elementAt(i);
        if (!seg.isA(ASN.OCTET_STRING)) {
          throw new CodingException("Invalid segment in constructed string");
        }
        byte[] v = (byte[])seg.getValue();
        b.write(v, 0, v.length);
      }
      c = b.toByteArray();
    }
    switch (tag) {
      case 1:
        if (c.length != 1) {
          throw new CodingException("Invalid BOOLEAN length");
        }
        return new BOOLEAN(c[0] != 0);
      case 2:
        if (c.length == 0) {
          throw new CodingException("Empty INTEGER");
        }
        return new INTEGER(new BigInteger(c));
      case 3:
        if (c.length == 0 || c[0] < 0 || c[0] > 7) {
          throw new CodingException("Invalid BIT STRING");
        }
        byte[] bits = new byte[c.length - 1];
        System.arraycopy(c, 1, bits, 0, bits.length);
        return new BIT_STRING(bits, c[0]);
      case 4:
        return new OCTET_STRING(c);
      case 5:
        if (c.length != 0) {
          throw new CodingException("Invalid NULL");
        }
        return new NULL();
      case 6:
        return ObjectID.decode(c);
      case 16:
      case 17:
        throw new CodingException("Primitive SEQUENCE/SET");
      default:
        if (!isString(tag)) {
          return new Raw(id, tag, false, c);
        }
    }
    String s;
    try {
      s = new String(c, ASNString.charset(tag));
    } catch (java.io.UnsupportedEncodingException ex) {
      throw new CodingException(ex.toString());
    }
    switch (tag) {
      case 12:
        return new UTF8String(s);
      case 19:
        return new PrintableString(s);
      case 22:
        return new IA5String(s);
      case 23:
        return new UTCTime(s);
      case 24:
        return new GeneralizedTime(s);
      default:
        return new ASNString(new ASN(tag, "STRING " + tag, ASN.UNIVERSAL), s);
    }
  }

  private static boolean isString(int tag) {
    return tag == 12 || (tag >= 18 && tag <= 30);
  }

  private static byte[] encodeAll(Vector comps) throws CodingException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try {
      for (int i = 0; i < comps.size(); i++) {
        write((ASN1Object)comps.elementAt(i), b, -1, false);
      }
    } catch (IOException ex) {
      throw new CodingException(ex.getMessage());
    }
    return b.toByteArray();
  }

  /** An element of a type without own class (application/private class, other universal types). */
  static class Raw extends ASN1Object {

    private boolean cons;
    private byte[] content;

    Raw(int id, int tag, boolean cons, byte[] content) {
      asnType = new ASN(tag, "[" + ((id & 0xc0) == 0x40 ? "APPLICATION " : (id & 0xc0) == 0xc0 ? "PRIVATE " : "UNIVERSAL ") + tag + "]", id & 0xc0);
      this.cons = cons;
      this.content = content;
    }

    /**
     * Returns the content octets.
     *
     * @return a byte[]
     */
    public Object getValue() {
      return content;
    }

    /**
     * Sets the content octets.
     *
     * @param value a byte[]
     */
    public void setValue(Object value) {
      content = (byte[])value;
    }

    boolean isConstructed() {
      return cons;
    }

    byte[] encodeContent() {
      return content;
    }
  }
}
