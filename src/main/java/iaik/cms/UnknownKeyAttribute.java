package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * A KeyAttribute of a type that is not known, kept as its raw ASN.1 object.
 */
public class UnknownKeyAttribute extends KeyAttribute {

  /**
   * The raw key attribute value.
   */
  private ASN1Object value;

  /**
   * The keyAttrId.
   */
  private ObjectID type;

  /**
   * Returns a string description of this KeyAttribute.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("Unknown KeyAttribute:\n");
    buffer.append(value);
    buffer.append("\n");

    return buffer.toString();
  }

  /**
   * Returns the raw ASN.1 value of this KeyAttribute.
   *
   * @return the ASN1Object representing this KeyAttribute
   */
  public ASN1Object toASN1Object() {
    return value;
  }

  /**
   * Returns the object ID identifying this KeyAttribute.
   *
   * @return the keyAttrId
   */
  public ObjectID getKeyAttributeID() {
    return type;
  }

  /**
   * Keeps the given ASN.1 object as the value of this KeyAttribute.
   *
   * @param asn1Object the ASN1Object encoding this KeyAttribute
   */
  public void decode(ASN1Object asn1Object) {
    // The object is kept unchecked and toASN1Object returns it unchanged, so an unknown attribute
    // is written out as it was read.
    value = asn1Object;
  }

  /**
   * Creates an UnknownKeyAttribute for the given keyAttrId.
   *
   * @param type the keyAttrId
   */
  public UnknownKeyAttribute(ObjectID type) {
    // Only the keyAttrId is set here. Until decode is called, toASN1Object returns null and
    // toString prints "null".
    this.type = type;
  }
}
