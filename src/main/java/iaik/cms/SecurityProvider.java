package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ContentReference;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecurityProvider is the factory for the different cryptographic 
 * engines used by the CMS and S/MIME classes.<p>
 * 
 * When this class is loaded, the CMS and S/MIME attribute classes are 
 * registered with {@link Attribute}.
 */
public class SecurityProvider { 
  
  /**
   * Class object for the MSOEEncryptionKeyPreference attribute. 
   */  
  static Class msoeEncryptionKeyPreferenceClass;

  /**
   * Class object for the SigningCertificate attribute. 
   */

  static Class signingCertificateClass;

  /**
   * Class object for the ReceiptRequest attribute. 
   */

  static Class receiptRequestClass;

  /**
   * Class object for the MsgSigDigest attribute. 
   */

  static Class msgSigDigestClass;

  /**
   * Class object for the MLExpansionHistory attribute. 
   */

  static Class mlExpansionHistoryClass;

  /**
   * Class object for the ESSSecurityLabel attribute. 
   */

  static Class essSecurityLabelClass;

  /**
   * Class object for the EquivalentLabels attribute. 
   */

  static Class equivalentLabelsClass;

  /**
   * Class object for the ContentIdentifier attribute. 
   */

  static Class contentIdentifierClass;

  /**
   * Class object for the ContentHints attribute. 
   */

  static Class contentHintsClass;

  /**
   * Class object for the ContentReference attribute. 
   */

  static Class contentReferenceClass;

  /**
   * Class object for the SMIMEEncryptionKeyPreference attribute. 
   */

  static Class smimeEncryptionKeyPreferenceClass;
  
  /**
   * Class object for the SMIMECapabilities attribute. 
   */

  static Class smimeCapabilitiesClass;
  
  /**
   * Class object for the CounterSignature attribute. 
   */

  static Class counterSignatureClass;
  
  /**
   * Class object for the SigningTime attribute. 
   */

  static Class signingTimeClass;
  
  /**
   * Class object for the CMSMessageDigest attribute. 
   */

  static Class cmsMessageDigestClass;
  
  /**
   * Class object for the CMSContentType attribute. 
   */

  static Class cmsContentTypeClass;
  
  /**
   * Cipher algorithm transformation for RSA decryption. 
   */
  public static final String ALG_CIPHER_RSA_DECRYPT = "RSA/ECB/PKCS1Padding/Decrypt";

  /**
   * Cipher algorithm transformation for RSA encryption. 
   */
  public static final String ALG_CIPHER_RSA_ENCRYPT = "RSA/ECB/PKCS1Padding/Encrypt";

  /**
   * Cipher algorithm transformation for RSA verification. 
   */
  public static final String ALG_CIPHER_RSA_VERIFY = "RSA/ECB/PKCS1Padding/Verify";

  /**
   * Cipher algorithm transformation for RSA signature. 
   */
  public static final String ALG_CIPHER_RSA_SIGN = "RSA/ECB/PKCS1Padding/Sign";

  /**
   * Cipher algorithm transformation for RSA encryption and decryption. 
   */
  public static final String ALG_CIPHER_RSA = "RSA/ECB/PKCS1Padding";

  /**
   * Key agreement algorithm for ESDH.
   */
  public static final String ALG_KEYEX_ESDH = "ESDH";

  /**
   * Key agreement algorithm for DH.
   */
  public static final String ALG_KEYEX_DH = "DH";

  /**
   * Signature algorithm identifier for RSA with MD5 digest. 
   */
  public static final String ALG_SIGNATURE_MD5RSA = "MD5withRSA";

  /**
   * Signature algorithm identifier for raw ECDSA. 
   */
  public static final String ALG_SIGNATURE_RAWECDSA = "RawECDSA";

  /**
   * Signature algorithm identifier for raw DSA. 
   */
  public static final String ALG_SIGNATURE_RAWDSA = "RawDSA";

  /**
   * JCA signature name for DSA over SHA-1.
   */
  public static final String ALG_SIGNATURE_SHADSA = "SHA1withDSA";
  /**
   * MAC algorithm identifier for HMAC-SHA. 
   */
  public static final String ALG_HMAC_SHA = "HmacSHA1";

  /**
   * MAC algorithm identifier for HMAC-Md5. 
   */
  public static final String ALG_HMAC_MD5 = "HmacMD5";

  /**
   * Digest algorithm identifier for SHA. 
   */
  public static final String ALG_DIGEST_SHA = "SHA";

  /**
   * Digest algorithm identifier for MD5. 
   */
  public static final String ALG_DIGEST_MD5 = "MD5";

  /**
   * Implementation name of RSA algorithm. 
   */
  public static final String IMPLEMENTATION_NAME_RSA = "RSA";

  /**
   * Implementation name of ECDSA algorithm. 
   */
  public static final String IMPLEMENTATION_NAME_ECDSA = "ECDSA";

  /**
   * Implementation name of DSA algorithm. 
   */
  public static final String IMPLEMENTATION_NAME_DSA = "SHA-1/DSA";

  /**
   * Cipher mode: unwrap. 
   */
  public static final int CIPHER_UNWRAP = Cipher.UNWRAP_MODE;

  /**
   * Cipher mode: wrap. 
   */
  public static final int CIPHER_WRAP = Cipher.WRAP_MODE;

  /**
   * Cipher mode: decrypt. 
   */
  public static final int CIPHER_DECRYPT = Cipher.DECRYPT_MODE;

  /**
   * Cipher mode: encrypt. 
   */
  public static final int CIPHER_ENCRYPT = Cipher.ENCRYPT_MODE;

  /**
   * No cipher mode set. 
   */
  public static final int CIPHER_NONE = 0;

  /**
   * Signature mode: verify. 
   */
  public static final int SIGNATURE_VERIFY = 2;

  /**
   * Signature mode: sign. 
   */
  public static final int SIGNATURE_SIGN = 1;

