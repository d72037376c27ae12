package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class represents the CounterSignature attribute for CMS objects and
 * enhancements. It wraps around a SignerInfo object, and is encoded as such.
 *
 *
 */
public class CounterSignature extends AttributeValue {

  /**
   * The OID used for countersignature attribute
   */
  public static final ObjectID oid = ObjectID.countersignature;

  /**
   * The debug state of this class
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * The SignerInfo object which represents the meat of this countersignature.
   */
  private SignerInfo signerInfo;


  /**
   * SecurityProvider used for performing signature operations.
   */
  SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();

  /**
   * This field is needed to decide whether signed attributes will be modified.
   */
  private boolean signatureSet;

  /**
   * Private signature key
   */
  private PrivateKey signingKey;

  /**
   * @return always COUNTER_SIGNATURE type
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Verifies this signature with the passed public key. This verifies the content
   * digest.
   *
   * @param verifierKey the public key of the verifying party
   * @param contentDigest the message digest over this content
   * @return true, if this signature has been verified with the passed public key
   * @exception  SignatureException if signer info could not be verified.
   */
  public boolean verify(PublicKey verifierKey, byte[] contentDigest)
      throws SignatureException {
    try {

      AlgorithmID digestAlgID = signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgID = signerInfo.getSignatureAlgorithm();
      // The input is hashed with this counter signer's own digest algorithm; the input is the
      // other signer's signature value, not the signed content.
      byte[] hashValue = computeMessageDigest(contentDigest);
      Attribute[] signedAttributes = signerInfo.getSignedAttributes();

      // When signed attributes exist, the recomputed hash must equal their messageDigest value
      // before the signature over the attributes is checked; a mismatch throws instead of
      // returning false.
      if ( (signedAttributes != null) && (signedAttributes.length > 0)) {
        if( !CryptoUtils.equalsBlock( hashValue, signerInfo.getSignedDigest() ) ){
          throw new SignatureException("Signature verification error: message hash!");
        }
        // The attribute SET must be DER encoded exactly as it was when signed. signatureSet is
        // false for a decoded instance and becomes true only after setSignatureValue, while
        // counterSign always encodes with true.
        return securityProvider.verifySignatureFromSignedAttributes(
            signatureAlgID,
            digestAlgID,
            verifierKey,
            DerCoder.encode(ASN.createSetOf(signedAttributes, signatureSet)),
            signerInfo.getSignatureValue());

      }
      else {
        // Without signed attributes the signature covers the hash of the input directly.
        return securityProvider.verifySignatureFromHash(signatureAlgID, digestAlgID,
          verifierKey, hashValue,
          signerInfo.getSignatureValue());
      }
    }
    catch (Exception ex) {
      // Every failure, including a missing SignerInfo, is reported as SignatureException carrying
      // only the text of the cause.
      throw new SignatureException(ex.toString());
    }
  }

  /**
   * Verifies this signature with the passed public key. This verifies the
   * signature of the given signature (not its content digest).
   *
   * @param verifierKey the public key of the verifying party
   * @param contentCounterSign the counter signature whose signature value is verified
   * @return true, if this signature has been verified with the passed public key
   * @exception  SignatureException if signer info could not be verified.
   */
  public boolean verify(PublicKey verifierKey, CounterSignature contentCounterSign)
      throws SignatureException {
    // Countersigning covers the other signature's value bytes, so those bytes are what gets hashed
    // and checked.
    return verify(verifierKey, contentCounterSign.getSignatureValue());
  }

  /**
   * Verifies this signature with the passed public key. This verifies the
   * signature of the given SignerInfo (not its content digest).
   *
   * @param verifierKey the public key of the verifying party
   * @param contentSignerInfo the signer info whose signature value is verified
   * @return true, if this signature has been verified with the passed public key
   * @exception  SignatureException if signer info could not be verified.
   */
  public boolean verify(PublicKey verifierKey, SignerInfo contentSignerInfo)
      throws SignatureException {
    return verify(verifierKey, contentSignerInfo.getSignatureValue());
  }

  /**
   * Extended version of the toString method, which either prints the signature
   * algorithm only or also calls toString for signed and unsigned attributes.
   *
   * @param extended indicates whether to give the extended information
   * @return a human readable form of this object.
   */
  public String toString(boolean extended) {
    // signerInfo is null after the default constructor until decode() runs, so this call throws
    // NullPointerException before that.
    return signerInfo.toString(extended);
  }

