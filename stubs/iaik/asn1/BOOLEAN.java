// Stand-in for the maker's (IAIK) class iaik.asn1.BOOLEAN, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 BOOLEAN; getValue() is a Boolean.
 */
public class BOOLEAN extends ASN1Object {

  private boolean value;

  /**
   * Creates a BOOLEAN.
   *
   * @param value the value
   */
  public BOOLEAN(boolean value) {
    asnType = ASN.BOOLEAN;
    this.value = value;
  }

  /**
   * Returns the value.
   *
   * @return a Boolean
   */
  public Object getValue() {
    return Boolean.valueOf(value);
  }

  /**
   * Sets the value.
   *
   * @param value a Boolean
   */
  public void setValue(Object value) {
    this.value = ((Boolean)value).booleanValue();
  }

  byte[] encodeContent() {
    return new byte[] { (byte)(value ? 0xff : 0) };
  }
}