  /**
   * No signature mode set. 
   */
  public static final int SIGNATURE_NONE = 0;

  /**
   * Security provider name used for getting security objects. 
   */
  protected String providerName;

  /**
   * SecureRandom used for getting random security objects. 
   */
  protected SecureRandom random;  

  /**
   * Default provider returned by SecurityProvider.getSecurityProvider().
   */
  private static SecurityProvider defaultProvider;

  private static final boolean enabled = true; 

  private static boolean debug = DebugCMS.getDebugMode();


  static {
    // Each attribute OID is mapped to its implementing class so attribute values can be decoded
    // into the specific types. The Class fields are null at class init, so every line loads its
    // class here. A missing class raises NoClassDefFoundError from loadClass, which fails
    // initialization of SecurityProvider itself.
    Attribute.register(CMSContentType.oid,  cmsContentTypeClass != null ? cmsContentTypeClass : (cmsContentTypeClass = loadClass("iaik.cms.attributes.CMSContentType")));    
    Attribute.register(CMSMessageDigest.oid, cmsMessageDigestClass != null ? cmsMessageDigestClass : (cmsMessageDigestClass = loadClass("iaik.cms.attributes.CMSMessageDigest")));
    Attribute.register(SigningTime.oid, signingTimeClass != null ? signingTimeClass : (signingTimeClass = loadClass("iaik.cms.attributes.SigningTime")));
    Attribute.register(CounterSignature.oid, counterSignatureClass != null ? counterSignatureClass : (counterSignatureClass = loadClass("iaik.cms.attributes.CounterSignature")));
    Attribute.register(SMIMECapabilities.oid, smimeCapabilitiesClass != null ? smimeCapabilitiesClass : (smimeCapabilitiesClass = loadClass("iaik.smime.attributes.SMIMECapabilities")));
    Attribute.register(SMIMEEncryptionKeyPreference.oid, smimeEncryptionKeyPreferenceClass != null ? smimeEncryptionKeyPreferenceClass : (smimeEncryptionKeyPreferenceClass = loadClass("iaik.smime.attributes.SMIMEEncryptionKeyPreference")));
    Attribute.register(ContentReference.oid, contentReferenceClass != null ? contentReferenceClass : (contentReferenceClass = loadClass("iaik.smime.ess.ContentReference")));
    Attribute.register(ContentHints.oid, contentHintsClass != null ? contentHintsClass : (contentHintsClass = loadClass("iaik.smime.ess.ContentHints")));
    Attribute.register(ContentIdentifier.oid, contentIdentifierClass != null ? contentIdentifierClass : (contentIdentifierClass = loadClass("iaik.smime.ess.ContentIdentifier")));
    Attribute.register(EquivalentLabels.oid, equivalentLabelsClass != null ? equivalentLabelsClass : (equivalentLabelsClass = loadClass("iaik.smime.ess.EquivalentLabels")));

    Attribute.register(ESSSecurityLabel.oid, essSecurityLabelClass != null ? essSecurityLabelClass : (essSecurityLabelClass = loadClass("iaik.smime.ess.ESSSecurityLabel")));

    Attribute.register(MLExpansionHistory.oid, mlExpansionHistoryClass != null ? mlExpansionHistoryClass : (mlExpansionHistoryClass = loadClass("iaik.smime.ess.MLExpansionHistory")));
    Attribute.register(MsgSigDigest.oid, msgSigDigestClass != null ? msgSigDigestClass : (msgSigDigestClass = loadClass("iaik.smime.ess.MsgSigDigest")));
    Attribute.register(ReceiptRequest.oid, receiptRequestClass != null ? receiptRequestClass : (receiptRequestClass = loadClass("iaik.smime.ess.ReceiptRequest")));
    Attribute.register(SigningCertificate.oid, signingCertificateClass != null ? signingCertificateClass : (signingCertificateClass = loadClass("iaik.smime.ess.SigningCertificate")));
    Attribute.register(MSOEEncryptionKeyPreference.oid, msoeEncryptionKeyPreferenceClass != null ? msoeEncryptionKeyPreferenceClass : (msoeEncryptionKeyPreferenceClass = loadClass("iaik.smime.attributes.MSOEEncryptionKeyPreference")));
  }

  /**
   * A null provider name makes every factory method use the JCA default provider lookup.
   */
  public SecurityProvider() {
    this(null);
  }

  public SecurityProvider(String providerName) {
    this.providerName = providerName;
  }

