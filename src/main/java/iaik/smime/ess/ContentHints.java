package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AttributeValue;

/**
 * This attribute indicates information about the inner encapsulated content of a CMS/PKCS#7 
 * message. This attribute SHOULD be considered as an authenticated attribute in a 
 * SignedData object.<p>
 * Usage: during generation of CMS/PKCS#7 SignedData with its encapsulated content; set 
 * information about the content type and some textual description 
 * or it can be read from a received SignedData object, if existent.<p>
 * ASN.1 definition:
 * <pre>
 * ContentHints ::= SEQUENCE {
 *   contentDescription UTF8String (SIZE (1..MAX)) OPTIONAL,
 *   contentType        ContentType 
 * }
 * </pre>
 * OID: {@link iaik.asn1.ObjectID#contentHint}
 */

public class ContentHints extends AttributeValue { 

  /**
   * The OID of this class: {@link iaik.asn1.ObjectID#contentHint}
   */
  public static final ObjectID oid = ObjectID.contentHint;

  
  
  /**
   * The desription of the inner content. 
   * It is a String representation of the BER encoded ASN1 UTF8String.
   */
  private UTF8String contentDescription;

  /**
   * The content type of the inner content. 
   */
  private ObjectID contentType;

  /**
   * Create a string representation of this ContentHints object.
   *
   * @return A string representation of this ContentHints object
   */
  public String toString() { 
    // Assumes contentType is set; the constructors taking an ObjectID or an ASN.1 object fill it,
    // the empty constructor does not.
    StringBuffer sb = new StringBuffer();
    if (contentDescription != null) {
      sb.append("contentDescription: ");
      sb.append(contentDescription.getValue());
      sb.append("\n");
    }
    
    sb.append("contentType: ");
    sb.append(contentType.getName());
    return sb.toString();
  }


  /**
   * Encode this ContentHints object
   * into the given ASN.1 object.
   *
   * @return The generated ASN.1 object
   */
  public ASN1Object toASN1Object() {
    ConstructedType retval = new SEQUENCE();
    // The description is OPTIONAL, so it is left out entirely when null. A reader tells whether it
    // is there only by the number of components.
    if (contentDescription != null) {
      retval.addComponent(contentDescription);
    }
    
    // contentType is always the last component. decode depends on this to find it at position 0 or
    // 1.
    retval.addComponent(contentType);
    
    return retval;
  }//toASN1Object


  /**
   * Set the desription of the inner content in the encapsulated content info.
   * If set to null, none is included; otherwise, it is included in the message.
   * @param contentDescription The new desription of the encapsulated content
   */
  public void setContentDescription(String contentDescription) {
    // Passing null clears an earlier description, so the next encoding omits the field.
    if (contentDescription != null) {
      this.contentDescription = new UTF8String(contentDescription);
    } else {
      this.contentDescription = null;
    }
  }//setContentDescription


  /**
   * Returns the object id of the inner encapsulated content or null, if none has been set.
   * @return The object id of the inner encapsulated content or null
   */
  public ObjectID getContentType() {
    return contentType;
  }//getContentType

  
  /**
   * Returns the desription of the inner content in the encapsulated content info.
   * If null, none is included; otherwise, it is included in the message.
   * @return The desription of the inner content in the encapsulated content info.
   */
  public String getContentDescription() {
    if (contentDescription == null) {
      return null;
    }
    
    // The value of a UTF8String is read back as a Java String.
    return (String)contentDescription.getValue();
  }//getContentDescription


  /**
   * Returns the attribute type of this AttributeValue object.
   *
   * @return attribute type of this AttributeValue object.
   */
  public ObjectID getAttributeType() {
    return oid;
  }//getAttributeType


  /**
   * This method is called to decode the given ASN.1 object 
   * into this AttributeValue object. 
   *
   * @param asn The given ASN.1 object.
   * @exception CodingException If the given ASN.1 object does not contain 
   * a valid encoding of a ContentHints.
   */
  public void decode(ASN1Object asn) throws CodingException {
    //FIXME do validation here
    int index = 0;
    //check for optional content description
    if (asn.countComponents() == 2) {
      // With two components the first is the description and index moves to 1. With one component
      // index stays 0, so that single element is read as the contentType.
      contentDescription = (UTF8String)asn.getComponentAt(index++);
    }
    
    contentType = (ObjectID)asn.getComponentAt(index);
  }//decode


  /**
   * Create a new ContentHints object.
   *
   * @param contentType The object id of the inner encapsulated content
   * @exception IllegalArgumentException If some of the arguments are null
   */
  public ContentHints(ObjectID contentType) throws IllegalArgumentException {
    this();
    
    // contentType is mandatory in the ASN.1 and toASN1Object always writes it, so it is rejected
    // here rather than at encoding time.
    if (contentType == null) {
      throw new IllegalArgumentException("Cannot create ContentHints. Missing content type!");
    }
    
    this.contentType = contentType;    
  }//ContentHints


  /**
   * Create a new ContentHints object.
   *
   * @param asn ASN.1 object with encoded ContentHints
   * @exception CodingException If the given ASN.1 object does not contain a valid encoding of ContentHints.
   */
  public ContentHints(ASN1Object asn) throws CodingException {
    this();
    decode(asn);
  }//ContentHints


  /**
   * Create a new, empty ContentHints object.
   */
  public ContentHints() {
  }//ContentHints


  /**
   * The debug mode is read once, when the class is loaded.
   */
  private static boolean debug = DebugCMS.getDebugMode();


} // class ContentHints
