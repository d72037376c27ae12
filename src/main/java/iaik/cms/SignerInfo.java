package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Vector;

/**
 * This class represents the SignerInfo of a SignedData object. It holds the
 * identifier of the signer, the algorithms used, the optional signed and
 * unsigned attributes and the signature value.
 *
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version CMSVersion,
 *   sid SignerIdentifier,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *   signatureAlgorithm SignatureAlgorithmIdentifier,
 *   signature SignatureValue,
 *   unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 *
 * SignerIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 * SignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 *
 * UnsignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 *
 * SignatureValue ::= OCTET STRING
 * </pre>
 *
 * The version is 1 if the signer is identified by IssuerAndSerialNumber and
 * 3 if it is identified by SubjectKeyID.
 * <p>
 * If signed attributes are set, the messageDigest attribute is added when the
 * signature is calculated and the signature is calculated over the DER
 * encoding of the signed attributes; otherwise the signature is calculated
 * over the content digest. The content digest is obtained from the SignedData
 * object the SignerInfo has been added to.
 *
 */
public class SignerInfo implements ASN1Type {

  /**
   * The version of this SignerInfo (1 or 3).
   */
  private int version_;

  /**
   * Identifies the signer (IssuerAndSerialNumber or SubjectKeyID).
   */
  private CertificateIdentifier signerIdentifier_;

  /**
   * The digest algorithm.
   */
  private AlgorithmID digestAlgorithm_;

  /**
   * The signature algorithm.
   */
  private AlgorithmID signatureAlgorithm_;

  /**
   * The signed attributes; null if not present.
   */
  private Attribute[] signedAttributes_;

  /**
   * Whether the signed attributes are encoded sorted (DER SET OF); false for
   * decoded attributes, which are encoded in the order they were received.
   */
  private boolean sortSignedAttributes_ = true;

  /**
   * The unsigned attributes; null if not present.
   */
  private Attribute[] unsignedAttributes_;

  /**
   * The signature value; null if not yet calculated.
   */
  private byte[] signatureValue_;

  /**
   * The private key of the signer; null for parsed SignerInfos.
   */
  private PrivateKey signerKey_;

  /**
   * Provides the digest of the signed content; set by the SignedData object
   * this SignerInfo belongs to.
   */
  MessageDigestProvider digestProvider;

  /**
   * toString method of Object
   *
   * @return String; the string representation of this SignerInfo
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of this SignerInfo.
   *
   * @param detailed if true, the signed and unsigned attributes are listed
   * in full, otherwise only their number is given
   * @return String; the string representation of this SignerInfo
   */
  public String toString(boolean detailed) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("version: " + version_ + "\n");
    buffer.append("signerIdentifier: " + signerIdentifier_ + "\n");
    buffer.append("digestAlgorithm: " + digestAlgorithm_ + "\n");
    appendAttributes(buffer, "signedAttributes", signedAttributes_, detailed);
    buffer.append("signatureAlgorithm: " + signatureAlgorithm_ + "\n");
    buffer.append("signature: "
                  + (signatureValue_ == null
                     ? "not set"
                     : Util.toString(signatureValue_, 0, 5) + "...")
                  + "\n");
    appendAttributes(buffer, "unsignedAttributes", unsignedAttributes_, detailed);

