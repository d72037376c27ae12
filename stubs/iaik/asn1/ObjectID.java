// Stand-in for the maker's (IAIK) class iaik.asn1.ObjectID, written for this project from its callers.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * ASN.1 OBJECT IDENTIFIER; getValue() is the dotted String. Equal by the dotted id.
 */
public class ObjectID extends ASN1Object {

  private static final Hashtable names = new Hashtable();

  /** id-data (RFC 5652). */
  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "Data");
  /** id-signedData (RFC 5652). */
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "SignedData");
  /** id-envelopedData (RFC 5652). */
  public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "EnvelopedData");
  /** id-digestedData (RFC 5652). */
  public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "DigestedData");
  /** id-encryptedData (RFC 5652). */
  public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "EncryptedData");
  /** PKCS#9 emailAddress. */
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress");
  /** id-contentType (RFC 5652). */
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "ContentType");
  /** id-messageDigest (RFC 5652). */
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "MessageDigest");
  /** id-signingTime (RFC 5652). */
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "SigningTime");
  /** id-countersignature (RFC 5652). */
  public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "CounterSignature");
  /** smimeCapabilities (RFC 8551). */
  public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");
  /** id-ct-receipt (RFC 2634). */
  public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "Receipt");
  /** id-aa-receiptRequest (RFC 2634). */
  public static final ObjectID receiptRequest = new ObjectID("1.2.840.113549.1.9.16.2.1", "ReceiptRequest");
  /** id-aa-securityLabel (RFC 2634). */
  public static final ObjectID securityLabel = new ObjectID("1.2.840.113549.1.9.16.2.2", "SecurityLabel");
  /** id-aa-mlExpandHistory (RFC 2634). */
  public static final ObjectID mlExpandHistory = new ObjectID("1.2.840.113549.1.9.16.2.3", "MLExpansionHistory");
  /** id-aa-contentHint (RFC 2634). */
  public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "ContentHints");
  /** id-aa-msgSigDigest (RFC 2634). */
  public static final ObjectID msgSigDigest = new ObjectID("1.2.840.113549.1.9.16.2.5", "MsgSigDigest");
  /** id-aa-contentIdentifier (RFC 2634). */
  public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "ContentIdentifier");
  /** id-aa-equivalentLabels (RFC 2634). */
  public static final ObjectID equivalentLabels = new ObjectID("1.2.840.113549.1.9.16.2.9", "EquivalentLabels");
  /** id-aa-contentReference (RFC 2634). */
  public static final ObjectID contentReference = new ObjectID("1.2.840.113549.1.9.16.2.10", "ContentReference");
  /** id-aa-encrypKeyPref (RFC 8551). */
  public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "SMIMEEncryptionKeyPreference");
  /** id-aa-signingCertificate (RFC 2634). */
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "SigningCertificate");

  private String id;
  private String name;
  private byte[] encoded;

  /**
   * Creates an ObjectID.
   *
   * @param id the dotted form, e.g. "1.2.840.113549.1.7.1"
   */
  public ObjectID(String id) {
    this(id, null);
  }

  /**
   * Creates an ObjectID with a name (getName() of equal ObjectIDs created later returns it too).
   *
   * @param id the dotted form
   * @param name the name
   */
  public ObjectID(String id, String name) {
    asnType = ASN.ObjectID;
    this.encoded = encode(id);
    this.id = id;
    this.name = name;
    if (name != null) {
      names.put(id, name);
    }
  }

  /**
   * Returns the dotted form.
   *
   * @return the id
   */
  public String getID() {
    return id;
  }

  /**
   * Returns the name, or the dotted form if none is known.
   *
   * @return the name
   */
  public String getName() {
    if (name != null) {
      return name;
    }
    String n = (String)names.get(id);
    return n != null ? n : id;
  }

  /**
   * Returns the dotted form.
   *
   * @return a String
   */
  public Object getValue() {
    return id;
  }

  /**
   * Sets the dotted form.
   *
   * @param value a String
   */
  public void setValue(Object value) {
    encoded = encode((String)value);
    id = (String)value;
    name = null;
  }

  /**
   * Compares the dotted ids.
   *
   * @param obj the other object
   * @return true if obj is an ObjectID with the same id
   */
  public boolean equals(Object obj) {
    return (obj instanceof ObjectID) && ((ObjectID)obj).id.equals(id);
  }

  /**
   * Returns the hash code of the id.
   *
   * @return the hash code
   */
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Returns name and id.
   *
   * @return the description
   */
  public String toString() {
    return getName().equals(id) ? id : getName() + " (" + id + ")";
  }

  byte[] encodeContent() {
    return (byte[])encoded.clone();
  }

  private static byte[] encode(String id) {
    StringTokenizer st = new StringTokenizer(id, ".");
    int n = st.countTokens();
    if (n < 2) {
      throw new IllegalArgumentException("Invalid object identifier: " + id);
    }
    BigInteger[] arcs = new BigInteger[n];
    for (int i = 0; i < n; i++) {
      try {
        arcs[i] = new BigInteger(st.nextToken());
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Invalid object identifier: " + id);
      }
      if (arcs[i].signum() < 0) {
        throw new IllegalArgumentException("Invalid object identifier: " + id);
      }
    }
    if (arcs[0].intValue() > 2 || arcs[0].bitLength() > 2 || (arcs[0].intValue() < 2 && arcs[1].compareTo(BigInteger.valueOf(40)) >= 0)) {
      throw new IllegalArgumentException("Invalid object identifier: " + id);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeArc(out, arcs[0].multiply(BigInteger.valueOf(40)).add(arcs[1]));
    for (int i = 2; i < n; i++) {
      writeArc(out, arcs[i]);
    }
    return out.toByteArray();
  }

  private static void writeArc(ByteArrayOutputStream out, BigInteger v) {
    int groups = Math.max(1, (v.bitLength() + 6) / 7);
    for (int g = groups - 1; g >= 0; g--) {
      int b = v.shiftRight(7 * g).intValue() & 0x7f;
      out.write(g > 0 ? b | 0x80 : b);
    }
  }

  /** Decodes the content octets of an OBJECT IDENTIFIER. */
  static ObjectID decode(byte[] c) throws CodingException {
    if (c.length == 0 || (c[c.length - 1] & 0x80) != 0) {
      throw new CodingException("Invalid OBJECT IDENTIFIER encoding");
    }
    StringBuffer sb = new StringBuffer();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i < c.length; i++) {
      if (v.signum() == 0 && (c[i] & 0xff) == 0x80) {
        throw new CodingException("Invalid OBJECT IDENTIFIER encoding");
      }
      v = v.shiftLeft(7).or(BigInteger.valueOf(c[i] & 0x7f));
      if ((c[i] & 0x80) == 0) {
        if (first) {
          int a0 = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
          sb.append(a0).append('.').append(v.subtract(BigInteger.valueOf(40 * a0)));
          first = false;
        } else {
          sb.append('.').append(v);
        }
        v = BigInteger.ZERO;
      }
    }
    return new ObjectID(sb.toString());
  }
}
