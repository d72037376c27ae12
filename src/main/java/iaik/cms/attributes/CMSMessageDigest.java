package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * This class encapsulates the CMS <i>messageDigest</i> attribute and represents
 * it as an AttributeValue object.
 *
 * <pre>
 *  id-messageDigest OBJECT IDENTIFIER ::= { id-signedData 4 }
 *
 *  AttributeValue ::= MessageDigest
 *
 *  MessageDigest ::= OCTET STRING
 * </pre>
 *
 *
 */
public class CMSMessageDigest extends AttributeValue {

  /**
   * The OID used for messageDigest attribute
   */
  public static final ObjectID oid = ObjectID.messageDigest;

  /**
   * The debug state of this class
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * The messageDigest value value as a byte array.
   */
  private byte[] messageDigest;

  /**
   * @return always MESSAGE_DIGEST type.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * This method gets a string representation of this object.
   *
   * @return a human readable form of this object.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append(Util.toString(messageDigest));
    return ret.toString();
  }

  /**
   * Encodes this object and returns the ASN.1 representation of the object
   * specified by the ASN.1 definition above.
   *
   * @return the ASN.1 representation of this object
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(messageDigest);
  }

  /**
   * Return the byte array of the message digest
   *
   * @return the byte [] value of the messageDigest
   */
  public byte[] getDigest() {
    // The stored array itself is returned, so changes made by the caller also change this
    // attribute.
    return messageDigest;
  }

  /**
   * Decodes the passed object according to the above ASN.1 specification.
   *
   * @param object the encoded ASN.1 object
   */
  public void decode(ASN1Object object) {
    // The value of the passed object must be a byte array, as an OCTET STRING gives; any other
    // value type fails with a ClassCastException.
    messageDigest = (byte[])object.getValue();
  }

  /**
   *  MessageDigest == other MessageDigest?
   *
   * @param other MessageDigest to check equivalence
   * @return if other MessageDigest has the same value
   */
  public boolean equals(Object other) {

    if (this == other) {
      return true;
    }
    if (!(other instanceof CMSMessageDigest)) {
      return false;
    }

    CMSMessageDigest otherDigest = (CMSMessageDigest)other;

    if ( (this.messageDigest != null) && (otherDigest.messageDigest != null)) {
      // Digests are compared by content, since two separate arrays are never equal by reference.
      return CryptoUtils.equalsBlock(messageDigest, otherDigest.messageDigest);
    }
    if ( (this.messageDigest == null) && (otherDigest.messageDigest == null)) {
      return true;
    }
    return false;

  }

  /**
   * The constructor which initializes a new instance of this class with the passed
   * byte array.
   *
   * @param messageDigest the 're-hashed' messageDigest
   */
  public CMSMessageDigest(byte[] messageDigest) {
    this();
    // The passed array is kept by reference, so later changes to it by the caller change this
    // attribute.
    this.messageDigest = messageDigest;
  }

  public CMSMessageDigest(ASN1Object data) {
    this();
    decode(data);
  }

  public CMSMessageDigest() {
  }

}