  /**
   * Simple toString() which will not call toString() on signed and unsigned
   * attributes.
   *
   * @return a human readable form of this object.
   */
  public String toString() {
    return signerInfo.toString(false);
  }

  /**
   * Encodes this object and returns the PKCS ASN.1 representation of this object.
   *
   * @return the PKCS ASN.1 representation of this object
   */
  public ASN1Object toASN1Object() throws CodingException {
    return signerInfo.toASN1Object();
  }

  /**
   * Set the unsigned attribute values of this CounterSignature. This method should
   * only be invoked after the counter signature value has been set!
   *
   * @param attributes the unsigned attributes to set
   */
  public void setUnsignedAttributes(Attribute[] attributes) {
    signerInfo.setUnsignedAttributes(attributes);
  }

  /**
   * Set the signed attribute values of this CounterSignature. Any signed attributes
   * set will override the default attributes generated during counter signing.
   * This method should only be invoked prior to the counter signing operation.
   *
   * @param attributes the signed attributes to set
   */
  public void setSignedAttributes(Attribute[] attributes) {
    signerInfo.setSignedAttributes(attributes);
  }

  /**
   * Sets the signature value of this CounterSignature attribute. After invoking this
   * method, signed attributes cannot be modified/set anymore, since they become
   * effective upon counter signing immediately thereafter.
   *
   * @param sigValue the signature value.
   */
  public void setSignatureValue(byte[] sigValue) {
    signerInfo.setSignatureValue(sigValue);
    // Once this flag is set, the signed attributes count as final, because the signature value has
    // been fixed over them.
    signatureSet = true;
  }

