// Stand-in for the maker's (IAIK) class iaik.asn1.INTEGER, written for this project from its callers.
package iaik.asn1;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER; getValue() is a BigInteger.
 */
public class INTEGER extends ASN1Object {

  private BigInteger value;

  /**
   * Creates an INTEGER.
   *
   * @param value the value
   */
  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  /**
   * Creates an INTEGER.
   *
   * @param value the value
   */
  public INTEGER(BigInteger value) {
    asnType = ASN.INTEGER;
    this.value = value;
  }

  /**
   * Returns the value.
   *
   * @return a BigInteger
   */
  public Object getValue() {
    return value;
  }

  /**
   * Sets the value.
   *
   * @param value a BigInteger or Integer
   */
  public void setValue(Object value) {
    this.value = (value instanceof BigInteger) ? (BigInteger)value : BigInteger.valueOf(((Number)value).longValue());
  }

  byte[] encodeContent() {
    return value.toByteArray();
  }
}
