package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents an ESS msgSigDigest attribute.
 * MsgSigDigest ::= OCTET STRING
 *      -- contains the digest over the DER encoded signed attributes
 *      -- of a SignerInfo
 */
public class MsgSigDigest extends AttributeValue {
  
  /**
   * Data.
   */
  private byte[] digest;
    
  /**
   * The id of this attribute value syntax.
   */
  public static final ObjectID oid = ObjectID.msgSigDigest;

  /**
   * Debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode();
  
  /**
   * Returns a human readable representation of this object.
   * 
   * @return the string representation.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(Util.toString(digest));
    return buffer.toString();
  }
  
  /**
   * Returns the ASN.1 DER encoded form of this object.
   * 
   * @return the ASN.1 encoded form.
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);  
  }    

  /**
   * Returns the digest of this Message Signature Digest value.
   * 
   * @return the digest.
   */
  public byte[] getDigest()
  {
    return digest;
  }
  
  /**
   * Returns the attribute type of this ESS attribute value.
   * 
   * @return the attribute type (an object id).
   */
  public ObjectID getAttributeType()
  {
    return oid;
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
    if (!(object instanceof MsgSigDigest)) return false;    
    MsgSigDigest other = (MsgSigDigest) object;
    
    // Two null digests are equal, but a null digest never equals a non-null one. Non-null digests
    // are compared by content, not by reference.
    if (digest != null && other.digest != null) {
      return CryptoUtils.equalsBlock(digest, other.digest);
    } else if (digest == null && other.digest == null) {
      return true;
    }
    
    return false;
  }
 
  /**
   * Decodes the provided ASN.1 object.
   * 
   * @param object the ASN.1 object.
   */  
  public void decode(ASN1Object object) {
    // The object is expected to be an OCTET STRING whose value is the raw digest bytes.
    digest = (byte[])object.getValue();
  }
  
  /**
   * Creates a new MsgSigDigest from the given digest value.
   * 
   * @param digest the digest.
   */
  public MsgSigDigest(byte[] digest) {
    this();
    // The array is stored without a copy.
    this.digest = digest;
  }
  
  /**
   * Creates a new MsgSigDigest from the given SignerInfo object.
   * 
   * @param signerInfo the signer info.
   * @exception ESSException if the message signature digest creation fails.
   */
  public MsgSigDigest(SignerInfo signerInfo) throws ESSException
  {
    this();
    
    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    // The digest is defined over the signed attributes, so a SignerInfo without them cannot yield
    // a value.
    if (signedAttributes == null || signedAttributes.length == 0) {
        throw new ESSException("Cannot create MsgSigDigest from SignerInfo. No signed attributes included!");
    }
    
    AlgorithmID algorithm = signerInfo.getDigestAlgorithm();
    try {
      MessageDigest digestEngine = 
        SecurityProvider.getSecurityProvider().getMessageDigest(algorithm);
      // The input is the DER encoding of the signed attributes as a SET OF. This is the same form
      // a CMS signature over signed attributes covers, so the result matches the signer's view.
      digestEngine.update(DerCoder.encode(ASN.createSetOf(signedAttributes, true)));
      // The digest length follows the SignerInfo's digest algorithm, for example 32 bytes for
      // SHA-256.
      digest = digestEngine.digest();
    } catch(NoSuchAlgorithmException ex) {
      throw new ESSException("Cannot calculate hash over signed attributes. Digest algorithm " +
                  algorithm.getAlgorithm().getName() + "not supported!");
    } catch(CodingException ex) {
      throw new ESSException("Error encoding signed attributes: " + ex.getMessage());
    } 
  }
  
  /**
   * Creates a new MsgSigDigest from the give ASN.1 object.
   * 
   * @param object the ASN.1 object.
   */
  public MsgSigDigest(ASN1Object object)
  {
    this();
    decode(object);
  }
    
  /**
   * Constructor.
   */
  public MsgSigDigest() {}
}
