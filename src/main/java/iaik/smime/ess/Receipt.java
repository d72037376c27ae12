package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents an ESS Receipt object which can be decoded
 * from the ASN.1 SignedReceipt type 
 * <pre>
 * SignedReceipt ::= SignedData
 * 
 * Receipt ::= SEQUENCE {
 *      version              ESSVersion,
 *      contentType          ContentType,
 *      signedContentIdentifier ContentIdentifier,
 *      originatorSignatureValue OCTET STRING }
 *       
 * ContentIdentifier ::= OCTET STRING
 * ESSVersion        ::= INTEGER  
 * </pre>
 */
public class Receipt implements Content {
  
  /**
   * Version of the receipt. Fixed to 0x01.
   */
  private int version; 

  /**
   * Content-Type of the message for which this is a receipt.
   */
  private ObjectID receiptContentType;

  /**
   * The identifier of the message for which this is a receipt as a
   * receipt tracking identifier.
   */
  private ContentIdentifier signedContentIdentifier;

  /**
   * The signature value of the message, for which this is a receipt.
   */
  private byte[] originatorSignatureValue;
  
  /**
   * The id of this content type.
   */
  public static final ObjectID oid = ObjectID.receipt;

  /**
   * Debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * Writes the encoded content to the specified output stream.
   * 
   * @param out the stream to write to.
   * @exception IOException if an I/O error occurs.
   * @exception CMSException if DER-encoding fails.
   */
  public void writeTo(OutputStream out) throws IOException, CMSException {
    // Writes the DER encoding of the four-field Receipt SEQUENCE produced by toASN1Object.
    DerCoder.encodeTo(toASN1Object(), out);
  }
  
  /**
   * Returns a human readable representation of this object.
   * 
   * @param verbose ignored
   * @return the string representation.
   */  
  public String toString(boolean verbose) 
  {
    return toString();
  }
  
