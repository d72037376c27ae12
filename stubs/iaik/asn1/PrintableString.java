// Stand-in for the maker's (IAIK) class iaik.asn1.PrintableString, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 PrintableString; getValue() is the string as String.
 */
public class PrintableString extends ASNString {

  /**
   * Creates a PrintableString.
   *
   * @param value the string
   */
  public PrintableString(String value) {
    super(ASN.PrintableString, value);
  }
}
