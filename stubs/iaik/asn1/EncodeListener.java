// Stand-in for the maker's (IAIK) interface iaik.asn1.EncodeListener, written for this project from its callers.
package iaik.asn1;

/**
 * Called by DerCoder while it encodes the ASN1Object the listener is registered on.
 */
public interface EncodeListener {

  /**
   * Called during encoding (see ASN1Object.addEncodeListener).
   *
   * @param obj the object being encoded
   * @param id the id given at registration
   * @exception CodingException to abort encoding
   */
  void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