    return buffer.toString();
  }

  /**
   * Appends the given attributes to the given buffer.
   */
  private static void appendAttributes(StringBuffer buffer, String name,
                                       Attribute[] attributes,
                                       boolean detailed) {
    // Null and empty attribute arrays are both left out of the output.
    if ((attributes == null) || (attributes.length == 0)) {
      return;
    }
    if (detailed) {
      buffer.append(name + ": {\n");
      for (int i = 0; i < attributes.length; i++) {
        buffer.append(attributes[i] + "\n");
      }
      buffer.append("}\n");
    } else {
      buffer.append(name + ": " + attributes.length + "\n");
    }
  }

  /**
   * Encodes this SignerInfo as described above.
   *
   * @return ASN1Object; the SignerInfo encoded as an ASN1Object
   * @exception CodingException if the signature value is missing or the
   * SignerInfo cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (signerIdentifier_ == null) {
      throw new CodingException("Cannot encode SignerInfo. Missing signer identifier!");
    }
    if (signatureValue_ == null) {
      throw new CodingException("Cannot encode SignerInfo. Signature value not calculated!");
    }

    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(version_));
    // Key id type 1 (SubjectKeyID) is encoded as an implicit [0]. Everything else is encoded
    // untagged.
    if (signerIdentifier_.getKeyIdType() == 1) {
      // subjectKeyIdentifier [0] IMPLICIT
      sequence.addComponent(new CON_SPEC(0, signerIdentifier_.toASN1Object(), true));
    } else {
      sequence.addComponent(signerIdentifier_.toASN1Object());
    }
    sequence.addComponent(digestAlgorithm_.toASN1Object());
    // An empty attribute array is treated as absent, since SignedAttributes and UnsignedAttributes
    // require at least one element.
    if ((signedAttributes_ != null) && (signedAttributes_.length > 0)) {
      sequence.addComponent(new CON_SPEC(0, ASN.createSetOf(signedAttributes_,
        sortSignedAttributes_), true));
    }
    sequence.addComponent(signatureAlgorithm_.toASN1Object());
    sequence.addComponent(new OCTET_STRING(signatureValue_));
    if ((unsignedAttributes_ != null) && (unsignedAttributes_.length > 0)) {
      // Unsigned attributes are always encoded sorted, because they are not covered by the
      // signature.
      sequence.addComponent(new CON_SPEC(1, ASN.createSetOf(unsignedAttributes_,
        true), true));
    }
    return sequence;
  }

  /**
   * Decodes a SignerInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object holding the encoded SignerInfo
   * @exception CodingException if the ASN1Object does not hold a correctly
   * encoded SignerInfo
   */
  public void decode(ASN1Object asn1) throws CodingException {
    int count = asn1.countComponents();
    // Five components is the minimum: version, sid, digestAlgorithm, signatureAlgorithm and
    // signature. For example, a signer info with both attribute sets has 7.
    if (count < 5) {
      throw new CodingException("Invalid SignerInfo. Too few components: " + count);
    }
    int index = 0;

    version_ = ((BigInteger)asn1.getComponentAt(index++).getValue()).intValue();

    ASN1Object sid = asn1.getComponentAt(index++);
    if (sid.isA(ASN.CON_SPEC)) {
      CON_SPEC conSpec = (CON_SPEC)sid;
      if (conSpec.getAsnType().getTag() != 0) {
        throw new CodingException("Invalid tag (" + conSpec.getAsnType().getTag()
                                  + ") in SignerIdentifier!");
      }
      conSpec.forceImplicitlyTagged(ASN.OCTET_STRING);
      signerIdentifier_ = new SubjectKeyID((ASN1Object)conSpec.getValue());
    } else {
      signerIdentifier_ = new IssuerAndSerialNumber(sid);
    }

    digestAlgorithm_ = new AlgorithmID(asn1.getComponentAt(index++));

    signedAttributes_ = null;
    sortSignedAttributes_ = true;
    // A context-specific tag right after the digest algorithm is taken as signedAttrs.
    // parseAttributes rejects it if the tag is not 0.
    ASN1Object next = asn1.getComponentAt(index++);
    if (next.isA(ASN.CON_SPEC)) {
      signedAttributes_ = parseAttributes((CON_SPEC)next, 0);
      // Decoded signed attributes keep their received order, so re-encoding reproduces exactly the
      // bytes that were signed. Sorting them would change the encoding and break verification of a
      // parsed signature.
      sortSignedAttributes_ = false;
      next = asn1.getComponentAt(index++);
    }

    signatureAlgorithm_ = new AlgorithmID(next);
    signatureValue_ = (byte[])asn1.getComponentAt(index++).getValue();

    unsignedAttributes_ = null;
    // At most one trailing component is allowed, and it must be the [1] unsigned attributes.
    if (index < count) {
      next = asn1.getComponentAt(index++);
      if (!next.isA(ASN.CON_SPEC)) {
        throw new CodingException("Invalid SignerInfo. Expected unsigned attributes!");
      }
      unsignedAttributes_ = parseAttributes((CON_SPEC)next, 1);
    }
    // For example, 8 components with both attribute sets present leaves index at 7 < 8 and is
    // rejected.
    if (index < count) {
      throw new CodingException("Invalid SignerInfo. Too many components: " + count);
    }
    // A decoded SignerInfo holds no private key, so calculateSignature fails unless recalculation
    // is skipped for its parsed value.
    signerKey_ = null;
  }

  /**
   * Parses an implicitly tagged SET OF Attribute.
   */
  private static Attribute[] parseAttributes(CON_SPEC conSpec, int tag)
    throws CodingException {
    if (conSpec.getAsnType().getTag() != tag) {
      throw new CodingException("Invalid tag (" + conSpec.getAsnType().getTag()
                                + ") in SignerInfo!");
    }
    // The implicit tag replaces the SET tag, so the SET type is forced back before the attributes
    // are parsed.
    conSpec.forceImplicitlyTagged(ASN.SET);
    return (Attribute[])ASN.parseSequenceOf((ASN1Object)conSpec.getValue(),
                                            Attribute.class);
  }

  /**
   * Returns the DER encoding of the signed attributes as SET OF, i.e. the
   * data the signature is calculated over.
   */
  private byte[] encodeSignedAttributes() throws CodingException {
    return DerCoder.encode(ASN.createSetOf(signedAttributes_,
                                           sortSignedAttributes_));
  }

  /**
   * Returns the digest of the signed content from the SignedData object this
   * SignerInfo belongs to.
   */
  private byte[] getContentDigest() throws NoSuchAlgorithmException {
    // The digest provider is set only once the SignerInfo belongs to a SignedData object. Before
    // that, signing and verifying fail here.
    if (digestProvider == null) {
      throw new NoSuchAlgorithmException(
        "No content digest available. SignerInfo not added to a SignedData object!");
    }
    return digestProvider.getMessageDigest(digestAlgorithm_);
  }

  /**
   * Calculates the signature value. Called by the SignedData object this
   * SignerInfo belongs to when the content digest is known.
   *
   * @param recalculate if false an already present signature value (e.g. of
   * a parsed SignerInfo) is kept; if true it is calculated again
   * @exception CMSException if the signature cannot be calculated
   */
  void calculateSignature(boolean recalculate) throws CMSException {
    // A parsed or previously calculated signature is kept unless recalculation is requested. This
    // check comes before the key check, so a SignerInfo without a key can still pass here.
    if (!recalculate && (signatureValue_ != null)) {
      return;
    }
    if (signerKey_ == null) {
      throw new CMSException("Cannot calculate signature. No private key set!");
    }
    SecurityProvider provider = SecurityProvider.getSecurityProvider();
    try {
      byte[] contentDigest = getContentDigest();
      if ((signedAttributes_ != null) && (signedAttributes_.length > 0)) {
        // The messageDigest attribute must be in place before the attributes are encoded, because
        // the signature covers it. Adding it also switches to sorted encoding.
        addMessageDigestAttribute(contentDigest);
        signatureValue_ = provider.calculateSignatureFromSignedAttributes(
          signatureAlgorithm_, digestAlgorithm_, signerKey_,
          encodeSignedAttributes());
      } else {
        signatureValue_ = provider.calculateSignatureFromHash(
          signatureAlgorithm_, digestAlgorithm_, signerKey_, contentDigest);
      }
    } catch (CMSException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSException("Unable to calculate signature: " + ex.toString());
    }
  }

  /**
   * Adds the messageDigest attribute to the signed attributes if it is not
   * present yet.
   */
  private void addMessageDigestAttribute(byte[] contentDigest) {
    // An existing messageDigest attribute is kept unchanged, so its value must already match the
    // content digest.
    if (getSignedAttribute(ObjectID.messageDigest) == null) {
      addSignedAttributes(new Attribute[] {
        new Attribute(new CMSMessageDigest(contentDigest)) });
    }
  }

  /**
   * Verifies the signature of this SignerInfo with the given public key. If
   * signed attributes are present, the messageDigest attribute is checked
   * against the digest of the content.
   *
   * @param publicKey the public key of the signer
   * @return true if the signature is valid, false otherwise
   * @exception SignatureException if the message digest does not match or
   * the signature cannot be verified
   */
  public boolean verifySignature(PublicKey publicKey) throws SignatureException {
    if (signatureValue_ == null) {
      throw new SignatureException("No signature value present!");
    }
    SecurityProvider provider = SecurityProvider.getSecurityProvider();
    try {
      byte[] contentDigest = getContentDigest();
      // With signed attributes, the signature covers the attributes and not the content. The
      // content is bound only through the messageDigest comparison below, so that comparison must
      // not be skipped.
      if ((signedAttributes_ != null) && (signedAttributes_.length > 0)) {
        byte[] signedDigest = getSignedDigest();
        // A missing or mismatching digest is reported as an exception, not as false. false comes
        // only from the signature check itself.
        if (signedDigest == null) {
          throw new SignatureException(
            "Signature verification error: messageDigest attribute missing!");
        }
        if (!CryptoUtils.equalsBlock(contentDigest, signedDigest)) {
          throw new SignatureException(
            "Signature verification error: message digest does not match content!");
        }
        // The attributes are encoded in the same order as when signing (received order for parsed
        // ones). Otherwise the verified bytes would differ.
        return provider.verifySignatureFromSignedAttributes(
          signatureAlgorithm_, digestAlgorithm_, publicKey,
          encodeSignedAttributes(), signatureValue_);
      }
      return provider.verifySignatureFromHash(
        signatureAlgorithm_, digestAlgorithm_, publicKey,
        contentDigest, signatureValue_);
    } catch (SignatureException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignatureException("Error verifying the signature: " + ex.toString());
    }
  }

  /**
   * Checks whether the given certificate is the certificate of the signer.
   * The signer identifier has to identify the certificate and, if a
   * SigningCertificate attribute is present, it has to identify the
   * certificate, too.
   *
   * @param cert the certificate to check
   * @return true if the given certificate is the signer certificate
   * @exception CMSException if the SigningCertificate attribute cannot be
   * read or checked
   */
  public boolean isSignerCertificate(X509Certificate cert) throws CMSException {
    // The certificate must match the signer identifier first. If a SigningCertificate attribute is
    // present, it must identify the certificate as well.
    if (!signerIdentifier_.identifiesCert(cert)) {
      return false;
    }
    SigningCertificate signingCertificate = getSigningCertificateAttribute();
    if (signingCertificate != null) {
      try {
        return signingCertificate.isSignerCertificate(cert);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException("Cannot check SigningCertificate attribute: "
                               + ex.getMessage());
      }
    }
    return true;
  }

  /**
   * Returns the SigningCertificate attribute from the signed attributes.
   *
   * @return the SigningCertificate attribute, or null if not present
   * @exception CMSException if the attribute cannot be decoded
   */
  public SigningCertificate getSigningCertificateAttribute() throws CMSException {
    return (SigningCertificate)getSignedAttributeValue(SigningCertificate.oid);
  }

  /**
   * Returns the value of the messageDigest signed attribute, i.e. the
   * digest of the content that has been signed.
   *
   * @return the signed message digest, or null if no messageDigest attribute
   * is present
   * @exception CMSException if the messageDigest attribute cannot be decoded
   */
  public byte[] getSignedDigest() throws CMSException {
    Attribute messageDigest = getSignedAttribute(ObjectID.messageDigest);
    if (messageDigest == null) {
      return null;
    }
    try {
      // Only the first value of the messageDigest attribute is used. A decoding failure is
      // reported as a CMSException.
      return (byte[])messageDigest.getValue()[0].getValue();
    } catch (Exception ex) {
      throw new CMSException("Invalid messageDigest attribute: " + ex.toString());
    }
  }

  /**
   * Returns the digest over the DER encoded signed attributes as they are
   * signed, calculated with the digest algorithm of this SignerInfo (e.g. the
   * value of an ESS msgSigDigest attribute).
   *
   * @return the digest of the signed attributes
   * @exception CMSException if no signed attributes are present or the
   * digest cannot be calculated
   */
  public byte[] getDigest() throws CMSException {
    if ((signedAttributes_ == null) || (signedAttributes_.length == 0)) {
      throw new CMSException("No signed attributes present!");
    }
    try {
      MessageDigest digestEngine
        = SecurityProvider.getSecurityProvider().getMessageDigest(digestAlgorithm_);
      // Digests the same encoding that is signed, so the result depends on the current attribute
      // order flag.
      return digestEngine.digest(encodeSignedAttributes());
    } catch (Exception ex) {
      throw new CMSException("Cannot calculate digest of signed attributes: "
                             + ex.toString());
    }
  }

  /**
   * Returns the signer identifier.
   *
   * @return the signer identifier
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier_;
  }

  /**
   * Returns the digest algorithm.
   *
   * @return the digest algorithm
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm_;
  }

  /**
   * Returns the signature algorithm.
   *
   * @return the signature algorithm
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm_;
  }

  /**
   * Returns the version of this SignerInfo.
   *
   * @return 1 for IssuerAndSerialNumber, 3 for SubjectKeyID
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns the signature value.
   *
   * @return the signature value, or null if not yet calculated
   */
  public byte[] getSignatureValue() {
    return signatureValue_;
  }

  /**
   * Sets the signature value.
   *
   * @param signatureValue the signature value
   */
  public void setSignatureValue(byte[] signatureValue) {
    signatureValue_ = signatureValue;
  }

  /**
   * Returns the signed attributes.
   *
   * @return the signed attributes, or null if not present
   */
  public Attribute[] getSignedAttributes() {
    return signedAttributes_;
  }

  /**
   * Returns all signed attributes of the given type.
   *
   * @param oid the type of the attributes
   * @return the matching attributes, or null if none matches
   */
  public Attribute[] getSignedAttributes(ObjectID oid) {
    return getAttributes(signedAttributes_, oid);
  }

  /**
   * Returns the first signed attribute of the given type.
   *
   * @param oid the type of the attribute
   * @return the attribute, or null if not present
   */
  public Attribute getSignedAttribute(ObjectID oid) {
    return getAttribute(signedAttributes_, oid);
  }

  /**
   * Returns the value of the first signed attribute of the given type.
   *
   * @param oid the type of the attribute
   * @return the attribute value, or null if not present
   * @exception CMSException if the attribute value cannot be decoded
   */
  public AttributeValue getSignedAttributeValue(ObjectID oid) throws CMSException {
    return getAttributeValue(getSignedAttribute(oid));
  }

  /**
   * Sets the signed attributes, replacing any present ones.
   *
   * @param attributes the signed attributes; null removes them
   */
  public void setSignedAttributes(Attribute[] attributes) {
    signedAttributes_ = attributes;
    // Replaced attributes are always encoded sorted, as DER requires for SET OF.
    sortSignedAttributes_ = true;
  }

  /**
   * Adds the given attributes to the signed attributes.
   *
   * @param attributes the attributes to add
   */
  public void addSignedAttributes(Attribute[] attributes) {
    signedAttributes_ = concat(signedAttributes_, attributes);
    // Adding attributes switches back to sorted DER order, since the set changed and the signature
    // has to be recalculated anyway.
    sortSignedAttributes_ = true;
  }

  /**
   * Returns the unsigned attributes.
   *
   * @return the unsigned attributes, or null if not present
   */
  public Attribute[] getUnsignedAttributes() {
    return unsignedAttributes_;
  }

  /**
   * Returns all unsigned attributes of the given type.
   *
   * @param oid the type of the attributes
   * @return the matching attributes, or null if none matches
   */
  public Attribute[] getUnsignedAttributes(ObjectID oid) {
    return getAttributes(unsignedAttributes_, oid);
  }

  /**
   * Returns the first unsigned attribute of the given type.
   *
   * @param oid the type of the attribute
   * @return the attribute, or null if not present
   */
  public Attribute getUnsignedAttribute(ObjectID oid) {
    return getAttribute(unsignedAttributes_, oid);
  }

  /**
   * Sets the unsigned attributes, replacing any present ones.
   *
   * @param attributes the unsigned attributes; null removes them
   */
  public void setUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes_ = attributes;
  }

  /**
   * Adds the given attributes to the unsigned attributes.
   *
   * @param attributes the attributes to add
   */
  public void addUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes_ = concat(unsignedAttributes_, attributes);
  }

  /**
   * Returns the first attribute of the given type.
   */
  private static Attribute getAttribute(Attribute[] attributes, ObjectID oid) {
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        if (attributes[i].getType().equals(oid)) {
          return attributes[i];
        }
      }
    }
    return null;
  }

  /**
   * Returns all attributes of the given type, or null if none matches.
   */
  private static Attribute[] getAttributes(Attribute[] attributes, ObjectID oid) {
    // Returns null rather than an empty array when nothing matches.
    Vector result = new Vector();
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        if (attributes[i].getType().equals(oid)) {
          result.addElement(attributes[i]);
        }
      }
    }
    if (result.isEmpty()) {
      return null;
    }
    Attribute[] array = new Attribute[result.size()];
    result.copyInto(array);
    return array;
  }

  /**
   * Returns the concatenation of the given attribute arrays.
   */
  private static Attribute[] concat(Attribute[] attributes, Attribute[] more) {
    // When either side is null or empty, the other array itself is returned without copying, so a
    // caller's array may become the stored attributes.
    if ((attributes == null) || (attributes.length == 0)) {
      return more;
    }
    if ((more == null) || (more.length == 0)) {
      return attributes;
    }
    Attribute[] result = new Attribute[attributes.length + more.length];
    System.arraycopy(attributes, 0, result, 0, attributes.length);
    System.arraycopy(more, 0, result, attributes.length, more.length);
    return result;
  }

  /**
   * Returns the (first) value of the given attribute as AttributeValue.
   */
  private static AttributeValue getAttributeValue(Attribute attribute)
    throws CMSException {
    // An absent attribute gives null. Only a decoding failure raises an exception.
    if (attribute == null) {
      return null;
    }
    try {
      return attribute.getAttributeValue();
    } catch (CodingException ex) {
      throw new CMSException("Cannot decode attribute value of "
                             + attribute.getType().getName() + ": "
                             + ex.getMessage());
    }
  }

  /**
   * Creates a SignerInfo for the given signer, using the given digest
   * algorithm and rsaEncryption as signature algorithm.
   *
   * @param signerIdentifier the signer identifier (IssuerAndSerialNumber or
   * SubjectKeyID)
   * @param digestAlgorithm the digest algorithm
   * @param privateKey the private key of the signer
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
                    AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signerIdentifier, digestAlgorithm, AlgorithmID.rsaEncryption,
         privateKey);
  }

  /**
   * Creates a SignerInfo for the given signer.
   *
   * @param signerIdentifier the signer identifier (IssuerAndSerialNumber or
   * SubjectKeyID)
   * @param digestAlgorithm the digest algorithm
   * @param signatureAlgorithm the signature algorithm
   * @param privateKey the private key of the signer
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
                    AlgorithmID digestAlgorithm,
                    AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
    this();
    // Only IssuerAndSerialNumber (0) and SubjectKeyID (1) are accepted. They give version 1 and
    // version 3 respectively.
    int keyIdType = signerIdentifier.getKeyIdType();
    if ((keyIdType != 0) && (keyIdType != 1)) {
      throw new IllegalArgumentException(
        "Invalid signerIdentifier! Expected IssuerAndSerialNumber or SubjectKeyID!");
    }
    signerIdentifier_ = signerIdentifier;
    version_ = (keyIdType == 1) ? 3 : 1;
    digestAlgorithm_ = digestAlgorithm;
    signatureAlgorithm_ = signatureAlgorithm;
    signerKey_ = privateKey;
  }

  /**
   * Creates a SignerInfo from the given ASN1Object.
   *
   * @param asn1 the ASN1Object to decode the SignerInfo from
   * @exception CodingException if the ASN1Object does not hold a correctly
   * encoded SignerInfo
   */
  public SignerInfo(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  /**
   * Creates an empty SignerInfo, to be filled by decode.
   */
  public SignerInfo() {
    // Default version 1 matches IssuerAndSerialNumber. decode and the full constructor overwrite
    // it.
    version_ = 1;
  }

}
