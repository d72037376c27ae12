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
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class represents a KeyAgreeRecipientInfo.
 * The content-encryption key is wrapped with a key encryption key that is
 * agreed (e.g. ESDH) between an ephemeral originator key pair and the
 * public key of each recipient.
 *
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /**
   * The originator (identifier or public key).
   */
  OriginatorIdentifier originator;

  /**
   * The optional user keying material.
   */
  byte[] ukm;

  /**
   * The algorithm used to wrap the content-encryption key.
   */
  AlgorithmID keyWrapAlgorithm;

  /**
   * The length of the key encryption key in bits.
   */
  int kekLength;

  /**
   * The RecipientEncryptedKeys of the recipients.
   */
  Vector recipientEncryptedKeys;

  /**
   * The ephemeral key pair of the originator.
   */
  KeyPair originatorKeyPair;

  /**
   * The content-encryption key that the recipient encrypted keys hold.
   */
  SecretKey contentEncryptionKey;

  /**
   * toString method of Object
   *
   * @return String; the string representation of this KeyAgreeRecipientInfo
   */
  public String toString() {
    // Lists the version, originator, optional ukm, key encryption algorithm and every recipient
    // encrypted key. recipientEncryptedKeys is never null here, because every constructor sets it
    // and decode replaces it.
    StringBuffer buffer = new StringBuffer();

    // version
    buffer.append("version: " + version_ + "\n");

    // originator
    buffer.append("originator: " + originator + "\n");

    // ukm
    if (ukm != null) {
      buffer.append("ukm: " + Util.toString(ukm, 0, 5) + "...\n");
    }

    // keyEncryptionAlgorithm
    buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");

    // recipientEncryptedKeys
    for (int i = 0; i < recipientEncryptedKeys.size(); i++) {
      buffer.append("recipientEncryptedKey " + (i + 1) + ": "
                    + recipientEncryptedKeys.elementAt(i) + "\n");
    }

    return buffer.toString();
  }


  /**
   * Encodes the KeyAgreeRecipientInfo.
   * <pre>
   * KeyAgreeRecipientInfo ::= SEQUENCE {
   * version CMSVersion, -- always set to 3
   * originator [0] EXPLICIT OriginatorIdentifierOrKey,
   * ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
   * keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
   * recipientEncryptedKeys RecipientEncryptedKeys }
   *
   * RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
   * </pre>
   *
   * @return ASN1Object; the KeyAgreeRecipientInfo encoded as an ASN1Object
   * @exception CodingException if the originator cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {

    // Required fields fail with an unchecked NullPointerException, not a CodingException. The
    // originator is set only by addRecipient or by decoding.
    if (originator == null) {
      throw new NullPointerException("originator field of this "
                                     + "KeyAgreeRecipientInfo not set!");
    }

    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this "
                                     + "KeyAgreeRecipientInfo not set!");
    }

    SEQUENCE items = new SEQUENCE();

    // version
    items.addComponent(new INTEGER(version_));

    // originator
    items.addComponent(new CON_SPEC(0, originator.toASN1Object()));

    // ukm
    if (ukm != null) {
      // The ukm is left out when null. decode detects it by finding a context-specific element in
      // this position.
      items.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm)));
    }

    // keyEncryptionAlgorithm
    items.addComponent(keyEncryptionAlgorithm_.toASN1Object());

    // recipientEncryptedKeys
    SEQUENCE keys = new SEQUENCE();
    // Every recipient needs its encrypted key before encoding. So encryptKey must run after the
    // last addRecipient, or encoding throws.
    Enumeration en = recipientEncryptedKeys.elements();
    while (en.hasMoreElements()) {
      RecipientEncryptedKey rek = (RecipientEncryptedKey) en.nextElement();
      if (rek.getEncryptedKey() == null) {
        throw new NullPointerException("encryptedKey field of this "
                                       + "KeyAgreeRecipientInfo not set!");
      }
      keys.addComponent(rek.toASN1Object());
    }
    // With no recipients this encodes an empty SEQUENCE.
    items.addComponent(keys);

    return items;
  }


  /**
   * Adds a recipient to this KeyAgreeRecipientInfo. The first recipient
   * generates the ephemeral key pair of the originator with the domain
   * parameters of its public key; the public key of every later recipient
   * must have the same domain parameters.
   *
   * @param recipientCertificate the certificate of the recipient
   * @param certIdType how to identify the recipient certificate:
   *        0 (IssuerAndSerialNumber) or 2 (RecipientKeyIdentifier)
   * @return the ephemeral key pair of the originator
   * @exception X509ExtensionException if the RecipientKeyIdentifier cannot be
   *            created because the certificate has no SubjectKeyIdentifier
   * @exception InvalidKeyException if no originator key pair can be generated
   *            for the public key of the recipient, or its domain parameters
   *            differ from those of the originator key pair
   */
  public KeyPair addRecipient(X509Certificate recipientCertificate, int certIdType)
      throws X509ExtensionException, InvalidKeyException {

    CertificateIdentifier rid;
    // Only types 0 and 2 can identify a key agreement recipient; any other value is rejected
    // before the key pair is touched.
    if (certIdType == 0) {
      rid = new IssuerAndSerialNumber(recipientCertificate);
    } else if (certIdType == 2) {
      rid = new RecipientKeyIdentifier(recipientCertificate);
    } else {
      throw new IllegalArgumentException("Invalid certIdType: " + certIdType
        + "! Expected IssuerAndSerialNumber (0) or RecipientKeyIdentifier (2)");
    }

    PublicKey recipientKey = recipientCertificate.getPublicKey();

    // The first recipient fixes the ephemeral key pair from the domain parameters of its own
    // public key. The public half becomes the originator, so every recipient can agree the same
    // key encryption key with it. Any failure is rethrown as InvalidKeyException carrying only the
    // message.
    if (originatorKeyPair == null) {
      try {
        originatorKeyPair = securityProvider_.generateKeyAgreementKeyPair(
            keyEncryptionAlgorithm_, recipientKey);
      } catch (Exception ex) {
        throw new InvalidKeyException("Cannot create originator key pair: "
                                      + ex.getMessage());
      }
      originator = new OriginatorIdentifier(
          new OriginatorPublicKey(originatorKeyPair.getPublic()));
    } else {
      // Every later recipient must share those domain parameters, because one ephemeral private
      // key serves all of them. A rejected recipient throws before it is added, so the list is
      // unchanged.
      try {
        securityProvider_.checkDomainParameters(originatorKeyPair.getPrivate(),
            recipientKey);
      } catch (InvalidParameterException ex) {
        throw new InvalidKeyException("Cannot add recipient: "
                                      + ex.getMessage());
      }
    }

    // The new entry has no encrypted key yet; encryptKey has to fill it in.
    recipientEncryptedKeys.addElement(new RecipientEncryptedKey(rid, recipientKey));
    // Every call returns the same key pair.
    return originatorKeyPair;
  }


  /**
   * Gets the key wrap algorithm.
   *
   * @return the algorithm used to wrap the content-encryption key
   */
  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }


  /**
   * Gets the RecipientEncryptedKey for the given recipient.
   *
   * @param recipientIdentifier the recipient's key identifier
   * @return the RecipientEncryptedKey, or null if there is none for the
   *         given recipient
   */
  RecipientEncryptedKey getRecipientEncryptedKey(KeyIdentifier recipientIdentifier) {
    // Only certificate identifiers can match a recipient encrypted key. Any other type yields null
    // instead of an exception.
    if (!(recipientIdentifier instanceof CertificateIdentifier)) {
      return null;
    }
    Enumeration en = recipientEncryptedKeys.elements();
    while (en.hasMoreElements()) {
      RecipientEncryptedKey rek = (RecipientEncryptedKey) en.nextElement();
      if (rek.isRecipientEncryptedKeyFor((CertificateIdentifier) recipientIdentifier)) {
        return rek;
      }
    }
    return null;
  }


  /**
   * Gets if the KeyAgreeRecipientInfo is responsible for the given recipient.
   *
   * @param recipientCertificate the recipient's certificate
   * @return the recipient identifier that identifies the given certificate,
   *         null if there is none
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    // The first entry whose identifier matches the certificate wins.
    Enumeration en = recipientEncryptedKeys.elements();
    while (en.hasMoreElements()) {
      CertificateIdentifier rid =
        ((RecipientEncryptedKey) en.nextElement()).getKeyAgreeRecipientIdentifier();
      if (rid.identifiesCert(recipientCertificate)) {
        return rid;
      }
    }
    return null;
  }


  /**
   * Gets if the KeyAgreeRecipientInfo is responsible for the given recipient.
   *
   * @param recipientIdentifier the recipient's key identifier
   * @return true if the KeyAgreeRecipientInfo belongs to given recipient,
   *             false otherwise.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    return getRecipientEncryptedKey(recipientIdentifier) != null;
  }


  /**
   * Gets the key identifiers of the receipents represented by this recipient info.
   *
   * @return the key identifiers identifying the receipents represented by
   *          this RecipientInfo
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // The order follows the recipient list, as added or as decoded.
    KeyIdentifier[] ids = new KeyIdentifier[recipientEncryptedKeys.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = ((RecipientEncryptedKey) recipientEncryptedKeys.elementAt(i))
        .getKeyAgreeRecipientIdentifier();
    }
    return ids;
  }


  /**
   * Gets the encrypted key of the given recipient.
   *
   * @param recipientIdentifier the recipient's KeyIdentifier.
   * @return byte[]; the encrypted key
   * @exception CMSException if the KeyAgreeRecipientInfo does not belong to the given
   *            recipient.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
    RecipientEncryptedKey rek = getRecipientEncryptedKey(recipientIdentifier);
    if (rek == null) {
      throw new CMSException(
          "KeyAgreeRecipientInfo does not belong to given recipient.");
    }
    return rek.getEncryptedKey();
  }


  /**
   * Encrypts the given content-encryption key for all recipients.
   * Recipients for which the same key has already been encrypted are
   * kept.
   *
   * @param key the content-encryption (symmetric) key
   * @exception CMSException if the symmetric key could not be encrypted
   */
  public void encryptKey(SecretKey key) throws CMSException {
    if (key == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    // When the key equals the one last encrypted, entries that already hold an encrypted key are
    // skipped, so only recipients added since then get encrypted. A different key re-encrypts
    // every entry. On the first call contentEncryptionKey is null, so nothing is skipped.
    boolean sameKey = key.equals(contentEncryptionKey);
    Enumeration en = recipientEncryptedKeys.elements();
    while (en.hasMoreElements()) {
      RecipientEncryptedKey rek = (RecipientEncryptedKey) en.nextElement();
      if (sameKey && (rek.getEncryptedKey() != null)) {
        continue;
      }
      // The key pair check sits inside the loop. An empty list, or one where every entry is
      // skipped, never needs a key pair.
      if (originatorKeyPair == null) {
        throw new NullPointerException("Unable to encrypt symmetric key. "
                                       + "Originator key pair is not set!");
      }
      rek.encryptKey(key, keyEncryptionAlgorithm_, originatorKeyPair.getPrivate(),
          keyWrapAlgorithm, kekLength, ukm, securityProvider_);
    }
    // The key is remembered only after every entry succeeded. If an entry throws, the previous key
    // stays recorded.
    contentEncryptionKey = key;
  }


  /**
   * Gets the public key of the originator.
   *
   * @return the originator public key
   * @exception CMSException if the originator is not given by its public key
   */
  PublicKey getOriginatorPublicKey() throws CMSException {
    // A decoded originator may be an IssuerAndSerialNumber or SubjectKeyID instead. Those cannot
    // be used here, because decryption needs the originator public key itself.
    KeyIdentifier id = originator.getOriginatorIdentifier();
    if (!(id instanceof OriginatorPublicKey)) {
      throw new CMSException("Originator public key not included: "
                             + originator.getKeyIdTypeName());
    }
    return ((OriginatorPublicKey) id).getPublicKey();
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

    // The instanceof test also rejects a null key.
    if (!(privateKey instanceof PrivateKey)) {
      throw new InvalidKeyException(
          "Need a private key for decrypting the content encryption key!");
    }

    // The originator key is checked first, so its absence fails before any recipient lookup.
    PublicKey originatorKey = getOriginatorPublicKey();

    // With an identifier given, only the matching entry is tried, with no fallback to the others.
    if (recipientIdentifier != null) {
      RecipientEncryptedKey rek = getRecipientEncryptedKey(recipientIdentifier);
      if (rek == null) {
        throw new CMSException(
            "KeyAgreeRecipientInfo does not belong to given recipient.");
      }
      return rek.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
          (PrivateKey) privateKey, originatorKey, ukm, securityProvider_);
    }

    // no recipient given: try every recipient encrypted key
    CMSException error = new CMSException("No recipient encrypted key included!");
    // With an empty list the initial error is thrown. Otherwise each failing entry replaces it, so
    // the last failure is reported. Only CMSException is caught; any other exception ends the
    // search at once.
    Enumeration en = recipientEncryptedKeys.elements();
    while (en.hasMoreElements()) {
      RecipientEncryptedKey rek = (RecipientEncryptedKey) en.nextElement();
      try {
        return rek.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
            (PrivateKey) privateKey, originatorKey, ukm, securityProvider_);
      } catch (CMSException ex) {
        error = ex;
      }
    }
    throw error;
  }


  /**
   * Decrypts the content-encryption key. Every recipient encrypted key
   * is tried with the given private key.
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
   * Decodes a KeyAgreeRecipientInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object holding the encoded KeyAgreeRecipientInfo.
   * @exception CodingException if the ASN1Object does not hold a correctly
   *            encoded KeyAgreeRecipientInfo.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // Components are read in fixed order: version, [0] originator, optional [1] ukm,
    // keyEncryptionAlgorithm, recipientEncryptedKeys.
    int index = 0;

    // version
    version_ = ((BigInteger) asn1.getComponentAt(index++).getValue()).intValue();

    // originator [0] EXPLICIT
    CON_SPEC conSpec = (CON_SPEC) asn1.getComponentAt(index++);
    // The explicit [0] wrapper is dropped; its content is the OriginatorIdentifierOrKey choice.
    originator = new OriginatorIdentifier((ASN1Object) conSpec.getValue());

    // ukm [1] EXPLICIT OPTIONAL
    if (asn1.getComponentAt(index).isA(ASN.CON_SPEC)) {
      conSpec = (CON_SPEC) asn1.getComponentAt(index++);
      // The explicit [1] wrapper holds an OCTET STRING whose value is the keying material bytes.
      ukm = (byte[]) ((ASN1Object) conSpec.getValue()).getValue();
    }

    // keyEncryptionAlgorithm, with the key wrap algorithm as parameter
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(index++));
    // The key wrap algorithm travels as the parameter of the key encryption algorithm, the place
    // where the constructor stores it. Without a parameter, keyWrapAlgorithm keeps its earlier
    // value.
    ASN1Object parameter = keyEncryptionAlgorithm_.getParameter();
    if (parameter != null) {
      keyWrapAlgorithm = new AlgorithmID(parameter);
    }

    // recipientEncryptedKeys
    ASN1Object keys = asn1.getComponentAt(index);
    // Decoding replaces any recipients held before.
    recipientEncryptedKeys = new Vector();
    for (int i = 0; i < keys.countComponents(); i++) {
      recipientEncryptedKeys.addElement(new RecipientEncryptedKey(keys.getComponentAt(i)));
    }
  }


  /**
   * Creates a KeyAgreeRecipientInfo for the given algorithms. Recipients
   * are added by {@link #addRecipient(X509Certificate, int) addRecipient}.
   *
   * @param keyEncryptionAlgorithm the key agreement algorithm (e.g. ESDH)
   * @param keyWrapAlgorithm the algorithm used to wrap the content-encryption key
   * @param kekLength the length of the key encryption key in bits
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm,
                               AlgorithmID keyWrapAlgorithm,
                               int kekLength) {
    // Sets version 3 and an empty recipient list.
    this();
    // setParameter below acts on the clone, not on the AlgorithmID passed in.
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.keyWrapAlgorithm = (AlgorithmID) keyWrapAlgorithm.clone();
    this.kekLength = kekLength;
    // The key wrap algorithm is carried as the parameter of the key agreement algorithm, and
    // decode reads it back from there.
    this.keyEncryptionAlgorithm_.setParameter(this.keyWrapAlgorithm.toASN1Object());
  }


  /**
   * Creates a KeyAgreeRecipientInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object holding the KeyAgreeRecipientInfo
   * @exception CodingException Error decoding the KeyAgreeRecipientInfo.
   */
  public KeyAgreeRecipientInfo(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }


  /**
   * Creates an empty KeyAgreeRecipientInfo.
   */
  public KeyAgreeRecipientInfo() {
    // The KeyAgreeRecipientInfo version is always 3.
    version_ = 3;
    recipientEncryptedKeys = new Vector();
  }

}
