package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * The class EntityIdentifier is the representation of the ASN.1 EntityIdentifier
 * type.
 * <pre>
 *  EntityIdentifier ::= CHOICE {
 *    issuerAndSerialNumber IssuerAndSerialNumber,
 *    subjectKeyIdentifier SubjectKeyIdentifier
 *  }
 * </pre>
 * 
 *
 */
public class EntityIdentifier implements CertificateIdentifier {
  CertificateIdentifier certificateIdentifier;

  /**
   * Returns a human readable String representation of this EntityIdentifier.
   *
   * @return A human readable String representation of this EntityIdentifier.
   */
  public String toString() {
    // certificateIdentifier is set by both constructors. The ASN1Object path either assigns it or
    // throws, so it is not null after construction.
    return getKeyIdTypeName() + ": " + certificateIdentifier.toString();
  }

  /**
   * Returns this ASN.1 type as an ASN.1 object, i.e. as a tree of ASN.1
   * objects.
   *
   * @return An ASN.1 tree representation of this 
   *         EntityIdentifier.
   */
  public ASN1Object toASN1Object() {
    try {
      // This method declares no checked exception, so an encoding failure is rethrown unchecked as
      // InternalErrorException with the cause attached.
      return certificateIdentifier.toASN1Object();
    } catch (CodingException ex) {
      throw new InternalErrorException("Error encoding certificate identifier: " 
                                           + ex.getMessage(), ex);
    }
  }

  /**
   * Checks, whether this EntityIdentifier is the mailListIdentifier
   * according to the given MLData.
   *
   * @param mlData  the MLData whose mailListIdentifier should be
   *                checked
   * @return  true, if this EntityIdentifier is the mailListIdentifier
   *                according to the given MLData,
   *          false otherwise
   */
  public boolean isMailListIdentifierFor(MLData mlData){
    // Uses the equals of this class, so key id type and wrapped identifier must both match. A null
    // mlData throws a NullPointerException.
    return equals(mlData.getMailListIdentifier());
  }

  /**
   * Checks, whether this EntityIdentifier identifies the given
   * X509Certificate. This method delegates to the identifiesCert()
   * method of the contained CertificateIdentifier.
   *
   * @param cert The X509Certificate that this certificate identifier 
   *             should be compared to.
   * @return  <b>true</b>, if this certificate identifier matches the 
   *                       given certificate,
   *          <b>false</b>, otherwise.
   */
  public boolean identifiesCert(X509Certificate cert) {
    return certificateIdentifier.identifiesCert(cert);
  }

  /**
   * Delegates to the wrapped identifier, matching equals, which also compares the wrapped
   * identifiers.
   */
  public int hashCode() {
    return certificateIdentifier.hashCode();
  }

  /**
   * Returns the name of the key identification, i.e. IssuerAndSerialNumber or SubjectKeyIdentifier.
   * @return a String containing the name of the cert identifier
   */
  public String getKeyIdTypeName() {
    return certificateIdentifier.getKeyIdTypeName();
  }
  

  /**
   * Returns the CertificateIdentifier type of the EntityIdentifier.
   *
   * @return the CertificateIdentifier type, one of the constants defined in 
   *         CertificateIdentifier
   */
  public int getKeyIdType() {
    return certificateIdentifier.getKeyIdType();
  }

  public CertificateIdentifier getCertificateIdentifier() {
    return certificateIdentifier;
  }
  
  /**
   * Compares this EntityIdentifier to the EntityIdentifier  <b>object</b>.
   * <br>
   * The result is <b>true</b> if and only if the argument is not null and is a
   * EntityIdentifier object of the same key id type whose certificate
   * identifier equals the certificate identifier of this object.
   *
   * @param object  the object to compare this EntityIdentifier 
   *                with
   * @return <b>true</b> if the objects are equal, <b>false</b> otherwise
   */
  public boolean equals(Object object) {
    if (this == object) return true;

    if (!(object instanceof EntityIdentifier)) return false;
      
    EntityIdentifier that = (EntityIdentifier)object;
    
    // Different key id types are unequal even before the wrapped identifiers are compared.
    if (getKeyIdType() != that.getKeyIdType()) return false;
    
    return certificateIdentifier.equals(that.getCertificateIdentifier());
  }
  
  /**
   * Decodes the given ASN.1 object into the internal representation
   * of this EntityIdentifier.
   * 
   * @param object  An ASN.1 object containing the DER encoded
   *                EntityIdentifier.
   * @exception CodingException  If an error occurs while decoding
   *                             this EntityIdentifier.
   */
  public void decode(ASN1Object object) throws CodingException {
    // The CHOICE is resolved by tag: a SEQUENCE is an IssuerAndSerialNumber, and anything else is
    // taken as a SubjectKeyIdentifier.
    if (object.isA(ASN.SEQUENCE)) {
      certificateIdentifier = new IssuerAndSerialNumber(object);
      if (certificateIdentifier == null)
        throw new CodingException("Missing IssuerAndSerialNumber!");
    } else {
      certificateIdentifier = new SubjectKeyID(object);
      if (certificateIdentifier == null)
        throw new CodingException("Missing SubjectKeyIdentifier!");
    }
  }

  /**
   * Creates a new EntityIdentifier for the given CertificateIdentifier.
   *
   * @param certificateIdentifier  the CertificateIdentifier whose type
   *                               must be IssuerAndSerialNumber or
   *                               SubjectKeyIdentifier
   */
  public EntityIdentifier(CertificateIdentifier certificateIdentifier) {
    // key id types 0 and 1: IssuerAndSerialNumber and SubjectKeyIdentifier
    if (certificateIdentifier.getKeyIdType() != 0
        && certificateIdentifier.getKeyIdType() != 1) {
      throw new IllegalArgumentException
        ("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
    }
    // The identifier is stored as given, not copied.
    this.certificateIdentifier = certificateIdentifier;
  }

  /**
   * Creates a new EntityIdentifier for the given ASN.1 hierarchy.
   *
   * @param object An ASN1Object hierarchy containing the DER-encoded data.
   * @exception CodingException If an error occurs while decoding.
   */
  public EntityIdentifier(ASN1Object object) throws CodingException {
    // decode always assigns the field or throws a CodingException.
    decode(object);
  }

}
