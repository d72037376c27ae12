package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * A recipient identifier together with the encrypted key, used for key agreement.
 *
 * <pre>
 * RecipientEncryptedKey ::= SEQUENCE {
 *   rid KeyAgreeRecipientIdentifier,
 *   encryptedKey OCTET STRING
 * }
 * </pre>
 */
class RecipientEncryptedKey implements ASN1Type {
  
  /**
   * The recipientIdentifier of the recipient.
   */
  CertificateIdentifier recipientIdentifier = null;

  /**
   * The recipient public key used during key agreement.
   */
  PublicKey recipientPublicKey;

  /**
   * The encrypted key.
   */
  byte[] encryptedKey;
  
  /**
   * Returns a text representation of this RecipientEncryptedKey.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("rid: " + this.recipientIdentifier + "\n");
    buffer.append("encryptedKey: " + (encryptedKey == null ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return buffer.toString();
  }
  
  /**
   * Get the ASN.1 structure of this RecipientEncryptedKey.
   * @return The corresponding asn.1 structure.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();
    // The identifier is encoded through RecipientIdentifier, which selects the CHOICE alternative.
    sequence.addComponent(new RecipientIdentifier(recipientIdentifier).toASN1Object());
    sequence.addComponent(new OCTET_STRING(encryptedKey));
    return sequence;
  }
 
  /**
   * Checks if this EncryptedKeyIdentifier is the encrypted key for the given
   * CertificateIdentifier.
   *
   * @param  keyIdentifier  the recipient identifier to check
   * @return true if keyIdentifier was used to create the content encryption
   *         key of this RecipientEncryptedKey, otherwise false
   */
  public boolean isRecipientEncryptedKeyFor(CertificateIdentifier keyIdentifier) 
  {
    // Requires a non-null rid. The empty and ASN.1 constructors may leave it unset until decode.
    return recipientIdentifier.equals(keyIdentifier);
  }

  /**
   * Returns the CertificateIdentifier of this RecipientEncryptedKey.
   *
   * @return the CertificateIdentifier of this RecipientEncryptedKey.
   */
  public CertificateIdentifier getKeyAgreeRecipientIdentifier() 
  {
    return recipientIdentifier;
  }

  /**
   * Returns the wrapped content encryption key.
   *
   * @return The wrapped encryption key.
   */
  public byte[] getEncryptedKey()
  {
    return encryptedKey;
  }

