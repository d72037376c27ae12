// Stand-in for the maker's (IAIK) class iaik.asn1.CodingException, written for this project from its callers.
package iaik.asn1;

/**
 * Thrown for ASN.1 encoding or decoding errors.
 */
public class CodingException extends Exception {

  /**
   * Creates a CodingException.
   *
   * @param msg the message
   */
  public CodingException(String msg) {
    super(msg);
  }
}
