// Stand-in for the maker's (IAIK) class iaik.asn1.UTCTime, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 UTCTime; getValue() is the String in encoded form, e.g. "991231235959Z".
 */
public class UTCTime extends ASNString {

  /**
   * Creates a UTCTime.
   *
   * @param value the time in encoded form, e.g. "991231235959Z"
   */
  public UTCTime(String value) {
    super(ASN.UTCTime, value);
  }
}