  /**
   * Helper method creating the KeyEncryptionKey and wrapping the content encryption key.
   * @param contentEncryptionKey The content encryption key.
   * @param keyEncryptionAlgorithm The key agreement algorithm that is used to create the shared key encryption key.
   * @param originatorPrivateKey The private key of the originator.  
   * @param keyWrapAlgorithm The key wrap algorithm.
   * @param keySize The size of the shared key in bits.
   * @param userKeyingMaterial The keying material provided by the originator.
   * @param securityProvider The security provider.
   * @return The generated shared secret key.
   * @exception CMSException Invalid key encryption algorithm id or invalid key specified.
   */
  public SecretKey encryptKey(SecretKey contentEncryptionKey, AlgorithmID keyEncryptionAlgorithm,
                                PrivateKey originatorPrivateKey, AlgorithmID keyWrapAlgorithm, int keySize,
                                byte[] userKeyingMaterial, SecurityProvider securityProvider) 
    throws CMSException 
  {
    SecretKey wrappingKey = null;
    int sharedKeySize = keySize;
    String keyType = null;
    AlgorithmParameters additionalKeyWrapParam = null;
    
    try {
      // The 3DES, RC2 and IDEA wraps force a fixed shared key size and ignore keySize for it.
      // Other wrap algorithms use keySize as given.
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
          sharedKeySize = 192;
          keyType = "3DES";
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
          sharedKeySize = 128;
          keyType = "RC2";

          // For RC2, keySize is carried as a DER INTEGER in the RC2WrapRC2 parameters, while the
          // shared key stays 128 bits. For example, keySize 40 gives a 128-bit shared key with
          // INTEGER 40 in the wrap parameters.
          INTEGER additionalKeyWrapParameter = new INTEGER(keySize);
          additionalKeyWrapParam = securityProvider.getAlgorithmParameters("RC2WrapRC2");
          additionalKeyWrapParam.init(DerCoder.encode(additionalKeyWrapParameter));
          // This modifies the caller's keyWrapAlgorithm object, so the parameters go wherever that
          // AlgorithmID is encoded next.
          keyWrapAlgorithm.setAlgorithmParameters(additionalKeyWrapParam);
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
          sharedKeySize = 128;
          keyType = "IDEA";
      }
      else {
          String algorithmName = keyWrapAlgorithm.getRawImplementationName();
          // The key type is the part of the implementation name before "Wrap". When there is no
          // "Wrap", keyType stays null and is passed on as null.
          int separatorPos = algorithmName.indexOf("Wrap");
          if(separatorPos != -1 && separatorPos < algorithmName.length()) 
              keyType = algorithmName.substring(0, separatorPos);
      }
      // Requires recipientPublicKey, which only the public-key constructor sets.
      wrappingKey = securityProvider.createSharedKeyEncryptionKey(keyEncryptionAlgorithm,
                                                                   originatorPrivateKey, 
                                                                   recipientPublicKey,
                                                                   keyWrapAlgorithm, 
                                                                   sharedKeySize, 
                                                                   userKeyingMaterial, 
                                                                   keyType); 
    }
    catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: "+ex.getMessage());
    }

    // Derivation and wrapping are in separate blocks so the exception message says which step
    // failed.
    try {
      encryptedKey = securityProvider.wrapKey(contentEncryptionKey, keyWrapAlgorithm, wrappingKey, 
                                              additionalKeyWrapParam);
      // The wrap algorithm, including any RC2 parameters, is stored as the parameter of the key
      // agreement algorithm. This happens only after wrapping succeeds. decryptKey reads it back
      // from there when no wrap algorithm is given.
      keyEncryptionAlgorithm.setParameter(keyWrapAlgorithm.toASN1Object());
    }
    catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key: "+ex.getMessage());
    }
    // Returns the derived key-encryption key. The wrapped content-encryption key is left in
    // encryptedKey.
    return wrappingKey;
  }

  /**
   * Helper method creating the KeyEncryptionKey and unwrapping the content encryption key.
   * @param keyEncryptionAlgorithm The key agreement algorithm that was used to create the shared key encryption key.
   * @param keyWrapAlgorithm The key wrap algorithm; if null, it is taken from the parameter of the key encryption algorithm.
   * @param recipientPrivateKey The private key.
   * @param originatorPublicKey The public key of the originator.
   * @param userKeyingMaterial The keying material provided by the originator.
   * @param securityProvider The security provider.
   * @return The unwrapped content encryption key.
   * @exception CMSException Invalid key encryption algorithm id or invalid key specified.
   */
  public SecretKey decryptKey(AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, PrivateKey recipientPrivateKey, PublicKey originatorPublicKey, byte[] userKeyingMaterial, SecurityProvider securityProvider) 
    throws CMSException 
  {
    String keyType = null;
    String unwrappedKeyType= null;
    SecretKey wrappingKey = null;
    int keySize = -1;
    AlgorithmParameters additionalKeyWrapParam = null;

    try {
      // A null keyWrapAlgorithm is taken from the parameter that encryptKey stored in the key
      // agreement algorithm.
      if(keyWrapAlgorithm == null) {
        // get it out of the original key agreement algorithm ID
        ASN1Object parameter = keyEncryptionAlgorithm.getParameter();
        if(parameter != null) {
          keyWrapAlgorithm = new AlgorithmID(parameter);
        }
        else {
          // Thrown inside the try, so the catch below wraps it again under the shared-key message.
          throw new CMSException("Missing key wrap algorithm id parameter in " +
                                 "ESDH algorithm id!");
        }
      }
        
      // The wrap parameters come from the provider for this wrap algorithm before the key size is
      // chosen.
      additionalKeyWrapParam = securityProvider.getAlgorithmParameters(keyWrapAlgorithm);

      // Sizes and key types here must match those encryptKey used, or the derived key differs and
      // unwrapping fails.
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        keySize = 192;
        keyType = "3DES";
        unwrappedKeyType = "3DES";
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
        keySize = 128;
        keyType = "RC2";
        unwrappedKeyType = "RC2";
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        keySize = 128;
        keyType = "IDEA";
        unwrappedKeyType = "IDEA";
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
          // cast5 wrap has no fixed key size, so read it from the algorithm parameters
          keySize = 128;
          ASN1Object cast5Parameter = keyWrapAlgorithm.getParameter();
          if (cast5Parameter != null && cast5Parameter.isA(ASN.INTEGER)) {
            keySize = ((BigInteger)cast5Parameter.getValue()).intValue();
          }
          keyType = "CAST128";
          unwrappedKeyType = "CAST128";
      }
      else {
          String algorithmName = keyWrapAlgorithm.getRawImplementationName();
          int separatorPos = algorithmName.indexOf("Wrap");
          // For a name of the form "XWrapY", the derivation uses key type "X" and the unwrapped
          // key gets type "Y". The +4 skips the four letters of "Wrap". keySize stays -1 on this
          // path.
          if(separatorPos != -1 && separatorPos < algorithmName.length()) {
              keyType = algorithmName.substring(0, separatorPos);
              unwrappedKeyType = algorithmName.substring(separatorPos + 4);
          }
      }
      wrappingKey = securityProvider.createSharedKeyEncryptionKey(keyEncryptionAlgorithm,
                                                                   recipientPrivateKey, 
                                                                   originatorPublicKey,
                                                                   keyWrapAlgorithm, 
                                                                   keySize, 
                                                                   userKeyingMaterial,
                                                                   keyType); 
    }
    catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: " + ex.getMessage());
    }

    try {
      return securityProvider.unwrapKey(encryptedKey, keyWrapAlgorithm, wrappingKey, 
                                        additionalKeyWrapParam, unwrappedKeyType);
    }
    catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key: " + ex.getMessage());
    }

  }
    
  /**
   * Fills internal data from given ASN.1 structure.
   * @param asnObject ASN.1 representation of RecipientEncryptedKey.
   * @throws CodingException The ASN.1 does not represent a valid RecipientEncryptedKey.
   */
  public void decode(ASN1Object asnObject) throws CodingException {
    // decode does not set recipientPublicKey, so a decoded instance can only be used with
    // decryptKey.
    this.recipientIdentifier = 
        new RecipientIdentifier(asnObject.getComponentAt(0)).getCertificateIdentifier();
    this.encryptedKey = (byte[])asnObject.getComponentAt(1).getValue();
  }

  /**
   * Creates a RecipientEncryptedKey from given recipientIdentifier and encrypted recipient key. 
   *
   * @param recipientIdentifier The CertificateIdentifier to be used within this RecipientEncryptedKey.
   * @param encryptedKey        The encrypted content encryption key.
   */
  public RecipientEncryptedKey(CertificateIdentifier recipientIdentifier, byte[] encryptedKey) {
    this.recipientIdentifier = recipientIdentifier;
    this.encryptedKey = encryptedKey;
  }

  /**
   * Creates a RecipientEncryptedKey from given recipient identifier and recipient public key. 
   * @param recipientIdentifier The recipientIdentifier of the recipient.
   * @param recipientPublicKey The recipient public key used during key agreement.
   */
  public RecipientEncryptedKey(CertificateIdentifier recipientIdentifier, PublicKey recipientPublicKey) {
    this.recipientIdentifier = recipientIdentifier;
    this.recipientPublicKey = recipientPublicKey;
  }


    /**
   * Construct new RecipientEncryptedKey from given ASN.1 structure.
   * @param asnObject ASN.1 representation of RecipientEncryptedKey.
   * @throws CodingException The ASN.1 does not represent a valid RecipientEncryptedKey.
   */
  public RecipientEncryptedKey(ASN1Object asnObject) throws CodingException {
    decode(asnObject);
  }


  /** Creates an empty RecipientEncryptedKey. */
  public RecipientEncryptedKey () { }
  
}
