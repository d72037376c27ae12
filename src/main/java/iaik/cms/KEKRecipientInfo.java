package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * This class represents a KEKRecipientInfo.
 *
 */
public class KEKRecipientInfo extends RecipientInfo {

  /**
   * Debug flag
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * Holds the KEKIdentifier for this KEKRecipientInfo.
   */
  KEKIdentifier kekIdentifier;

  /**
   * Contains the wrapped symmetric key.
   */
  byte[] encryptedKey;

  /**
   * Holds the key encryption key to use.
   */
  SecretKey keyEncryptionKey;

  /**
   * Contains the parameters (e.g. the IV) used for the key encryption.
   */
  AlgorithmParameters algorithmParameters;

  /**
   * toString method of Object
   *
   * @return String; the string representation of this KEKRecipientInfo
   */
  public String toString() {
    // Only the first five bytes of the wrapped key are printed, followed by "...".
    StringBuffer buffer = new StringBuffer();

    // version
    buffer.append("version: " + version_ + "\n");

    // kekid
    buffer.append("kekid: " + kekIdentifier + "\n");

    // keyEncryptionAlgorithm
    buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");

    // encryptedKey
    buffer.append("encryptedKey: "
                  + (encryptedKey == null
                     ? "not set"
                     : Util.toString(encryptedKey, 0, 5))
                  + "...");

    return buffer.toString();
  }