  /**
   * Create a shared key encryption key. Not supported by this provider 
   * independent implementation; always throws an exception.
   * @param keyAgreementAlgorithm the algorithm identifier for the key agreement 
   * calculation.
   * @param originatorKey the originator private key.
   * @param recipientKey the recipient public key.
   * @param keyWrapAlgorithm the key wrap algorithm identifier.
   * @param keyWrapKeySize the key wrap key size in bit.
   * @param keyWrapParameter the key wrap parameters, appropriate to the algorithm identifier.
   * @param keyWrapKeyAlgorithm the key wrap key algorithm name.
   * @return the created key encryption key.
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementAlgorithm, 
      PrivateKey originatorKey, PublicKey recipientKey, 
      AlgorithmID keyWrapAlgorithm, int keyWrapKeySize, byte[] keyWrapParameter, 
      String keyWrapKeyAlgorithm) throws Exception {
    // Both branches throw, so callers always get an exception from this implementation. The ESDH
    // case only gives a more specific message.
    if (keyAgreementAlgorithm.equals(AlgorithmID.esdhKeyAgreement)) {
      throw new Exception("Cannot provider indepently init ESDH key agreement " + 
          "ESDHKEKParameterSpec! You may use the IaikProvider");
    } else {
      throw new Exception("Key Agreement method " + 
          keyAgreementAlgorithm.getAlgorithm().getName() + 
          " not supported!");
    }
  }

  /**
   * Decrypt an encrypted key from the given encrypted key.
   * @param encryptedKey the encrypted key.
   * @param algorithm the key encryption algorithm identifier.
   * @param recipientKey the recipient private key for decryption.
   * @return the decoded (decrypted) secret key.
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID algorithm, 
      PrivateKey recipientKey) throws Exception {
    Cipher cipher = null;

    String algorithmName = algorithm.getImplementationName();

    if (algorithmName == SecurityProvider.IMPLEMENTATION_NAME_RSA) {
      cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_DECRYPT, 
          Cipher.DECRYPT_MODE, recipientKey, null);
    } else {
      cipher = getCipher(algorithm, Cipher.DECRYPT_MODE, recipientKey, 
          (AlgorithmParameters)null);
    }

    // The RSA branch uses PKCS#1 v1.5 padding. The other branch takes any IV from the AlgorithmID
    // through the parameterless getCipher overload.
    byte[] rawKey = cipher.doFinal(encryptedKey);

    // The key is returned with algorithm name "RAW"; callers that need a specific cipher key type
    // must rebuild it from getEncoded().
    return new SecretKeySpec(rawKey, "RAW");
  }

  /**
   * Calculate signature for the signed attributes.
   * @param signatureAlgorithm the signature algorithm identifier.
   * @param digestAlgorithm the hash algorithm identifier for creating the 
   * digest of the signed attributes.
   * @param signKey the signature key.
   * @param signedAttributes the DER-encoded signed attributes for which the 
   * signature is to be calculated.
   * @return the calculated signature values.
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey signKey,
      byte[] signedAttributes) throws Exception {
    Signature signature;

    String signatureImplementationName = signatureAlgorithm.getImplementationName();

    if (signatureImplementationName == SecurityProvider.IMPLEMENTATION_NAME_RSA) {
      // The JCA name is built from the digest's implementation name. For example, a digest
      // implementation name "SHA" gives "SHAWithRSA", so that name must be resolvable by the
      // chosen provider.
      signature = getSignature(digestAlgorithm.getImplementationName() + "WithRSA", 
          SecurityProvider.SIGNATURE_SIGN, signKey);
    } else {
      signature = getSignature(signatureAlgorithm, SecurityProvider.SIGNATURE_SIGN, signKey);
    }

    signature.update(signedAttributes);

    return signature.sign();
  }

  /**
   * Calculate signature for the signed attributes from the given hash value.
   * @param signatureAlgorithm the signature algorithm identifier.
   * @param digestAlgorithm the digest algorithm identifier.
   * @param signKey the signature key. 
   * @param hash the hash value.
   * 
   * @return the calculated signature value.
   * @exception Exception if the signature cannot be calculated.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey signKey,
      byte[] hash) throws Exception {
    byte[] signatureValue;
    byte[] digestInfo;
    Cipher cipher;
    Signature signature;

    String signatureImplementationName = signatureAlgorithm.getImplementationName();

    // For RSA the hash is already computed, so a Signature object, which would hash again, cannot
    // be used. The PKCS#1 v1.5 signature is built by DER-encoding a DigestInfo (digest AlgorithmID
    // plus hash) and applying the private key through the Sign transformation.
    if (signatureImplementationName == SecurityProvider.IMPLEMENTATION_NAME_RSA) {
      digestInfo = new DigestInfo(digestAlgorithm, hash).toByteArray();
      cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_SIGN, Cipher.ENCRYPT_MODE, 
          signKey, null);
      signatureValue = cipher.doFinal(digestInfo);
    } else if (signatureImplementationName.equals(SecurityProvider.IMPLEMENTATION_NAME_DSA) ||
        signatureImplementationName.equals("DSA")) {
      // The Raw variants take the precomputed hash as input instead of hashing the data
      // themselves. Both "SHA-1/DSA" and plain "DSA" implementation names are accepted.
      signature = getSignature(SecurityProvider.ALG_SIGNATURE_RAWDSA, 
          SecurityProvider.SIGNATURE_SIGN, signKey);
      signature.update(hash);
      signatureValue = signature.sign();
    } else if (signatureImplementationName.equals(SecurityProvider.IMPLEMENTATION_NAME_ECDSA)) {
      signature = getSignature(SecurityProvider.ALG_SIGNATURE_RAWECDSA, 
          SecurityProvider.SIGNATURE_SIGN, signKey);
      signature.update(hash);
      signatureValue = signature.sign();
    } else {
      throw new NoSuchAlgorithmException("Algorithm " + 
          signatureAlgorithm.getAlgorithm().getName() + " not supported!");
    }

    return signatureValue;
  }

  /**
   * Create encrypted key from given key encryption key.
   * @param encryptionKey the key to be encrypted.
   * @param algorithm the key encryption algorithm identifier.
   * @param recipientKey the recipient public key.
   * @return the encrypted key.
   */
  byte[] encryptKey(SecretKey encryptionKey, AlgorithmID algorithm,
      PublicKey recipientKey) throws Exception {
    Cipher cipher = null;
    String algorithmName = algorithm.getImplementationName();

    // Only RSA key transport is supported here; every other algorithm throws before a cipher is
    // created.
    if (algorithmName == SecurityProvider.IMPLEMENTATION_NAME_RSA) {
      cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_ENCRYPT, 
          Cipher.ENCRYPT_MODE, recipientKey, null);
    } else {
      throw new NoSuchAlgorithmException("Unsupported Key Transport algorithm: " + 
          algorithm.getAlgorithm().getName());
    }

