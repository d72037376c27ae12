// Stand-in for the maker's (IAIK) class iaik.asn1.BIT_STRING, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 BIT STRING; getValue() is the byte[] of the bits (whole bytes).
 */
public class BIT_STRING extends ASN1Object {

  private byte[] value;
  private int unusedBits;

  /**
   * Creates a BIT STRING of whole bytes.
   *
   * @param value the bits
   */
  public BIT_STRING(byte[] value) {
    asnType = ASN.BIT_STRING;
    this.value = value;
  }

  BIT_STRING(byte[] value, int unusedBits) {
    this(value);
    this.unusedBits = unusedBits;
  }

  /**
   * Returns the bits.
   *
   * @return a byte[]
   */
  public Object getValue() {
    return value;
  }

  /**
   * Sets the bits (whole bytes).
   *
   * @param value a byte[]
   */
  public void setValue(Object value) {
    this.value = (byte[])value;
    unusedBits = 0;
  }

  byte[] encodeContent() {
    byte[] c = new byte[value.length + 1];
    c[0] = (byte)unusedBits;
    System.arraycopy(value, 0, c, 1, value.length);
    return c;
  }
}
