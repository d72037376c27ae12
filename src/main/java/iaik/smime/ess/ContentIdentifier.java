package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;
import java.util.Date;

/**
 * This attribute may be used by originators to uniquely identify the content of a 
 * CMS/PKCS#7 message. Receiving agents may use this identifier to refer back 
 * to a specific message (e.g., in return receipts). This attribute SHOULD be 
 * regarded as an unauthenticated attribute in a SignedData object.<p>
 * Usage: during generation of CMS/PKCS#7 SignedData with some receipt attribute;
 * this attribute is part of the receipt attribute to identify the original content 
 * for which the receipt is generated. It can also be used to prevent replay attacks.
 * The application can use all collected information at hand to compute some unique 
 * temporary values. As this data block is considered to be unauthenticated, every 
 * agent is allowed to modify it and replace it with some new value. So, an 
 * attacker could replace the value with the same as one a valid receiver has 
 * already received in a previous message (the receiver would discard those messages)
 * and it could then be used to mount a DOS attack. As some kind of protection 
 * it is recommended to create this identifier based on some value which is based on
 * certificates, including the issuer and serial number from the certificates of the 
 * originator.<p>
 * ASN.1 definition:
 * <pre>
 * ContentIdentifier ::= OCTET STRING
 * </pre>
 * OID: {@link iaik.asn1.ObjectID#contentIdentifier} 
 */

public class ContentIdentifier extends AttributeValue { 

  /**
   * The OID of this class: {@link iaik.asn1.ObjectID#contentIdentifier}
   */
  public static final ObjectID oid = ObjectID.contentIdentifier;


  /**
   * The identifier data block.
   */
  private byte[] identifier;



  /**
   * {@inheritDoc}
   */
  public String toString() { 
    StringBuffer sb = new StringBuffer();
    // Shows the raw identifier bytes, since the identifier has no inner structure.
    sb.append(Util.toString(identifier));
    return sb.toString();
  }//toString



  /**
   * Encode this ContentIdentifier object
   * into the given ASN.1 object.
   *
   * @return The generated ASN.1 object
   */
  public ASN1Object toASN1Object() {
    // The whole identifier block is the attribute value, wrapped as one OCTET STRING with nothing
    // added.
    return new OCTET_STRING(identifier);
  }//toASN1Object



  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // The hash comes only from the identifier bytes. Equal objects have equal bytes, so this stays
    // consistent with equals.
    return Util.calculateHashCode(identifier);
  }//hashCode



  /**
   * Returns the attribute type of this AttributeValue object.
   *
   * @return attribute type of this AttributeValue object.
   */
  public ObjectID getAttributeType() {
    return oid;
  }//getAttributeType



  /**
   * Get the value of this ContentIdentifier. This is a byte array containing the identifier block.
   * @return The value of this ContentIdentifier. This is a byte array containing the identifier block
   */
  public byte[] get() {
    return identifier;
  }//get



  /**
   * {@inheritDoc}
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (!(obj instanceof ContentIdentifier)) {
      return false;
    }
    
    ContentIdentifier other = (ContentIdentifier)obj;
    // Two null identifiers count as equal. A null identifier never equals a non-null one.
    if ((identifier == null) || (other.identifier == null)) {
      // equal only if both are null
      if ((identifier == null) && (other.identifier == null)) {
        return true;
      }
      return false;
    }
    

    // Compares the contents byte by byte, so two separate arrays holding the same bytes are equal.
    return CryptoUtils.equalsBlock(identifier, other.identifier);
  }//equals



  /**
   * This method is called to decode the given ASN.1 object 
   * into this AttributeValue object. 
   *
   * @param asn The given ASN.1 object.
   */
  public void decode(ASN1Object asn) {
    //FIXME  do validation here
    identifier = (byte[])asn.getValue();  
  }//decode



  /**
   * Create a new ContentIdentifier object.
   *
   * @param identifier The identifier data block
   * @exception IllegalArgumentException If the identifier is null
   */
  public ContentIdentifier(byte[] identifier) throws IllegalArgumentException {
    this();
    
    if (identifier == null) {
      throw new IllegalArgumentException("Cannot create ContentIdentifier. Missing identifier value!");
    }
    
    // The array is stored as given. Later changes the caller makes to it also change this
    // identifier and its hash code.
    this.identifier = identifier;    
  }//ContentIdentifier



  /**
   * Create a new ContentIdentifier object.
   *
   * @param key The originator's public key
   * @param sentDate The date and time when the message is sent
   * @param digest The message or signature digest over the full message to make 
   * the identifier unique
   */
  public ContentIdentifier(PublicKey key, Date sentDate, byte[] digest) {
    this();

    // Layout is key encoding, then DER time, then digest, with no separators or length prefixes.
    // Example: a 294-byte key, a 17-byte time and a 20-byte digest give a 331-byte identifier.
    byte[] keyID = key.getEncoded();

    ChoiceOfTime chTime = new ChoiceOfTime(sentDate);
    // Fixing GeneralizedTime makes a given date always produce the same bytes, whatever type
    // ChoiceOfTime would otherwise choose.
    chTime.setEncodingType(ASN.GeneralizedTime);

    byte[] time = DerCoder.encode(chTime.toASN1Object());

    identifier = new byte[keyID.length + time.length + digest.length];
    System.arraycopy(keyID, 0, identifier, 0, keyID.length);
    System.arraycopy(time, 0, identifier, keyID.length, time.length);
    // The digest is placed after both earlier parts, at offset keyID.length + time.length.
    System.arraycopy(digest, 0, identifier, keyID.length + time.length, digest.length);
  }//ContentIdentifier



  /**
   * Create a new ContentIdentifier object.
   *
   * @param originator The originator from whom the message is sent
   * @param sentDate The date and time when the message is sent
   * @param digest The message or signature digest over the full message to make 
   * the identifier unique
   */
  public ContentIdentifier(GeneralNames originator, Date sentDate, byte[] digest) throws CodingException {
    this();

    // Same layout as the key-based constructor, with the DER-encoded originator names in place of
    // the key encoding.
    byte[] encodedOriginator = DerCoder.encode(originator.toASN1Object());

    ChoiceOfTime chTime = new ChoiceOfTime(sentDate);
    chTime.setEncodingType(ASN.GeneralizedTime);
    
    byte[] time = DerCoder.encode(chTime.toASN1Object());

    identifier = new byte[encodedOriginator.length + time.length + digest.length];
    
    System.arraycopy(encodedOriginator, 0, identifier, 0, encodedOriginator.length);
    System.arraycopy(time, 0, identifier, encodedOriginator.length, time.length);
    System.arraycopy(digest, 0, identifier, encodedOriginator.length + time.length, digest.length);
  }//ContentIdentifier



  /**
   * Create a new ContentIdentifier object.
   *
   * @param asn ASN.1 object with encoded ContentIdentifier
   */
  public ContentIdentifier(ASN1Object asn) {
    this();
    // The raw OCTET STRING contents become the identifier, with no further parsing.
    decode(asn);
  }//ContentIdentifier



  /**
   * Create a new, empty ContentIdentifier object.
   */
  public ContentIdentifier() {
  }//ContentIdentifier


  private static boolean debug = DebugCMS.getDebugMode();


} // class ContentIdentifier
