// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * The value of an attribute; subclasses give their attribute type and convert
 * themselves to and from ASN.1 (toASN1Object / decode of ASN1Type).
 */
public abstract class AttributeValue implements ASN1Type {

  /**
   * Creates an attribute value.
   */
  public AttributeValue() {
  }

  /**
   * Returns the attribute type OID of this value.
   * @return the attribute type
   */
  public abstract ObjectID getAttributeType();
}
