package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * This attribute may be used by signers to cross reference between a type of signed content that encapsulates security 
 * information and a separate object (CMS/PKCS#7 SignedData object or attribute) containing a complementary digital
 * signature value. Receiving agents may use this information to locate the complementary signature value and verify this        
 * instead of the encapsulated block (via the block hash). For example, the mLDPs may use this attribute to cross reference 
 * between a MLData block and the digital signature value over it. This attribute SHOULD be considered an authenticated 
 * attribute in a SignedData object.<p>
 * Usage: during generation of a CMS/PKCS#7 SignedData which contains some inner content type that contains some
 * security object data; set information about the encapsulated security object with a separate CMS/PKCS#7 SignedData object,
 * if existent. Conversely, it can be read from a received SignedData object, if existent.<p>
 * ASN.1 definition:
 * <pre>
 * ContentReference ::= SEQUENCE {
 *  contentType     ContentType,
 *  signedContentIdentifier ContentIdentifier,
 *  originatorSignatureValue OCTET STRING
 *  }
 * </pre>
 * OID: {@link iaik.asn1.ObjectID#contentReference}
 */

public class ContentReference extends AttributeValue { 

  /**
   * The OID of this class: {@link iaik.asn1.ObjectID#contentReference}
   */
  public static final ObjectID oid = ObjectID.contentReference;

  
  
  /**
   * The OID of the contentType of the signed content
   */
  private ObjectID contentType;

  
  
  /**
   * The ContentIdentifier of the signed content
   */
  private ContentIdentifier signedContentIdentifier;

  
  
  /**
   * The signature value of the signed content
   */
  private byte[] originatorSignatureValue;

  
  
  /**
   * Create a string representation of this ContentReference object.
   *
   * @return A string representation of this ContentReference object
   */
  public String toString() { 
    StringBuffer sb = new StringBuffer();
    
    sb.append("contentType: ");
    // Assumes all three fields are set, as the three-argument and ASN.1 constructors ensure.
    sb.append(contentType.getName());
    sb.append("\n");

    sb.append("signedContentIdentifier: ");
    sb.append(signedContentIdentifier);
    sb.append("\n");

    sb.append("originatorSignatureValue: ");
    sb.append(Util.toString(originatorSignatureValue));
    
    return sb.toString();
  }//toString



  /**
   * Encode this ContentReference object
   * into the given ASN.1 object.
   *
   * @return The generated ASN.1 object
   */
  public ASN1Object toASN1Object() {
    ConstructedType retval = new SEQUENCE();

    // The component order must match the ASN.1 SEQUENCE: decode reads contentType at 0, the
    // identifier at 1 and the signature at 2.
    retval.addComponent(contentType);
    // The identifier is nested as its own OCTET STRING, which the ContentIdentifier constructor in
    // decode unwraps again.
    retval.addComponent(signedContentIdentifier.toASN1Object());
    retval.addComponent(new OCTET_STRING(originatorSignatureValue));

    return retval;
  }//toASN1Object



  /**
   * Returns the signed content identifier of this ContentReference object.
   *
   * @return The signed content identifier of this ContentReference object.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }//getSignedContentIdentifier


  /**
   * Returns the originator signature value of this ContentReference object.
   *
   * @return The originator signature value of this ContentReference object.
   */
  public byte[] getOriginatorSignatureValue() {
    return originatorSignatureValue;
  }//getOriginatorSignatureValue


  /**
   * Returns the content type of this ContentReference object.
   *
   * @return The content type of this ContentReference object.
   */
  public ObjectID getContentType() {
    return contentType;
  }//getContentType


  /**
   * Returns the attribute type of this AttributeValue object.
   *
   * @return attribute type of this AttributeValue object.
   */
  public ObjectID getAttributeType() {
    return oid;
  }//getAttributeType



  /**
   * Compares the specified object with this ContentReference for equality. 
   *
   * @param obj The object to be compared for equality with this ContentReference.
   * @return True if the specified object is equal to this ContentReference.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (!(obj instanceof ContentReference)) {
      return false;
    }
    
    ContentReference other = (ContentReference)obj;
    
    // For each field, two nulls count as equal and a single null makes the objects unequal. Only
    // when both sides are non-null are the values compared.
    if ((contentType == null) || (other.contentType == null)) {
      if (!((contentType == null) && (other.contentType == null))) {
        return false;
      }
    } else if (!contentType.equals(other.contentType)) {
      return false;
    }

    // ContentIdentifier.equals compares identifier bytes, not object references.
    if ((signedContentIdentifier == null) || (other.signedContentIdentifier == null)) {
      if (!((signedContentIdentifier == null) && (other.signedContentIdentifier == null))) {
        return false;
      }
    } else if (!signedContentIdentifier.equals(other.signedContentIdentifier)) {
      return false;
    }
  
    // Signature values are compared by content, byte by byte.
    if ((originatorSignatureValue == null) || (other.originatorSignatureValue == null)) {
      if (!((originatorSignatureValue == null) && (other.originatorSignatureValue == null))) {
        return false;
      }
    } else if (!CryptoUtils.equalsBlock(originatorSignatureValue, other.originatorSignatureValue)) {
      return false;
    }

    return true;
  }//equals



  /**
   * Returns a hash code for this ContentReference.
   *
   * @return the hash code, computed from the originator signature value
   */
  public int hashCode() {
    // The hash uses only the signature value. Objects that are equal share that value, so this
    // stays consistent with equals, but references that differ only in type or identifier collide.
    return Util.calculateHashCode(originatorSignatureValue);
  }//hashCode



  /**
   * This method is called to decode the given ASN.1 object 
   * into this AttributeValue object. 
   *
   * @param asn The given ASN.1 object.
   * @exception CodingException If the given ASN.1 object does not contain 
   * a valid encoding of a ContentReference.
   */
  public void decode(ASN1Object asn) throws CodingException {
    //FIXME do validation here
    try {
      // Components are read by fixed position 0, 1 and 2, with no check of the component count.
      contentType = (ObjectID)asn.getComponentAt(0);
      
      signedContentIdentifier = new ContentIdentifier(asn.getComponentAt(1));
      
      // The raw bytes of the third component are taken as the signature value.
      originatorSignatureValue = (byte[])asn.getComponentAt(2).getValue();
    } catch (ClassCastException ex) {
      // A component of the wrong ASN.1 type is reported as a CodingException, so callers handle
      // only one exception type for bad encodings.
      throw new CodingException("Invalid ContentReference: " + ex.getMessage());
    }
  }//decode


  /**
   * Create a new ContentReference object.
   *
   * @param contentType The OID of the contentType of the signed content
   * @param signedContentIdentifier The ContentIdentifier of the signed content
   * @param originatorSignatureValue The signature value of the signed content
   * @exception IllegalArgumentException If some of the arguments are null
   */
  public ContentReference(ObjectID contentType, ContentIdentifier signedContentIdentifier, byte[] originatorSignatureValue) throws IllegalArgumentException {
    this();
    
    // All three fields are mandatory in the SEQUENCE and are encoded unconditionally, so nulls are
    // rejected here.
    if (contentType == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing content type!");
    }    
    
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing signed content identifier!");
    }
 
    if (originatorSignatureValue == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing originator signature value!");
    }

    // The values are stored as given; the signature array is not copied.
    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;    
    this.originatorSignatureValue = originatorSignatureValue;
  }//ContentReference


  /**
   * Create a new ContentReference object.
   *
   * @param asn ASN.1 object with encoded ContentReference
   * @exception CodingException If the given ASN.1 object does not contain a valid encoding of ContentReference.
   */
  public ContentReference(ASN1Object asn) throws CodingException {
    this();
    decode(asn);
  }//ContentReference


  /**
   * Create a new, empty ContentReference object.
   */
  public ContentReference() {
  }//ContentReference


  private static boolean debug = DebugCMS.getDebugMode();


} // class ContentReference
