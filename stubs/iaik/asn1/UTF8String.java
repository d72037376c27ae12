// Stand-in for the maker's (IAIK) class iaik.asn1.UTF8String, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 UTF8String; getValue() is the string as String.
 */
public class UTF8String extends ASNString {

  /**
   * Creates a UTF8String.
   *
   * @param value the string
   */
  public UTF8String(String value) {
    super(ASN.UTF8String, value);
  }
}