  /**
   * Returns a human readable representation of this object.
   * 
   * @return the string representation.
   */  
  public String toString() 
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("version: ").append(version).append("\n");
    buffer.append("contentType: ").append(receiptContentType.getName()).append("\n");
    buffer.append("signedContentIdentifier: ").append(signedContentIdentifier).append("\n");
    buffer.append("originatorSignatureValue: ").append(Util.toString(originatorSignatureValue));      
    return buffer.toString();
  }
  
  /**
   * Returns the ASN.1 DER encoded form of this Receipt.
   * 
   * @return the ASN.1 encoded form.
   */
  public ASN1Object toASN1Object() 
  {
    ConstructedType sequence = new SEQUENCE();
    // The component order must stay version, contentType, signedContentIdentifier,
    // originatorSignatureValue, because decode reads them back by index 0 to 3.
    sequence.addComponent(new INTEGER(version));
    sequence.addComponent(receiptContentType);
    sequence.addComponent(signedContentIdentifier.toASN1Object());
    sequence.addComponent(new OCTET_STRING(originatorSignatureValue));
    
    return sequence;
  }

  /**
   * Sets the block size. Since there is no block size for this case
   * this call has no effect.
   * 
   * @param blockSize ignored.
   */
  public void setBlockSize(int blockSize)
  {
  }
  
  /**
   * Returns the version of this Receipt.
   *    
   * @return the version.
   */
  public int getVersion()
  {
    return version;
  }
  
  /**
   * Returns the signed content identifier of this Receipt.
   *    
   * @return the signed content identifier.
   */
  public ContentIdentifier getSignedContentIdentifier()
  {
    return signedContentIdentifier;
  }
  
  /**
   * Returns the content type of this Receipt.
   *    
   * @return the content type.
   */
  public ObjectID getReceiptContentType()
  {
    return receiptContentType;
  }
  
  /**
   * Returns the signature value of the orignator of this Receipt.
   *    
   * @return the signature value.
   */
  public byte[] getOriginatorSignatureValue()
  {
    return originatorSignatureValue;
  }
  
  /**
   * Returns the Content-Type of the Content.
   * 
   * @return the Content-Type (an ObjectID).
   */
  public ObjectID getContentType() {
    return oid;
  }
    
  /**
   * Gets the BlockSize of the Content.
   * 
   * @return -1, meaning Receipts are not suitable for detached signatures. 
   */
  public int getBlockSize() {
    // A negative block size marks that this content is not streamed in blocks.
    return -1;
  }
  
  /**
   * Returns true if the given object is equals to this one.
   * 
   * @param object the object to compare.
   * @return true if the objects are equals.
   */
  public boolean equals(Object object)
  {
    if (this == object) return true;
    if (!(object instanceof Receipt)) return false;
    Receipt other = (Receipt) object;
    
    if (version != other.version) return false;
    // For each field, two nulls count as equal, a null never equals a non-null value, and non-null
    // values are compared by equals.
    if (receiptContentType != null && other.receiptContentType != null) {
      if (!receiptContentType.equals(other.receiptContentType)) { 
        return false;
      }
    } else if (!(receiptContentType == null && 
            other.receiptContentType == null)) {
      return false;
    }
    if (signedContentIdentifier != null && other.signedContentIdentifier != null) {
      if (!signedContentIdentifier.equals(other.signedContentIdentifier)) {
        return false;
      } 
    } else if (!(signedContentIdentifier == null && 
                other.signedContentIdentifier == null)) {
      return false;
    }
    
    // The signature values are compared by content.
    if (originatorSignatureValue != null && other.originatorSignatureValue != null) {
      return CryptoUtils.equalsBlock(originatorSignatureValue,
                  other.originatorSignatureValue);
    } else if (originatorSignatureValue == null && 
                          other.originatorSignatureValue == null) {
      return true;
    }
    
    return false;
  }
 
  /**
   * Decodes the Receipt object from given InputStream.
   * 
   * @param input the stream.
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if decoding fails.
   */
  public void decode(InputStream input) throws CMSParsingException, IOException {
    try {
      // The whole stream is DER-decoded into one ASN.1 object before the fields are extracted.
      decode(DerCoder.decode(input));
    } catch(CodingException ex) {
      throw new CMSParsingException("Error decoding Receipt: " + ex.toString());
    }
  } 
  
  /**
   * Decodes the Receipt object from the given ASN.1 object.
   * 
   * @param object the ASN.1 object.
   * @exception CMSParsingException if decoding fails.
   */
  public void decode(ASN1Object object) throws CMSParsingException {
    try {
      // The component indexes mirror toASN1Object. The INTEGER is narrowed with intValue, so only
      // its low 32 bits are kept.
      version = ((BigInteger) (object.getComponentAt(0).getValue())).intValue();
      receiptContentType = (ObjectID) object.getComponentAt(1);
      signedContentIdentifier = new ContentIdentifier((object.getComponentAt(2)));
      originatorSignatureValue = (byte[]) object.getComponentAt(3).getValue();
    } catch(CodingException ex) {
      throw new CMSParsingException("Error parsing ASN.1 Receipt: " + ex.toString());
    }
  }
  
  /**
   * Creates a new Receipt by decoding the content from the given
   * InputStream.
   * 
   * @param input the stream.
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if decoding fails.
   */
  public Receipt(InputStream input) throws CMSParsingException, IOException
  {
   decode(input);
  }  
  
  /**
   * Creates a new Receipt from the given SignerInfo object.
   * 
   * @param signerInfo the signer info.
   * @exception ESSException if the receipt creation fails.
   */
  public Receipt(SignerInfo signerInfo) throws ESSException
  {
    this();
    // The receipt records the content type of the message being acknowledged, taken from the first
    // value of its contentType signed attribute.
    Attribute contentTypeAttribute = signerInfo.getSignedAttribute(ObjectID.contentType);
    if (contentTypeAttribute == null) {
      throw new ESSException("Cannot create Receipt. SignerInfo does not contain contentType attribute!");
    }
    receiptContentType = (ObjectID) contentTypeAttribute.getValue()[0];    
  
    try {
      // The signedContentIdentifier from the ReceiptRequest links this receipt to the message that
      // asked for it. Without the request there is no identifier to put in.
      AttributeValue receiptRequest = signerInfo.getSignedAttributeValue(ReceiptRequest.oid);
      if (receiptRequest == null) {
        throw new ESSException("Cannot create Receipt. SignerInfo does not contain ReceiptRequest attribute!");
      }
      signedContentIdentifier = ((ReceiptRequest)receiptRequest).getSignedContentIdentifier();
    } catch (CMSException ex) {
      throw new ESSException("Cannot create Receipt. Error reading ReceiptRequest attribute from SignerInfo: " + ex.toString());
    }
    // The signature value is cloned, so later changes to the SignerInfo's array do not alter this
    // receipt.
    originatorSignatureValue = (byte[])signerInfo.getSignatureValue().clone();
  }
  
  /**
   * Creates a new Receipt from the give values.
   * 
   * @param receiptContentType the content type.
   * @param signedContentIdentifier the signed content identifier.
   * @param originatorSignatureValue the signature value.
   */
  public Receipt(ObjectID receiptContentType, ContentIdentifier signedContentIdentifier,
                  byte[] originatorSignatureValue)
  {
    this();
    
    // All three values are required, because toASN1Object and toString dereference each of them.
    // The version stays at 1 from the default constructor.
    if (receiptContentType == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing content type!");
    }
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing signed content identifier!");
    }
    if (originatorSignatureValue == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing originator signature value!");
    }
    
    this.receiptContentType = receiptContentType;
    this.signedContentIdentifier = signedContentIdentifier;
    // Unlike the SignerInfo constructor, this keeps the caller's array without copying it.
    this.originatorSignatureValue = originatorSignatureValue;    
  }
  
  /**
   * Creates a new Receipt object from the give ASN.1 object.
   * 
   * @param object the ASN.1 object.
   * @exception CMSParsingException if the ASN.1 object is invalid.
   */
  public Receipt(ASN1Object object) throws CMSParsingException
  {
    this();
    decode(object);
  }
    
  /**
   * Constructor.
   */
  public Receipt() {
    // New receipts get version 1. Decoding overwrites this with the encoded value.
    version = 1;
  }
}
