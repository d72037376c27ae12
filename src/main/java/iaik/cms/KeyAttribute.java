package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.CryptoUtils;

/**
 * This class is the base class for the key attributes carried in an
 * {@link OtherKeyAttribute OtherKeyAttribute}.
 *
 * <pre>
 * OtherKeyAttribute ::= SEQUENCE {
 *   keyAttrId OBJECT IDENTIFIER,
 *   keyAttr ANY DEFINED BY keyAttrId OPTIONAL }
 * </pre>
 * A subclass implements the <code>keyAttr</code> value identified by
 * <code>keyAttrId</code>. Subclasses are registered by
 * {@link OtherKeyAttribute#register(ObjectID, Class) OtherKeyAttribute.register}
 * and need a public no-arg constructor.
 */
public abstract class KeyAttribute implements ASN1Type {

  /**
   * Returns the object ID identifying this KeyAttribute.
   *
   * @return the keyAttrId of this KeyAttribute
   */
  public abstract ObjectID getKeyAttributeID();

  /**
   * Returns the ASN.1 representation of the key attribute value.
   *
   * @return the ASN1Object representing this KeyAttribute
   */
  public abstract ASN1Object toASN1Object();

  /**
   * Parses the ASN.1 object and sets the fields
   * of this KeyAttribute to the corresponding components.
   *
   * @param asn1Object the ASN.1 encoding of the key attribute value
   * @exception CodingException if the ASN1Object is not a valid value
   *            for this KeyAttribute
   */
  public abstract void decode(ASN1Object asn1Object) throws CodingException;

  /**
   * Returns a string description of the key attribute represented by this object.
   */
  public abstract String toString();

  /**
   * Compares this KeyAttribute with the given object. Two key attributes
   * are equal if they have the same id and the same encoded value.
   *
   * @param obj the object to compare with
   * @return true if both key attributes are equal, false otherwise
   */
  public boolean equals(Object obj) {
    // The identity check avoids encoding both values.
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof KeyAttribute)) {
      return false;
    }

    KeyAttribute other = (KeyAttribute) obj;

    // Ids are compared first, so attributes of different types are never equal, whatever their
    // values encode to.
    if (!getKeyAttributeID().equals(other.getKeyAttributeID())) {
      return false;
    }

    // Comparing the DER encodings makes equality independent of how a subclass stores its fields.
    // Each call encodes both values.
    return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
                                   DerCoder.encode(other.toASN1Object()));
  }

  /**
   * Returns a hash code value for this KeyAttribute.
   *
   * @return the hash code of the keyAttrId
   */
  public int hashCode() {
    // Only the id is hashed. This stays consistent with equals because equal attributes always
    // share an id, but all attributes of one type share a hash code.
    return getKeyAttributeID().hashCode();
  }

}
