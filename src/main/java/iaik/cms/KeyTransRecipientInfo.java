package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * This class represents a KeyTransRecipientInfo.
 * The content-encryption key is encrypted with the public key of the
 * recipient (e.g. RSA).
 *
 */
public class KeyTransRecipientInfo extends RecipientInfo {

  /**
   * Identifies the certificate of the recipient.
   */
  CertificateIdentifier recipientIdentifier;

  /**
   * Contains the encrypted symmetric key.
   */
  byte[] encryptedKey;

  /**
   * The public key of the recipient used to encrypt the symmetric key.
   */
  PublicKey recipientPublicKey;

  /**
   * The content-encryption key that encryptedKey holds.
   */
  SecretKey contentEncryptionKey;

  /**
   * toString method of Object
   *
   * @return String; the string representation of this KeyTransRecipientInfo
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    // version
    buffer.append("version: " + version_ + "\n");

    // rid
    buffer.append("rid: " + recipientIdentifier + "\n");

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
   * Encodes the KeyTransRecipientInfo.
   * <pre>
   * KeyTransRecipientInfo ::= SEQUENCE {
   * version CMSVersion, -- always set to 0 or 2
   * rid RecipientIdentifier,
   * keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
   * encryptedKey EncryptedKey }
   *
   * RecipientIdentifier ::= CHOICE {
   * issuerAndSerialNumber IssuerAndSerialNumber,
   * subjectKeyIdentifier [0] SubjectKeyIdentifier }
   * </pre>
   *
   * @return ASN1Object; the KeyTransRecipientInfo encoded as an ASN1Object
   * @exception CodingException if the recipient identifier cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {

    // Each required field is checked before anything is built, so a missing one fails with a
    // NullPointerException naming that field rather than a partial SEQUENCE.
    if (recipientIdentifier == null) {
      throw new NullPointerException("rid field of this "
                                     + "KeyTransRecipientInfo not set!");
    }

    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this "
                                     + "KeyTransRecipientInfo not set!");
    }

    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this "
                                     + "KeyTransRecipientInfo not set!");
    }

    SEQUENCE items = new SEQUENCE();

    // version
    items.addComponent(new INTEGER(version_));

    // rid
    ASN1Object rid = recipientIdentifier.toASN1Object();
    // Key id type 0 is encoded untagged as IssuerAndSerialNumber. Any other type is wrapped in an
    // implicit [0] tag, the subjectKeyIdentifier alternative of the CHOICE.
    if (recipientIdentifier.getKeyIdType() == 0) {
      items.addComponent(rid);
    } else {
      items.addComponent(new CON_SPEC(0, rid, true));
    }

    // keyEncryptionAlgorithm
    items.addComponent(keyEncryptionAlgorithm_.toASN1Object());

    // encryptedKey
    items.addComponent(new OCTET_STRING(encryptedKey));

    return items;
  }


  /**
   * Gets if the KeyTransRecipientInfo is responsible for the given recipient.
   *
   * @param recipientCertificate the recipient's certificate
   * @return the recipient identifier if it identifies the given certificate,
   *         null otherwise
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    // Requires the rid to be set. Every constructor except the empty one sets it, and so does
    // decode.
    if (recipientIdentifier.identifiesCert(recipientCertificate)) {
      return recipientIdentifier;
    }
    return null;
  }


  /**
   * Gets if the KeyTransRecipientInfo is responsible for the given recipient.
   *
   * @param recipientIdentifier the recipient's key identifier
   * @return true if the KeyTransRecipientInfo belongs to given recipient,
   *             false otherwise.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    return this.recipientIdentifier.equals(recipientIdentifier);
  }


  /**
   * Gets the key identifiers of the receipent represented by this recipient info.
   *
   * @return a key identifier identifying the receipent represented by
   *          this RecipientInfo
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[]{recipientIdentifier};
  }


  /**
   * Gets the encrypted key.
   *
   * @param recipientIdentifier the recipient's KeyIdentifier.
   * @return byte[]; the encrypted key
   * @exception CMSException if the KeyTransRecipientInfo does not belong to the given
   *            recipient.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
    // A null identifier skips the recipient check and returns the key unconditionally.
    if ((recipientIdentifier != null)
        && (!isRecipientInfoFor(recipientIdentifier))) {
      throw new CMSException(
          "KeyTransRecipientInfo does not belong to given recipient.");
    }

    return encryptedKey;
  }


  /**
   * Encrypts the given content-encryption key with the public key of the
   * recipient. Calling it again with the same key keeps the encrypted key.
   *
   * @param key the content-encryption (symmetric) key
   * @exception CMSException if the symmetric key could not be encrypted
   */
  public void encryptKey(SecretKey key) throws CMSException {
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
                                     + "Key encryption algorithm is not set!");
    }

    if (key == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    // A repeated call with the key that was last encrypted returns early. This also holds when the
    // recipient public key has since been cleared. A different key, or an instance built by
    // decode, falls through and encrypts again.
    if ((encryptedKey != null) && key.equals(contentEncryptionKey)) {
      // already encrypted
      return;
    }

    if (recipientPublicKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
                                     + "Recipient public key is not set!");
    }

    try {
      encryptedKey = securityProvider_.encryptKey(key, keyEncryptionAlgorithm_,
          recipientPublicKey);
      // The key is recorded only after the provider succeeds, so a failed attempt is never treated
      // as already encrypted.
      contentEncryptionKey = key;
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: "
                             + ex.getMessage());
    }
  }


  /**
   * Decrypts the content-encryption key.
   *
   * @param privateKey the private key of the recipient
   * @param recipientIdentifier the recipient's KeyIdentifier.
   * @return SecretKey; the decrypted content-encryption key
   * @exception InvalidKeyException if the given key is not a private key
   * @exception CMSException unable to decrypt the encrypted symmetric key
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier recipientIdentifier)
      throws InvalidKeyException, CMSException {

    // A null identifier skips the recipient check, so any private key is tried against the
    // encrypted key.
    if (recipientIdentifier != null) {
      if (!isRecipientInfoFor(recipientIdentifier)) {
        throw new CMSException(
            "KeyTransRecipientInfo does not belong to given recipient.");
      }
    }

    // A null key also fails this instanceof test, so null gives an InvalidKeyException and not a
    // NullPointerException.
    if (!(privateKey instanceof PrivateKey)) {
      throw new InvalidKeyException(
          "Need a private key for decrypting the content encryption key!");
    }

    // Any provider failure, including a wrong private key, is reported as a CMSException carrying
    // only the cause's message.
    try {
      return securityProvider_.decryptKey(encryptedKey, keyEncryptionAlgorithm_,
          (PrivateKey) privateKey);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted "
                             + "content-encryption key: " + ex.getMessage());
    }
  }


  /**
   * Decrypts the content-encryption key.
   *
   * @param privateKey the private key of the recipient
   * @return SecretKey; the decrypted content-encryption key
   * @exception InvalidKeyException if the given key is not a private key
   * @exception CMSException unable to decrypt the encrypted symmetric key
   */
  public SecretKey decryptKey(Key privateKey)
      throws InvalidKeyException, CMSException {
    return decryptKey(privateKey, null);
  }


  /**
   * Decodes a KeyTransRecipientInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object holding the encoded KeyTransRecipientInfo.
   * @exception CodingException if the ASN1Object does not hold a correctly
   *            encoded KeyTransRecipientInfo.
   */
  public void decode(ASN1Object asn1) throws CodingException {

    // version
    version_ = ((BigInteger) asn1.getComponentAt(0).getValue()).intValue();

    // rid
    ASN1Object rid = asn1.getComponentAt(1);
    // Any context-specific tag is read as subjectKeyIdentifier. The implicit tag hides the OCTET
    // STRING type, so it has to be forced back before the value can be read.
    if (rid.isA(ASN.CON_SPEC)) {
      CON_SPEC conSpec = (CON_SPEC) rid;
      conSpec.forceImplicitlyTagged(ASN.OCTET_STRING);
      recipientIdentifier = new SubjectKeyID((ASN1Object) conSpec.getValue());
    } else {
      recipientIdentifier = new IssuerAndSerialNumber(rid);
    }

    // keyEncryptionAlgorithm
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(2));

    // encryptedKey
    encryptedKey = (byte[]) asn1.getComponentAt(3).getValue();
  }


  /**
   * Creates a KeyTransRecipientInfo for the given recipient certificate.
   * The recipient is identified by the issuer and serial number of the
   * certificate, and its public key is used to encrypt the
   * content-encryption key.
   *
   * @param recipientCertificate the certificate of the recipient
   * @param keyEncryptionAlgorithm the algorithm used for key encryption
   *        (e.g. rsaEncryption)
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate,
                               AlgorithmID keyEncryptionAlgorithm) {
    this();
    this.recipientIdentifier = new IssuerAndSerialNumber(recipientCertificate);
    // Stores a clone, so later changes to the caller's AlgorithmID do not alter the encoded
    // keyEncryptionAlgorithm.
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    // The recipient public key is needed only by encryptKey. Instances made by decode leave it
    // null and can only decrypt.
    this.recipientPublicKey = recipientCertificate.getPublicKey();
  }


  /**
   * Creates a KeyTransRecipientInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object holding the KeyTransRecipientInfo
   * @exception CodingException Error decoding the KeyTransRecipientInfo.
   */
  public KeyTransRecipientInfo(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }


  /**
   * Creates an empty KeyTransRecipientInfo.
   */
  public KeyTransRecipientInfo() {
    // Default version 0. decode replaces it with the encoded value.
    version_ = 0;
  }

}
