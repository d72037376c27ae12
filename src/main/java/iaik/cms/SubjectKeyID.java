package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

/**
 * This class represents a SubjectKeyIdentifier, identifying a certificate
 * by the value of its SubjectKeyIdentifier extension.
 * <pre>
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 *
 */
public class SubjectKeyID implements CertificateIdentifier {

  /**
   * The object identifier of the SubjectKeyIdentifier certificate extension.
   */
  private static final String SUBJECT_KEY_IDENTIFIER_OID = "2.5.29.14";

  /**
   * Holds the key identifier.
   */
  private byte[] keyIdentifier;

  /**
   * Returns the key identifier as a hex string.
   *
   * @return a string representation of this SubjectKeyID
   */
  public String toString() {
    return Util.toString(keyIdentifier);
  }

  /**
   * Returns the OCTET STRING holding the key identifier.
   *
   * @return the ASN.1 representation of this SubjectKeyID
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(keyIdentifier);
  }

  /**
   * Decodes a SubjectKeyID from the given OCTET STRING.
   *
   * @param asn1 the OCTET STRING holding the key identifier
   * @exception CodingException if the given object is no OCTET STRING
   */
  public void decode(ASN1Object asn1) throws CodingException {
    if (!asn1.isA(ASN.OCTET_STRING)) {
      throw new CodingException("Invalid SubjectKeyIdentifier. Expected OCTET STRING!");
    }
    // The OCTET STRING contents become the identifier as they are. There is no length check, so an
    // empty OCTET STRING yields an empty identifier.
    keyIdentifier = (byte[])asn1.getValue();
  }

  /**
   * Checks whether this SubjectKeyID identifies the given certificate,
   * i.e. whether the certificate has a SubjectKeyIdentifier extension with
   * the same key identifier.
   *
   * @param cert the certificate to check
   * @return true if the certificate is identified by this SubjectKeyID
   */
  public boolean identifiesCert(X509Certificate cert) {
    try {
      // A certificate without the extension, or with one that cannot be decoded, throws here. That
      // is reported as "not identified" rather than as an error.
      return equals(new SubjectKeyID(cert));
    } catch (X509ExtensionException ex) {
      return false;
    }
  }

  /**
   * Gets the key identifier type name.
   *
   * @return "SubjectKeyID"
   */
  public String getKeyIdTypeName() {
    return "SubjectKeyID";
  }

  /**
   * Gets the key identifier type.
   *
   * @return the key identifier type (1)
   */
  public int getKeyIdType() {
    // Fixed type code, paired with the type name "SubjectKeyID".
    return 1;
  }

  /**
   * Returns a hash code value for this object.
   *
   * @return the hash code of the key identifier
   */
  public int hashCode() {
    return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * Compares two SubjectKeyIDs for equality of their key identifiers.
   *
   * @param obj the object to compare with
   * @return true if both key identifiers are equal, false otherwise
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof SubjectKeyID) {
      // Equality depends only on the key identifier bytes. hashCode uses the same bytes, so equal
      // instances hash alike.
      return CryptoUtils.equalsBlock(keyIdentifier,
                                     ((SubjectKeyID)obj).keyIdentifier);
    }
    return false;
  }

  /**
   * Creates a SubjectKeyID from the SubjectKeyIdentifier extension of the
   * given certificate.
   *
   * @param cert the certificate to take the key identifier from
   * @exception X509ExtensionException if the certificate has no (valid)
   * SubjectKeyIdentifier extension
   */
  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
    byte[] extensionValue = cert.getExtensionValue(SUBJECT_KEY_IDENTIFIER_OID);
    // getExtensionValue gives null when the certificate lacks the extension. Without this check
    // the decoding below would fail instead.
    if (extensionValue == null) {
      throw new X509ExtensionException(
        "Certificate has no SubjectKeyIdentifier extension!");
    }
    try {
      // the extension value is an OCTET STRING wrapping the encoded
      // SubjectKeyIdentifier OCTET STRING
      byte[] encoded = (byte[])DerCoder.decode(extensionValue).getValue();
      // decode rejects an inner value that is not an OCTET STRING. Its CodingException is rethrown
      // as X509ExtensionException, so callers handle a single exception type.
      decode(DerCoder.decode(encoded));
    } catch (CodingException ex) {
      throw new X509ExtensionException(
        "Invalid SubjectKeyIdentifier extension: " + ex.getMessage());
    }
  }

  /**
   * Creates a SubjectKeyID from the given OCTET STRING.
   *
   * @param asn1 the OCTET STRING holding the key identifier
   * @exception CodingException if the given object is no OCTET STRING
   */
  public SubjectKeyID(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

}