  /**
   * Includes the given message digest as signed messageDigest attribute.
   *
   * @param messageDigest the digest of the signed-attributes-present
   * content to be hashed standalone.
   *
   * @exception CMSException if the messageDigest attribute could not be created.
   */
  private void addMessageDigestAttribute(byte[] messageDigest)
      throws CMSException {

    /* eventually add the message digest attribute */

    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    /* only relevant if signed attributes present */
    if ( (signedAttributes != null) && (signedAttributes.length > 0)) {
      // Only the presence of a messageDigest attribute is tested; an existing one is kept even
      // when its value differs from the new hash.
      int signedAttrsSize = signedAttributes.length;
      boolean isMessageDigestPresent = false;

      for (int i = 0; i < signedAttrsSize; i++) {
        if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
          isMessageDigestPresent = true;
          break;
        }
      }
      if (!isMessageDigestPresent) {
        Attribute[] newSignedAttributes;
        try {
          // Resizing keeps the existing attributes in their order, and the new messageDigest
          // attribute is appended as the last element.
          newSignedAttributes = (Attribute[])Util.
              resizeArray(signedAttributes, signedAttrsSize + 1);
          newSignedAttributes[signedAttrsSize] = new
              Attribute(new CMSMessageDigest(
              messageDigest));
        }
        catch (Exception ex) {
          throw new CMSException("Unable to calculate MessageDigest attribute: " +
                                 ex.getMessage());
        }
        // The signed attributes are replaced only when an attribute was actually added.
        signerInfo.setSignedAttributes(newSignedAttributes);
      }

    }

  }

  /**
   * Checks whether the given X509Certificate refers to this signer information
   * object.
   *
   * @param cert the certificate to check
   * @return true if the given certificate is the signer certificate
   *
   * @exception CMSException if an error occurs during the check.
   */
  public boolean isSignerCertificate(X509Certificate cert) throws CMSException {
    return signerInfo.isSignerCertificate(cert);
  }

  /**
   * Gets the version of this CounterSignature.
   *
   * @return the version.
   */
  public int getVersion() {
    return signerInfo.getVersion();
  }

  /**
   * Obtain unsigned attributes that match a specified ObjectID
   *
   * @param oid the object id to check for target.
   * @return the unsigned attributes that match the target, null if none.
   */
  public Attribute[] getUnsignedAttributes(ObjectID oid) {
    return signerInfo.getUnsignedAttributes(oid);
  }

  /**
   * @return the unsigned attributes.
   */
  public Attribute[] getUnsignedAttributes() {
    return signerInfo.getUnsignedAttributes();
  }

  /**
   * Obtain an unsigned attribute of the given type.
   *
   * @param oid the Object ID of the specified attribute type.
   * @return the attribute if an attribute of the given type exists, null
   * otherwise.
   */
  public Attribute getUnsignedAttribute(ObjectID oid) {
    return signerInfo.getUnsignedAttribute(oid);
  }

  /**
   * Get the signing certificate attribute value.
   *
   * @return the signing certificate attribute value
   *
   * @exception CMSException if the attribute could not be instantiated properly.
   */
  public SigningCertificate getSigningCertificateAttribute() throws CMSException {
    return signerInfo.getSigningCertificateAttribute();
  }

  /**
   * @return the identifier of the signer.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerInfo.getSignerIdentifier();
  }

  /**
   * Obtains the message digest value over the signed attributes.
   *
   * @return the signed digest value
   */
  public byte[] getSignedDigest() throws CMSException {
    return signerInfo.getSignedDigest();
  }

  /**
   * Obtains the signed attributes that match any of the passed ObjectIDs
   *
   * @param oid the object id of the attributes to get
   * @return the signed attributes that match the target, null if none.
   */
  public Attribute[] getSignedAttributes(ObjectID oid) {
    return signerInfo.getSignedAttributes(oid);
  }

  /**
   * @return the array of signed attributes.
   */
  public Attribute[] getSignedAttributes() {
    return signerInfo.getSignedAttributes();
  }

  /**
   * Obtain a signed attribute value of the given type.
   *
   * @param oid the object id of the attribute to get.
   * @return the AttributeValue object.
   * @exception CMSException if an error occurs while creating the attribute value
   */
  public AttributeValue getSignedAttributeValue(ObjectID oid) throws CMSException {
    return signerInfo.getSignedAttributeValue(oid);
  }

  /**
   * Obtain a signed attribute of the given type.
   *
   * @param oid the object id of the attribute to get.
   * @return the Attribute object.
   */
  public Attribute getSignedAttribute(ObjectID oid) {
    return signerInfo.getSignedAttribute(oid);
  }

  /**
   * @return the byte [] of this signature.
   */
  public byte[] getSignatureValue() {
    return signerInfo.getSignatureValue();
  }

  /**
   * @return the AlgorithmID object for the signature algorithm.
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signerInfo.getSignatureAlgorithm();
  }

  /**
   * @return the digest algorithm used by signer.
   */
  public AlgorithmID getDigestAlgorithm() {
    return signerInfo.getDigestAlgorithm();
  }
  /**
   * Decodes this SignerInfo from the passed ASN.1 Object.
   *
   * @param abstractObject the ASN.1 encoded SignerInfo
   * @exception CodingException if the passed data could not be decoded properly.
   */
  public void decode(ASN1Object abstractObject) throws CodingException {
    signerInfo = new SignerInfo(abstractObject);
  }

  /**
   * Creates a CounterSignature over the passed content digest. Since the signer
   * of the passed SignerInfo object has already signed this content, a counter
   * digest MUST be included in the signed attributes. This works in the same
   * was as a normal signature, except that the counter digest has to be included
   * as well during signature computation. This method can be called multiple
   * times, but is capable of returning the first generated SignatureValue only.
   * So use setSignatureValue() to counterSign multiply.
   * <p>
   *
   * @param contentDigest the hash of the content to be hashed standalone.
   *
   * @exception SignatureException if signature could not be computed.
   */
  public void counterSign(byte[] contentDigest) throws SignatureException {
    try {
      // Once a signature value exists, whether computed, set or decoded, later calls change
      // nothing. Set a new value with setSignatureValue instead.
      if (signerInfo.getSignatureValue() != null) {
        return;
      }
      AlgorithmID digestAlgID = signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgID = signerInfo.getSignatureAlgorithm();

      // The hash must be stored as the messageDigest attribute before the attributes are encoded,
      // so that the signature covers it.
      byte[] hashValue = computeMessageDigest(contentDigest);
      addMessageDigestAttribute(hashValue);
      Attribute[] signedAttributes = signerInfo.getSignedAttributes();
      // With no signed attributes, addMessageDigestAttribute adds nothing and the bare hash is
      // signed. This branch sets the value on signerInfo directly, so signatureSet stays false.
      if ( (signedAttributes == null) || (signedAttributes.length == 0)) {
        signerInfo.setSignatureValue(
            securityProvider.calculateSignatureFromHash(
            signatureAlgID,
            digestAlgID,
            signingKey,
            hashValue)
            );

      }
      else {
        // The same DER SET encoding must be rebuilt by verify, or the signature check fails.
        byte[] signedAttrsEncoded = DerCoder.encode(ASN.createSetOf(signedAttributes, true));
        setSignatureValue(
            securityProvider.calculateSignatureFromSignedAttributes(
            signatureAlgID,
            digestAlgID,
            signingKey,
            signedAttrsEncoded)
            );
      }
    }
    catch (Exception ex) {
      // Any failure, including a missing signing key, ends up here with only the text of the
      // cause.
      throw new SignatureException(
          "Unable to calculate signature: " +
          ex.toString());
    }

  }

  /**
   * Creates a CounterSignature over the given signature. Since the signer
   * of the passed signed object has already signed, a counter
   * digest MUST be included in the signed attributes. This works in the same
   * was as a normal signature, except that the counter digest has to be included
   * as well during signature computation. This method can be called multiple
   * times, but is capable of returning the first generated SignatureValue only.
   * So use setSignatureValue() to counterSign multiply.
   * <p>
   *
   * @param countersign the countersignature.
   *
   * @exception SignatureException if signature could not be computed.
   */
  public void counterSign(CounterSignature countersign)
      throws SignatureException {
    // The value being countersigned is the other countersignature's signature bytes.
    counterSign(countersign.getSignatureValue());
  }

  /**
   * Creates a CounterSignature over the given signed object. Since the signer
   * of the passed signed object has already signed, a counter
   * digest MUST be included in the signed attributes. This works in the same
   * was as a normal signature, except that the counter digest has to be included
   * as well during signature computation. This method can be called multiple
   * times, but is capable of returning the first generated SignatureValue only.
   * So use setSignatureValue() to counterSign multiply.
   * <p>
   *
   * @param signer the signer information to counter sign.
   *
   * @exception SignatureException if signature could not be computed.
   */
  public void counterSign(SignerInfo signer)
      throws SignatureException {
    counterSign(signer.getSignatureValue());
  }

  /**
   * Compute messageDigest value over a certain input.
   *
   * @param input the input data
   * @return the message digest over the input
   */
  private byte[] computeMessageDigest(byte[] input)
      throws NoSuchAlgorithmException {
    // The digest algorithm of this counter signer's SignerInfo is used, not the one of the signer
    // being countersigned.
    return securityProvider.getMessageDigest(signerInfo.getDigestAlgorithm()).digest(input);
  }

  /**
   * Add the array of Attributes to the SignerInfo.
   *
   * @param attrs the unsigned attributes to be added
   */
  public void addUnsignedAttributes(Attribute[] attrs) {
    signerInfo.addUnsignedAttributes(attrs);
  }

  /**
   * Adds the given Attributes to the SignerInfo as signed attributes.
   *
   * @param attrs the array of signed attributes
   */
  public void addSignedAttributes(Attribute[] attrs) {
    signerInfo.addSignedAttributes(attrs);
  }

  /**
   * Constructs a new CounterSignature object using the given information. This
   * CounterSignature object is be used to create a SignerInfo object with
   * signer identifier and DigestIdentifier.
   *
   * @param signer the identifier for the signing key/certificate.
   * @param digestID the object identifier for the digest algorithm to be used.
   * @param signingKey the signing key to be used.
   */
  public CounterSignature(CertificateIdentifier signer,
                          AlgorithmID digestID,
                          PrivateKey signingKey) {
    this();
    this.signerInfo = new SignerInfo(signer, digestID, null);

    // The key is used only by counterSign. Instances built by decoding have no key and can only be
    // verified.
    this.signingKey = signingKey;
  }

  /**
   * Constructs a new CounterSignature object using the given information. This
   * CounterSignature object is be used to create a SignerInfo object with
   * signer identifier, DigestIdentifier and signature algorithm.
   *
   * @param signer the identifier for the signing key/certificate.
   * @param digestID the object identifier for the digest algorithm to be used.
   * @param signatureAlgID object identifier for the signature algorithm
   * @param signingKey the signing key to be used.
   */
  public CounterSignature(CertificateIdentifier signer,
                          AlgorithmID digestID,
                          AlgorithmID signatureAlgID,
                          PrivateKey signingKey) {
    this();
    this.signerInfo = new SignerInfo(signer, digestID, signatureAlgID, null);

    this.signingKey = signingKey;
  }

  /**
   * Constructor, which builds this CounterSignature from the given Encoded object.
   *
   * @param encoded the PKCS#7 ASN.1 Encoded counterSignature.
   * @exception CodingException if the given ASN1Object could not be decoded
   */
  public CounterSignature(ASN1Object encoded) throws CodingException {
    this();
    decode(encoded);
  }

  /**
   * Default constructor
   */
  public CounterSignature() {
    // A fresh instance counts as unsigned until setSignatureValue is called.
    signatureSet = false;
  }

}
