// Stand-in for the maker's (IAIK) class iaik.asn1.GeneralizedTime, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 GeneralizedTime; getValue() is the String in encoded form, e.g. "19991231235959Z".
 */
public class GeneralizedTime extends ASNString {

  /**
   * Creates a GeneralizedTime.
   *
   * @param value the time in encoded form, e.g. "19991231235959Z"
   */
  public GeneralizedTime(String value) {
    super(ASN.GeneralizedTime, value);
  }
}
