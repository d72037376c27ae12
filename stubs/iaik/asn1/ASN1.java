// Stand-in for the maker's (IAIK) class iaik.asn1.ASN1, written for this project from its callers.
package iaik.asn1;

/**
 * Holds an ASN1Object and gives its DER encoding.
 */
public class ASN1 {

  private ASN1Object obj;

  /**
   * Creates an ASN1 for the given object.
   *
   * @param obj the object
   * @exception CodingException never in this stand-in (kept for callers)
   */
  public ASN1(ASN1Object obj) throws CodingException {
    this.obj = obj;
  }

  /**
   * Returns the DER encoding.
   *
   * @return the encoding
   */
  public byte[] toByteArray() {
    return DerCoder.encode(obj);
  }
}