  /**
   * Encodes the KEKRecipientInfo.
   * <pre>
   * KEKRecipientInfo ::= SEQUENCE {
   * version CMSVersion, -- always set to 4
   * kekid KEKIdentifier,
   * keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
   * encryptedKey EncryptedKey }
   *
   * KEKIdentifier ::= SEQUENCE {
   * keyIdentifier OCTET STRING,
   * date GeneralizedTime OPTIONAL,
   * other OtherKeyAttribute OPTIONAL }
   * </pre>
   *
   * @return ASN1Object; the KEKRecipientInfo encoded as an ASN1Object
   */
  public ASN1Object toASN1Object() {

    // All three fields must be set before encoding. Otherwise it fails here, before any SEQUENCE
    // is built.
    if (kekIdentifier == null) {
      throw new NullPointerException("kekid field of this "
                                     + "KEKRecipientInfo not set!");
    }

    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this "
                                     + "KEKRecipientInfo not set!");
    }

    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this "
                                     + "KEKRecipientInfo not set!");
    }

    SEQUENCE items = new SEQUENCE();

    // version
    items.addComponent(new INTEGER(version_));

    // kekid
    items.addComponent(kekIdentifier.toASN1Object());

    // keyEncryptionAlgorithm
    items.addComponent(keyEncryptionAlgorithm_.toASN1Object());

    // encryptedKey
    items.addComponent(new OCTET_STRING(encryptedKey));

    return items;
  }


  /**
   * Gets if the KEKRecipientInfo is responsible for the given recipient.
   *
   * @param recipientCertificate the recipient's certificate
   * @return null since KEKIdentifier is used instead
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    // A KEK recipient is identified by its KEKIdentifier and never by a certificate, so this
    // always returns null.
    return null;
  }


  /**
   * Gets if the KEKRecipientInfo is responsible for the given recipient.
   *
   * @param recipientIdentifier the recipient's key identifier
   * @return true if the KEKRecipientInfo belongs to given recipient,
   *             false otherwise.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    // Uses KEKIdentifier.equals, so any KeyIdentifier of another type never matches.
    return kekIdentifier.equals(recipientIdentifier);
  }


  /**
   * Gets the key identifiers of the receipent represented by this recipient info.
   *
   * @return a key identifier identifying the receipent represented by
   *          this RecipientInfo
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[]{kekIdentifier};
  }


  /**
   * Gets the identifier of the receipent represented by
   * this RecipientInfo.
   *
   * @return a key identifier identifying the receipent represented by
   *          this RecipientInfo
   */
  public KeyIdentifier getRecipientIdentifier() {
    return kekIdentifier;
  }


  /**
   * Gets the encrypted key.
   *
   * @param recipientIdentifier the recipient's KeyIdentifier.
   * @return byte[]; the encrypted key
   * @exception CMSException if the KEKRecipientInfo does not belong to the given
   *            recipient.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
    // A null identifier skips the ownership check and returns the wrapped key unconditionally.
    if ((recipientIdentifier != null)
        && (!isRecipientInfoFor(recipientIdentifier))) {
      throw new CMSException(
          "KEKRecipientInfo does not belong to given recipient.");
    }

    return encryptedKey;
  }


  /**
   * Gets the encrypted symmetric key.
   *
   * @return byte[]; the encrypted symmetric key
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }


  /**
   * Encrypts the given content-encryption key.
   *
   * @param key the content-encryption (symmetric) key
   * @exception CMSException if the symmetric key could not be encrypted
   */
  public void encryptKey(SecretKey key) throws CMSException {
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
                                     + "Content-encryption algorithm is not set!");
    }

    // Only the constructors that take a key encryption key set it. An instance that is decoded, or
    // built from an already encrypted key, cannot encrypt.
    if (keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
                                     + "Key encryption key is not set!");
    }

    if (key == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      // algorithmParameters may be null, for example after the three-argument constructor. It is
      // passed to the provider as is.
      encryptedKey = securityProvider_.wrapKey(key,
          keyEncryptionAlgorithm_, keyEncryptionKey,
          algorithmParameters);

    } catch (Exception ex) {
      // Every provider failure is reported as a CMSException that carries only the original
      // message.
      throw new CMSException("Unable to encrypt the symmetric key: "
                             + ex.getMessage());
    }
  }


  /**
   * Decrypts the content-encryption key.
   *
   * @param kek the key encryption key to use for decryption
   * @param recipientIdentifier the recipient's KeyIdentifier.
   * @return SecretKey; the decrypted content-encryption key
   * @exception InvalidKeyException if the given key is not a secret key
   * @exception CMSException unable to decrypt the encrypted symmetric key
   */
  public SecretKey decryptKey(Key kek, KeyIdentifier recipientIdentifier)
      throws InvalidKeyException, CMSException {

    // A null identifier skips the ownership check, which lets the two-argument decryptKey(kek)
    // work without an identifier.
    if (recipientIdentifier != null) {
      if (!isRecipientInfoFor(recipientIdentifier)) {
        throw new CMSException(
            "KEKRecipientInfo does not belong to given recipient.");
      }
    }

    // instanceof is false for null, so a null kek also ends up here as InvalidKeyException.
    if (!(kek instanceof SecretKey)) {
      throw new InvalidKeyException(
          "Need a secret key for decrypting the content encryption key!");
    }

    try {
      // determine the name of the key algorithm (the part following "Wrap", if any)
      String keyAlgorithm = keyEncryptionAlgorithm_.getRawImplementationName();
      // indexOf returns -1 when "Wrap" is absent, so index is then 3. A real match always gives 4
      // or more. Example: "XWrapY" gives 1 + 4 = 5 and keeps "Y".
      int index = keyAlgorithm.indexOf("Wrap") + 4;
      // If "Wrap" is missing, or ends the name (index equals length), the full implementation name
      // is used as the key algorithm.
      if ((index != 3) && (index < keyAlgorithm.length())) {
        keyAlgorithm = keyAlgorithm.substring(index);
      }

      // create the key object
      return securityProvider_.unwrapKey(encryptedKey,
          keyEncryptionAlgorithm_, (SecretKey) kek, algorithmParameters,
          keyAlgorithm);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted "
                             + "content-encryption key: " + ex.getMessage());
    }
  }


  /**
   * Decrypts the content-encryption key.
   *
   * @param kek the key encryption key to use for decryption
   * @return SecretKey; the decrypted content-encryption key
   * @exception InvalidKeyException if the given key is not a secret key
   * @exception CMSException unable to decrypt the encrypted symmetric key
   */
  public SecretKey decryptKey(Key kek)
      throws InvalidKeyException, CMSException {
    return decryptKey(kek, null);
  }


  /**
   * Decodes a KEKRecipientInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object holding the encoded KEKRecipientInfo.
   * @exception CodingException if the ASN1Object does not hold a correctly
   *            encoded KEKRecipientInfo.
   */
  public void decode(ASN1Object asn1) throws CodingException {

    // version
    version_ = ((BigInteger) asn1.getComponentAt(0).getValue()).intValue();

    // kekid
    kekIdentifier = new KEKIdentifier(asn1.getComponentAt(1));

    // keyEncryptionAlgorithm
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(2));

    // encryptedKey
    encryptedKey = (byte[]) asn1.getComponentAt(3).getValue();

    try {
      // A missing or failing parameter lookup is not fatal. algorithmParameters then keeps its
      // previous value, and the failure is printed only in debug mode.
      algorithmParameters = SecurityProvider.getSecurityProvider().getAlgorithmParameters(
          keyEncryptionAlgorithm_);
    } catch (Exception ex) {
      if (debug) {
        System.out.println("Cannot create AlgorithmParameters for "
                           + keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }


  /**
   * Creates a KEKRecipientInfo with the given parameters.
   *
   * @param kekIdentifier The KEKIdentifier of the corresponding KEK.
   * @param keyEncryptionAlgorithm The algorithm used for key encryption.
   * @param encryptedKey The encrypted content-encryption key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
                          AlgorithmID keyEncryptionAlgorithm,
                          byte[] encryptedKey) {
    // this() sets the version to 4 before the fields are filled in.
    this();
    this.kekIdentifier = kekIdentifier;
    // A clone of the algorithm is stored, not the caller's instance. A null algorithm throws a
    // NullPointerException here.
    keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    // encryptedKey is stored without a copy, and no key encryption key is set. An instance built
    // this way cannot run encryptKey.
    this.encryptedKey = encryptedKey;
  }


  /**
   * Creates a KEKRecipientInfo with a key encryption key that should
   * be used to encrypt the content-encryption key AND used to create the
   * KEKRecipientInfo object.
   *
   * @param kekIdentifier The KEKIdentifier of the corresponding KEK.
   * @param keyEncryptionAlgorithm The algorithm used for key encryption.
   * @param keyEncryptionKey the symmetric key encryption key
   * @param algorithmParameters the parameters (e.g the IV) of the encryption algorithm
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
                          AlgorithmID keyEncryptionAlgorithm,
                          SecretKey keyEncryptionKey,
                          AlgorithmParameters algorithmParameters) {
    this();
    this.kekIdentifier = kekIdentifier;
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    // encryptedKey stays null until encryptKey runs, so toASN1Object throws until then.
    this.keyEncryptionKey = keyEncryptionKey;
    this.algorithmParameters = algorithmParameters;
  }


  /**
   * Creates a KEKRecipientInfo with a key encryption key that should
   * be used to encrypt the content-encryption key AND used to create the
   * KEKRecipientInfo object.
   *
   * @param kekIdentifier The KEKIdentifier of the corresponding KEK.
   * @param keyEncryptionAlgorithm The algorithm used for key encryption.
   * @param keyEncryptionKey the symmetric key encryption key
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
                          AlgorithmID keyEncryptionAlgorithm,
                          SecretKey keyEncryptionKey) {
    // Delegates with null parameters. wrapKey and unwrapKey then receive null algorithmParameters.
    this(kekIdentifier, keyEncryptionAlgorithm, keyEncryptionKey, null);
  }


  /**
   * Creates a KEKRecipientInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object holding the KEKRecipientInfo
   * @exception CodingException Error decoding the KEKRecipientInfo.
   */
  public KEKRecipientInfo(ASN1Object asn1) throws CodingException {
    // Does not call this(), so version_ comes only from the decoded data.
    decode(asn1);
  }


  /**
   * Creates an empty KEKRecipientInfo.
   */
  public KEKRecipientInfo() {
    // Version 4, as the CMSVersion noted for KEKRecipientInfo.
    version_ = 4;
  }

}
