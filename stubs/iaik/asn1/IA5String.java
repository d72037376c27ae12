// Stand-in for the maker's (IAIK) class iaik.asn1.IA5String, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 IA5String; getValue() is the string as String.
 */
public class IA5String extends ASNString {

  /**
   * Creates a IA5String.
   *
   * @param value the string
   */
  public IA5String(String value) {
    super(ASN.IA5String, value);
  }
}