    // The recipient receives the encoded bytes of the content-encryption key, so encryptionKey
    // must support encoding.
    return cipher.doFinal(encryptionKey.getEncoded());
  }

  /**
   * Create key agreement specific public/private key pair if one has to be 
   * generated. Not supported by this provider independent implementation; 
   * always throws an exception.
   * @param algorithm the key agreement algorithm identifier.
   * @param agreementKey the recipients public key (giving the parameters for 
   * creating the key pair).
   * @return the created key pair.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID algorithm, PublicKey agreementKey) throws Exception {
    // This implementation cannot derive key pair parameters from a public key, so it always
    // throws.
    throw new Exception("Cannot provider indepently init key agreement key pair generator with parameters from public key!");
  }

  /**
   * Convert a CMS cipher mode to the JCE cipher mode.
   * @param cipherMode the CMS cipher mode.
   * @return the JCE cipher mode, or -1 if the mode is unknown.
   */
  public static int convertCipherMode(int cipherMode) {
    // The CIPHER_* constants are defined as the javax.crypto modes, so the four cases map to
    // themselves. CIPHER_NONE (0) and any other value give -1, which Cipher.init would reject.
    // Callers therefore check for CIPHER_NONE first.
    switch (cipherMode) {
      case SecurityProvider.CIPHER_DECRYPT:
        return Cipher.DECRYPT_MODE;
      case SecurityProvider.CIPHER_ENCRYPT:
        return Cipher.ENCRYPT_MODE;
      case SecurityProvider.CIPHER_UNWRAP:
        return Cipher.UNWRAP_MODE;
      case SecurityProvider.CIPHER_WRAP:
        return Cipher.WRAP_MODE;
      default: ;
    }

    return -1;
  }

  /**
   * Check here if the private and public keys have the same domain parameters.  
   * @param dhK1 the first key.
   * @param dhK2 the second key.
   * @exception InvalidParameterException if domain parameters of both keys differ.
   */
  public void checkDomainParameters(PrivateKey dhK1, PublicKey dhK2) 
      throws InvalidParameterException {
    if (dhK1.getAlgorithm().equalsIgnoreCase("DH")) {
      // The casts assume that a key whose algorithm is "DH" implements the javax.crypto DH
      // interfaces. Any other implementation fails with ClassCastException, not
      // InvalidParameterException.
      DHPrivateKey dh1 = (DHPrivateKey)dhK1;
      DHPublicKey dh2 = (DHPublicKey)dhK2;
      DHParameterSpec p1 = dh1.getParams(), p2 = dh2.getParams();
      // If either key carries no DHParameterSpec the check passes silently. Only p and g are
      // compared.
      if (p1 != null && p2 != null) {
        if (!p1.getP().equals(p2.getP()) || !p1.getG().equals(p2.getG())) {
          throw new InvalidParameterException("Different domain parameters for DH!");
        }
      }
    } else {
      ASN1Object parameters1;
      try {
        ASN1Object decoded1 = DerCoder.decode(dhK1.getEncoded());
        parameters1 = new AlgorithmID(decoded1.getComponentAt(1)).getParameter();
        if (parameters1 != null) {
          ASN1Object decoded2 = DerCoder.decode(dhK2.getEncoded());
          ASN1Object parameters2 = new AlgorithmID(decoded2.getComponentAt(0)).getParameter();
          // Parameters are compared by their DER encodings, byte for byte. A missing parameter on
          // either key skips the comparison, so a key that inherits its domain parameters is
          // accepted.
          if (parameters2 != null 
              && !CryptoUtils.equalsBlock(DerCoder.encode(parameters1), DerCoder.encode(parameters2))) {
            throw new InvalidParameterException("Different domain parameters for " + dhK1.getAlgorithm());
          }
        }
      } catch (Exception ex) {
        throw new InvalidParameterException("Different domain parameters for " + dhK1.getAlgorithm());
      }
    }
  }

  /**
   * Verify a signature originated from given signed attributes.
   * @param signatureAlgorithm the signature algorithm identifier.
   * @param digestAlgorithm the hash algorithm identifier for calculating of the digest of 
   * the signed attributes.
   * @param signKey the signature verification key.
   * @param signedAttributes the DER-encoded signed attributes.
   * @param signatureValue the signature values to be verified.
   * @return true, if the signature was successfully verified.
   * @exception Exception if the signature cannot be verified.
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey signKey,
      byte[] signedAttributes, byte[] signatureValue) 
      throws Exception {
    Signature signature;

    String signatureImplementationName = signatureAlgorithm.getImplementationName();

    if (signatureImplementationName == SecurityProvider.IMPLEMENTATION_NAME_RSA) {
      // Uses the same name construction as signing, so signing and verifying resolve the same JCA
      // algorithm for RSA.
      signature = getSignature(digestAlgorithm.getImplementationName() + "WithRSA", 
          SecurityProvider.SIGNATURE_VERIFY, signKey);
    } else {
      signature = getSignature(signatureAlgorithm, SecurityProvider.SIGNATURE_VERIFY, signKey);
    }

    signature.update(signedAttributes);

    return signature.verify(signatureValue);
  }

  /**
   * Verify a signature originated from given hash value.
   * @param signatureAlgorithm the signature algorithm identifier.
   * @param digestAlgorithm the digest algorithm identifier.
   * @param signKey the signature verification key.
   * @param hash the hash value from which the signature values were calculated.
   * @param signatureValue the signature values to be verified. 
   * @return true if if the signature was successfully verified.
   * @exception Exception if the signature cannot be verified.
   */
  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey signKey, byte[] hash,
      byte[] signatureValue) throws Exception {
    byte[] digestInfo;
    byte[] digest;
    Cipher cipher;
    Signature signature;

    String signatureImplementationName = signatureAlgorithm.getImplementationName();

    // RSA verification recovers the DigestInfo with the public key. A digest algorithm that
    // differs from the expected one throws SignatureException rather than returning false. Only a
    // matching algorithm leads to the byte comparison of the hashes.
    if (signatureImplementationName == SecurityProvider.IMPLEMENTATION_NAME_RSA) {
      cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_VERIFY, 
          Cipher.DECRYPT_MODE, signKey, null);
      digestInfo = cipher.doFinal(signatureValue);
      DigestInfo decryptedDigestInfo = new DigestInfo(digestInfo);
      if (!digestAlgorithm.equals(decryptedDigestInfo.getDigestAlgorithm())) {
        throw new SignatureException("Digest AlgorithmID mismatch!");
      }

      digest = decryptedDigestInfo.getDigest();

      // compare the given hash with the digest recovered from the signature
      return CryptoUtils.equalsBlock(hash, digest);
    } else if (signatureImplementationName.equals(SecurityProvider.IMPLEMENTATION_NAME_DSA) ||
        signatureImplementationName.equals("DSA")) {
      signature = getSignature(SecurityProvider.ALG_SIGNATURE_RAWDSA, 
          SecurityProvider.SIGNATURE_VERIFY, signKey);
      signature.update(hash);
      return signature.verify(signatureValue);
    } else if (signatureImplementationName.equals(SecurityProvider.IMPLEMENTATION_NAME_ECDSA)) {
      signature = getSignature(SecurityProvider.ALG_SIGNATURE_RAWECDSA, 
          SecurityProvider.SIGNATURE_VERIFY, signKey);
      signature.update(hash);
      return signature.verify(signatureValue);
    } else {
      throw new NoSuchAlgorithmException("Algorithm " + 
          signatureAlgorithm.getAlgorithm().getName() + " not supported!");
    }
  }

  /**
   * Unwrap key that has been wrapped with secret key, with the specified 
   * wrappedKeyAlgorithm.
   * @param wrappedKey the wrapped key.
   * @param wrapAlgorithm the wrap algorithm id
   * @param wrapKey the key to be used for unwrapping the key.
   * @param algorithmParameters the algorithm parameters, appropriate to the algorithm id.
   * @param wrappedKeyAlgorithm the algorithm of the unwrapped key.
   * @return the unwrapped key.
   */
  public SecretKey unwrapKey(byte[] wrappedKey, AlgorithmID wrapAlgorithm,
      SecretKey wrapKey, AlgorithmParameters algorithmParameters,
      String wrappedKeyAlgorithm) throws Exception {
    Cipher cipher;

    cipher = getCipher(wrapAlgorithm, Cipher.UNWRAP_MODE, 
        wrapKey, algorithmParameters);


    // The result is cast to SecretKey, so unwrapping works only for secret keys, matching
    // Cipher.SECRET_KEY.
    return (SecretKey)cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, 
        Cipher.SECRET_KEY);
  }

  /**
   * Wrap specified key with secret key, using wrapAlgorithm with 
   * algorithmParameters.
   * @param key the key to be wrapped.
   * @param wrapAlgorithm the wrap algorithm id.
   * @param wrapKey the key to be used for wrapping the key.
   * @param algorithmParameters the algorithm parameters, appropriate to the algorithm id.
   * @return the wrapped key.
   */
  public byte[] wrapKey(SecretKey key, AlgorithmID wrapAlgorithm, 
      SecretKey wrapKey, AlgorithmParameters algorithmParameters) throws Exception {
    Cipher cipher;

    // Wrap mode may store a generated IV back into wrapAlgorithm (see getCipher).
    cipher = getCipher(wrapAlgorithm, Cipher.WRAP_MODE, wrapKey, algorithmParameters);

    return cipher.wrap(key);
  }

  /**
   * Load the class specified by the given className argument (convenience method).
   * @param className the class to be loaded.
   * @return the loaded class.
   * @exception NoClassDefFoundError if the class cannot be loaded.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Converting to an Error lets loadClass be used inside the static initializer without a
      // checked exception. The failure still aborts class loading.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Generate a PBE key from the given password.
   * @param password the password from which the PBE key is derived.
   * @param algorithm the key derivation algorithm identifier appropriate for 
   * PBE.
   * @return the derived PBE key.
   */
  public Key getPBEKey(char[] password, AlgorithmID algorithm) throws Exception {
    // Only the password goes into the spec; salt and iteration count must come from the factory's
    // algorithm or a later step.
    PBEKeySpec pbeSpec =  new PBEKeySpec(password);

    return getSecretKeyFactory(algorithm).generateSecret(pbeSpec);
  }

  /**
   * Map a MIC algorithm name to the digest algorithm identifier.
   * @param s the MIC algorithm name.
   * @return the digest algorithm identifier, or null if the name is unknown.
   */
  private static AlgorithmID digestAlgorithmFor(String s) {
    AlgorithmID id = null;

    // Matching is case-insensitive. "SHA", "SHA-1", "SHA1" and "RSA-SHA1" all map to SHA-1, and
    // "MD5" and "RSA-MD5" to MD5. Anything else returns null.
    if (s.equalsIgnoreCase("SHA") || s.equalsIgnoreCase("SHA-1") ||
        s.equalsIgnoreCase("SHA1") || s.equalsIgnoreCase("RSA-SHA1")) {
      id = AlgorithmID.sha1;
    } else if (s.equalsIgnoreCase("MD5") || s.equalsIgnoreCase("RSA-MD5")) {
      id = AlgorithmID.md5;
    }

    return id;
  }

  /**
   * Set a secure random generator used for key and IV creation.
   * @param random the secure random generator.
   */
  public synchronized void setSecureRandom(SecureRandom random) {
    this.random = random;
  }

  /**
   * Get the default SecurityProvider. If none has been set, an 
   * iaik.cms.IaikProvider is created if available, otherwise a plain 
   * SecurityProvider.
   * @return the default security provider.
   */
  public static SecurityProvider getSecurityProvider() {
    if (defaultProvider == null) {
      try {
        // Throwable is caught so a missing IaikProvider class, a linkage error or a failing
        // constructor all fall back to the plain provider. The instance is cached in
        // defaultProvider and returned on later calls until setSecurityProvider replaces it.
        defaultProvider = (SecurityProvider)Class.forName("iaik.cms.IaikProvider").newInstance();
      } catch (Throwable ex) {
      }

      if (defaultProvider == null) {
        defaultProvider = new SecurityProvider();
      }
    }

    return defaultProvider;
  }

  /**
   * Set the default SecurityProvider returned by getSecurityProvider().
   * @param provider the default security provider. 
   */
  public static void setSecurityProvider(SecurityProvider provider) {
    // Null is accepted and causes the next getSecurityProvider call to rebuild the default.
    defaultProvider = provider;
  }

  /**
   * Get cipher according to given cipher transformation name. If the cipherMode is 
   * SecurityProvider.CIPHER_NONE then the cipher is not initialized.
   * @param transformation the cipher transformation name.
   * @param cipherMode the cipher mode (encrypt, decrypt, wrap, unwrap) 
   * as defined by SecurityProvider.CIPHER_*.
   * @param key the key.
   * @param algorithmParameters the algorithm parameters for initializing the cipher.  
   * @return the set up cipher.
   * @exception Exception if the cipher cannot be instantiated or initialized.
   */
  public Cipher getCipher(String transformation, int cipherMode, Key key, AlgorithmParameters algorithmParameters)
      throws Exception {
    Cipher cipher = null;

    // strip any Sign/Verify/Encrypt/Decrypt suffix from the RSA transformation
    if (transformation.startsWith(SecurityProvider.ALG_CIPHER_RSA)) {
      transformation = SecurityProvider.ALG_CIPHER_RSA;
    }

    // A named provider is tried first and any failure (unknown provider, unsupported
    // transformation) is swallowed. The lookup then falls back to the highest-priority provider
    // that offers the algorithm. Every factory method below follows this pattern.
    if (providerName != null) {
      try {
        cipher = Cipher.getInstance(transformation, providerName);
      } catch (Exception ex) {
      }
    }

    if (cipher == null) {
      cipher = Cipher.getInstance(transformation);
    }

    // CIPHER_NONE returns an uninitialized cipher. Null algorithmParameters are allowed by
    // Cipher.init.
    if (cipherMode != CIPHER_NONE) {
      cipher.init(convertCipherMode(cipherMode), key, 
          algorithmParameters, getSecureRandom());
    }

    return cipher;
  }

  /**
   * Get cipher according to given cipher algorithm identifier and set the AlgorithmID 
   * parameters accordingly. 
   * If the cipherMode is SecurityProvider.CIPHER_NONE then the cipher is not initialized. 
   * @param algID the Cipher algorithm identifier.
   * @param cipherMode the cipher mode (encrypt, decrypt, wrap, unwrap) as 
   * defined by SecurityProvider.CIPHER_*.
   * @param key the key.
   * @param parameterSpec the algorithm parameter spec for initializing the cipher.  
   * @return the set up cipher.
   * @exception NoSuchAlgorithmException if the cipher cannot be instantiated for the given algorithm
   * identifier.
   * @exception InvalidKeyException if the cipher cannot be initialized with the 
   * given key.
   * @exception InvalidAlgorithmParameterException if the cipher cannot be initialized 
   * with the given parameterSpec.
   */  
  public Cipher getCipher(AlgorithmID algID, int cipherMode, Key key, AlgorithmParameterSpec parameterSpec)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      InvalidKeyException {

    int mode = convertCipherMode(cipherMode);

    Cipher cipher = null;

    if (providerName != null) {
      try {
        cipher = algID.getCipherInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (cipher == null) {
      cipher = algID.getCipherInstance();
    }

    if (cipherMode != CIPHER_NONE) {
      // without explicit parameters take the IV from the AlgorithmID
      if ((cipherMode == CIPHER_DECRYPT || cipherMode == CIPHER_UNWRAP)
          && parameterSpec == null) {
        ASN1Object parameter = algID.getParameter();
        if (parameter != null) {
          if (parameter.isA(ASN.OCTET_STRING)) {
            parameterSpec = new IvParameterSpec((byte[])parameter.getValue());
          } else if (!parameter.isA(ASN.NULL)) {
            throw new InvalidAlgorithmParameterException(
                "Cannot initialize cipher with unknown parameters from AlgorithmID!");
          }
        }
      }

      cipher.init(mode, key, parameterSpec, getSecureRandom());

      // set the parameters in the algorithmID according to what has
      // been set
      if (cipherMode == CIPHER_ENCRYPT || cipherMode == CIPHER_WRAP) {
        AlgorithmParameters parameters = cipher.getParameters();

        // Provider-reported AlgorithmParameters take precedence. The raw IV is used only when the
        // cipher exposes no parameters object and algID has no parameter yet.
        if (parameters != null) {
          algID.setAlgorithmParameters(parameters);
        } else if (algID.getParameter() == null) {
          byte[] iv = cipher.getIV();
          if (iv != null) {
            algID.setParameter(new OCTET_STRING(iv));
          }
        }
      }
    }

    return cipher;
  }

  /**
   * Get cipher according to given cipher algorithm identifier and set the AlgorithmID 
   * parameters accordingly. If no algorithm parameters are given, 
   * getCipher(AlgorithmID, int, Key, AlgorithmParameterSpec) is used.
   * If the cipherMode is SecurityProvider.CIPHER_NONE then the cipher is not initialized. 
   * @param algID the Cipher algorithm identifier.
   * @param cipherMode the cipher mode (encrypt, decrypt, wrap, unwrap) as 
   * defined by SecurityProvider.CIPHER_*.
   * @param key the key.
   * @param algorithmParameters the algorithm parameters for initializing the cipher.  
   * @return the set up cipher.
   * @exception NoSuchAlgorithmException if the cipher cannot be instantiated for the given algorithm
   * identifier.
   * @exception InvalidKeyException if the cipher cannot be initialized with the 
   * given key.
   * @exception InvalidAlgorithmParameterException if the cipher cannot be initialized 
   * with the given parameters.
   */  
  public Cipher getCipher(AlgorithmID algID, int cipherMode, Key key, AlgorithmParameters algorithmParameters)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      InvalidKeyException {
    // Null parameters go to the AlgorithmParameterSpec overload, so IV extraction from algID for
    // decrypt and unwrap happens only on that path.
    if (algorithmParameters == null) {
      return getCipher(algID, cipherMode, key, (AlgorithmParameterSpec)null);
    }

    Cipher cipher = null;

    if (providerName != null) {
      try {
        cipher = algID.getCipherInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (cipher == null) {
      cipher = algID.getCipherInstance();
    }

    if (cipherMode != CIPHER_NONE) {
      cipher.init(convertCipherMode(cipherMode), key, algorithmParameters, getSecureRandom());

      // set the parameters in the algorithmID according to what has
      // been set
      if (cipherMode == CIPHER_ENCRYPT || cipherMode == CIPHER_WRAP) {
        AlgorithmParameters parameters = cipher.getParameters();

        // As in the spec overload, the AlgorithmID is updated after init for encrypt and wrap.
        // When the cipher reports nothing and algID is empty, the caller's parameters are stored
        // instead.
        if (parameters != null) {
          algID.setAlgorithmParameters(parameters);
        } else if (algID.getParameter() == null) {
          if (algorithmParameters != null) {
            algID.setAlgorithmParameters(algorithmParameters);
          } else {
            byte[] iv = cipher.getIV();
            if (iv != null) {
              algID.setParameter(new OCTET_STRING(iv));
            }
          }
        }
      }
    }

    return cipher;
  }

  /**
   * Get algorithm parameters for the given algorithm name from the set 
   * provider.
   * @param algorithmName the algorithm name.
   * @return the algorithm parameters, or null if no provider name is set.
   * @exception NoSuchAlgorithmException if the parameters cannot be instantiated.
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithmName)
      throws NoSuchAlgorithmException {
    AlgorithmParameters parameters = null;

    // Without a provider name this returns null and no lookup is attempted. With one, a failing
    // provider lookup retries with any provider, and a failure of that retry propagates.
    if (providerName != null) {
      try {
        parameters = AlgorithmParameters.getInstance(algorithmName, providerName);
      } catch (Exception ex) {
        parameters = AlgorithmParameters.getInstance(algorithmName);
      }
    }

    return parameters;
  }

  /**
   * Get the algorithm parameters of the given algorithm identifier.
   * @param algID the algorithm identifier.
   * @return the algorithm parameters.
   * @exception Exception if the parameters cannot be created.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algID) throws Exception {
    // A provider-specific failure is swallowed and the default lookup is retried; only the default
    // lookup's failure reaches the caller.
    if (providerName != null) {
      try {
        return algID.getAlgorithmParameters(null, providerName);
      } catch (Exception ex) {
      }
    }

    return algID.getAlgorithmParameters();
  }

  public KeyAgreement getKeyAgreement(AlgorithmID algID, Key key, AlgorithmParameterSpec parameterSpec)
      throws Exception {

    KeyAgreement ka = null;

    if (providerName != null) {
      try {
        ka = algID.getKeyAgreementInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (ka == null) {
      ka = algID.getKeyAgreementInstance();
    }

    // Unlike the other factories, the key agreement is always initialized; key must not be null.
    ka.init(key, parameterSpec, getSecureRandom());

    return ka;
  }

  public KeyFactory getKeyFactory(AlgorithmID algID)
      throws NoSuchAlgorithmException {

    KeyFactory kf = null;

    // Only the default lookup's NoSuchAlgorithmException reaches the caller; provider-specific
    // failures are ignored.
    if (providerName != null) {
      try {
        kf = algID.getKeyFactoryInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (kf == null) {
      kf = algID.getKeyFactoryInstance();
    }

    return kf;
  }

  /**
   * Get a secret key generator for the specified algorithm identifier.
   * @param keyAlgID the algorithm identifier.
   * @param keySize the key size; 0 or less for the algorithm's default size.
   * @return the instantiated key generator.
   * @exception NoSuchAlgorithmException if the KeyGenerator cannot be 
   * instantiated for the given algorithm identifier.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID keyAlgID, int keySize) 
      throws NoSuchAlgorithmException {
      
    KeyGenerator keyGenerator = null;

    if (providerName != null) {
      try {
        keyGenerator = keyAlgID.getKeyGeneratorInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (keyGenerator == null) {
      keyGenerator = keyAlgID.getKeyGeneratorInstance();
    }
    
    // A keySize of 0 or below uses the algorithm's default size. In both cases the provider-wide
    // SecureRandom is used.
    if (keySize > 0) {
      keyGenerator.init(keySize, getSecureRandom());
    } else {
      keyGenerator.init(getSecureRandom());
    }
    
    return keyGenerator;
  }

  /**
   * Get key generator for key type and algorithm specified by the parameter AlgID
   * algorithm.
   * @param algorithm the algorithm identifier.
   * @return the instantiated key pair generator.
   * @exception NoSuchAlgorithmException if the KeyPairGenerator cannot be 
   * instantiated for the given algorithm identifier.   
   */
  public KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {

    // No initialization happens here; the caller must initialize the generator with size or
    // parameters.
    KeyPairGenerator kpg = null;

    if (providerName != null) {
      try {
        kpg = algorithm.getKeyPairGeneratorInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (kpg == null) {
      kpg = algorithm.getKeyPairGeneratorInstance();
    }

    return kpg;
  }

  /**
   * Get a message authentication code according to given MAC algorithm name.
   * @param macName the MAC algorithm name.
   * @param key the MAC key; if null the MAC is not initialized.
   * @return the instantiated MAC.
   * @exception NoSuchAlgorithmException if the instance could not be created for 
   * the given macName.
   */
  public Mac getMac(String macName, Key key) throws Exception {
    Mac mac = null;

    if (providerName != null) {
      try {
        mac = Mac.getInstance(macName, providerName);
      } catch (Exception ex) {
      }
    }

    if (mac == null) {
      mac = Mac.getInstance(macName);
    }

    // A null key returns an uninitialized Mac that must be initialized before use.
    if (key != null) {
      mac.init(key);
    }

    return mac;
  }

  /**
   * Get the message digest for specified algorithm identifier.
   * @param messageDigestAlgorithm the AlgorithmID for the message digest.
   * @return the MessageDigest for given algorithm ID.
   * @exception NoSuchAlgorithmException if digest algorithm is not supported.
   */
  public MessageDigest getMessageDigest(AlgorithmID messageDigestAlgorithm)
      throws NoSuchAlgorithmException {
    MessageDigest messageDigest = null;

    if (providerName != null) {
      try {
        messageDigest = messageDigestAlgorithm.getMessageDigestInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (messageDigest == null) {
      messageDigest = messageDigestAlgorithm.getMessageDigestInstance();
    }

    return messageDigest;
  }

  /**
   * Get a signature algorithm according to given siganture algorithm identifier and mode. If the
   * sigantureMode is SecurityProvider.SIGNATURE_NONE then the algorithm is not initialized.
   * @param algID the signature algorithm identifier.
   * @param signatureMode the signature algorithm mode (sign/verify) as defined by 
   * SecurityProvider.SIGNATURE_SIGN or SecurityProvider.SIGNATURE_VERIFY.
   * @param key the key.
   * @return the set up signature.
   * @exception InvalidKeyException if the signature cannot be initialized with the 
   * given key.
   * @exception NoSuchAlgorithmException if the Signature cannot be instantiated 
   * for the given algorithm identifier.
   */
  public Signature getSignature(AlgorithmID algID, int signatureMode, Key key) 
      throws Exception {
    Signature signature = null;

    if (providerName != null) {
      try {
        signature = algID.getSignatureInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (signature == null) {
      signature = algID.getSignatureInstance();
    }

    // Any mode other than SIGN or VERIFY leaves the signature uninitialized. A key of the wrong
    // type fails the cast with ClassCastException.
    if (signatureMode == SecurityProvider.SIGNATURE_SIGN) {
      signature.initSign((PrivateKey)key);
    } else if (signatureMode == SecurityProvider.SIGNATURE_VERIFY) {
      signature.initVerify((PublicKey)key);
    }

    return signature;
  }

  /**
   * Get a signature algorithm according to given siganture name.
   * If the sigantureMode is SecurityProvider.SIGNATURE_NONE then the algorithm is not initialized.
   * @param algorithmName the algorithm name of the signature to be created. 
   * @param signatureMode the signature algorithm mode (sign/verify) as defined 
   * by SecurityProvider.SIGNATURE_SIGN or SecurityProvider.SIGNATURE_VERIFY.
   * @param key the signature key.
   * @return the set up signature.
   * @exception InvalidKeyException if the signature cannot be initialized with the 
   * given key.
   * @exception NoSuchAlgorithmException if the Signature cannot be instantiated 
   * for the given algorithm name. 
   */
  public Signature getSignature(String algorithmName, int signatureMode, Key key) throws Exception {
    Signature signature = null;

    if (providerName != null) {
      try {
        signature = Signature.getInstance(algorithmName, providerName);
      } catch (Exception ex) {
      }
    }

    if (signature == null) {
      signature = Signature.getInstance(algorithmName);
    }

    // Behaves like the AlgorithmID overload: any mode other than SIGN or VERIFY leaves the
    // signature uninitialized, and a key of the wrong type fails the cast.
    if (signatureMode == SecurityProvider.SIGNATURE_SIGN) {
      signature.initSign((PrivateKey)key);
    } else if (signatureMode == SecurityProvider.SIGNATURE_VERIFY) {
      signature.initVerify((PublicKey)key);
    }

    return signature;
  }

  /**
   * Get the secret key factory for the specified key algorithm.
   * @param algID the Secret Key factory algorithm identifier.
   * @return the secret key factory.
   * @exception NoSuchAlgorithmException if the Secret Key factory cannot be 
   * instantiated for the given algorithm identifier.
   */
  public SecretKeyFactory getSecretKeyFactory(AlgorithmID algID)
      throws NoSuchAlgorithmException {

    // The fallback matches the other factories. getPBEKey relies on this method.
    SecretKeyFactory skf = null;

    if (providerName != null) {
      try {
        skf = algID.getSecretKeyFactoryInstance(providerName);
      } catch (Exception ex) {
      }
    }

    if (skf == null) {
      skf = algID.getSecretKeyFactoryInstance();
    }

    return skf;
  }

  /**
   * Get the security provider wide secure random.
   * @return the security provider wide secure random.
   */
  public SecureRandom getSecureRandom() {
    // A SecureRandom is created on first use and then shared by all ciphers, key generators and
    // key agreements of this instance.
    if (random == null) {
      setSecureRandom(new SecureRandom());
    }
    return random;
  }
  
  /**
   * Parse MIC algorithm identifiers from their string representation.
   * @param algorithms the string representing the MIC algorithms separated by 
   * commas.
   * @return the parsed MIC AlgorithmIDs.
   */
  public AlgorithmID[] getMicAlgs(String algorithms) {
     Vector micAlgs= new Vector();
     AlgorithmID digestAlgorithm;
     
     // Tokens are split on commas and trimmed. Unknown names are dropped silently and duplicates
     // kept. For example, "sha1, MD5, foo" gives [sha1, md5], and null or empty input gives an
     // empty array.
     if (algorithms != null) {
       StringTokenizer st = new StringTokenizer(algorithms, ",");
       while (st.hasMoreTokens()) {
         digestAlgorithm = digestAlgorithmFor(st.nextToken().trim());
         if (digestAlgorithm != null) {
           micAlgs.addElement(digestAlgorithm);
         }
       }
     }
     
     AlgorithmID[] result = new AlgorithmID[micAlgs.size()];
     micAlgs.copyInto(result);
     
     return result;
  }
}
