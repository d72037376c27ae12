package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * This class represents the CMS content type attribute as an attribute value.
 * It is of the form:
 *
 * <pre>
 *  id-contentType OBJECT IDENTIFIER ::= { id-data }
 *
 *  AttributeValue ::= ContentType
 *
 *  ContentType ::= OBJECT IDENTIFIER
 * </pre>
 *
 *
 */
public class CMSContentType extends AttributeValue {

  /**
   * This OID is used for the contentType OID.
   */
  public static final ObjectID oid = ObjectID.contentType;


  /**
   * The debug state of this class.
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * This value of this attribute.
   */
  private ObjectID contentType;


  /**
   * @return ASN.1 contentType type object.
   */
  public ObjectID getAttributeType() {
    // The type is fixed by the class, so every instance reports the contentType OID whatever value
    // it holds.
    return oid;
  }

  /**
   * Gets the content type value of this attribute.
   *
   * @return the content type oid
   */
  public ObjectID get() {
    return contentType;
  }

  /**
   * This method gets a string representation of this object.
   *
   * @return a human readable form of this object.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();
    // A null content type is appended as the text "null" rather than causing an exception.
    ret.append(contentType);
    return ret.toString();
  }

  /**
   * Encodes this object and returns the ASN.1 representation of the object
   * specified by the ASN.1 definition above.
   *
   * @return the ASN.1 representation of this object
   * @exception CodingException if the attributes of this class were not filled in
   * properly.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (contentType != null) {
      // An ObjectID is already an ASN.1 object, so it is returned directly as the encoded
      // attribute value.
      return contentType;
    }
    else {
      throw new CodingException("Missing content type oid!");
    }

  }

  /**
   * Decodes the passed object according to the ASN.1 specification given above.
   *
   * @param object the encoded ASN.1 data
   */
  public void decode(ASN1Object object) {
    // Any ASN.1 object other than an ObjectID fails here with a ClassCastException; a null object
    // leaves the value unset.
    contentType = (ObjectID)object;
  }

  /**
   * Check for contentType equality
   *
   * @param other the other contentType attribute to check.
   * @return if the other object is also a CMSContentType and has an equivalent
   * value.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CMSContentType)) {
      return false;
    }

    CMSContentType otherType = (CMSContentType)other;

    // One null value and one set value compare unequal, while two null values compare equal below.
    if ( (this.contentType != null) && (otherType.contentType != null)) {
      return contentType.equals(otherType.contentType);
    }
    if ( (this.contentType == null) && (otherType.contentType == null)) {
      return true;
    }
    return false;

  }

  /**
   * The constructor which initializes a new instance of this class with the given
   * contentType value.
   *
   * @param contentType the content type object for this attribute.
   */
  public CMSContentType(ObjectID contentType) {
    this();
    this.contentType = contentType;
  }

  public CMSContentType(ASN1Object data) {
    this();
    decode(data);
  }

  /**
   * A constructor which initializes a new instance of this class with invalid
   * values. Set or decode() must be called in order to complete the initialization.
   */
  public CMSContentType() {
  }

}
