// Stand-in for the maker's (IAIK) class iaik.asn1.NULL, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 NULL.
 */
public class NULL extends ASN1Object {

  /**
   * Creates a NULL.
   */
  public NULL() {
    asnType = ASN.NULL;
  }

  /**
   * Returns null.
   *
   * @return null
   */
  public Object getValue() {
    return null;
  }

  /**
   * Does nothing (NULL has no value).
   *
   * @param value ignored
   */
  public void setValue(Object value) {
  }

  byte[] encodeContent() {
    return new byte[0];
  }
}
