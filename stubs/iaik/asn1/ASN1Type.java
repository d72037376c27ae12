// Stand-in for the maker's (IAIK) interface iaik.asn1.ASN1Type, written for this project from its callers.
package iaik.asn1;

/**
 * A type that converts itself to and from an ASN1Object.
 */
public interface ASN1Type {

  /**
   * Returns this value as ASN1Object.
   *
   * @return the ASN1Object
   * @exception CodingException if it cannot be built
   */
  ASN1Object toASN1Object() throws CodingException;

  /**
   * Sets this value from an ASN1Object.
   *
   * @param obj the ASN1Object
   * @exception CodingException if obj has the wrong structure
   */
  void decode(ASN1Object obj) throws CodingException;
}
