package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class specifies the issuer's and serial number of the certificate
 * for which the certID was created. The issuer field contains
 * at direction name the issuer's DN in BER encoded form
 * and the serialNumber field specifies the certificate
 * serial number of the certificate identified by this object.
 * <b>Note:</b> Although this information can be found within
 * the certificate, it is regarded useful for the receiver
 * to already contain up to this amount of information from the
 * SigningCertificate. So, if in some cases the receiver
 * knows that he has the right cert he has no need to perform
 * various store operations.
 *
 * To protect against non collision resistance of the hash value
 * within some special cases, it is strongly recommended to
 * set the issuerSerial field for the signer's certificate.
 * Here defined ASN.1 syntax:
 * <pre>
 *  IssuerSerial ::= SEQUENCE {
 *    issuer GeneralNames,
 *    serialNumber CertificateSerialNumber }
 * </pre>
 *
 * @see SigningCertificate
 * @see ESSCertID
 */

public class ESSIssuerSerial {

  /**
   * The issuer of the certificate referenced by this ESSIssuerSerial.
   */
  private GeneralNames issuer;

  /**
   * The serialNumber of the certificate referenced by this ESSIssuerSerial.
   */
  private BigInteger serialNumber;



  /**
   * Create a string representation of this ESSIssuerSerial object.
   *
   * @return A string representation of this ESSIssuerSerial object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("SerialNumber: ");
    sb.append(serialNumber);
    sb.append("\n");

    sb.append("Issuer: ");
    sb.append(issuer);
    sb.append("\n");
    return sb.toString();
  }//toString


  /**
   * Encode this ESSIssuerSerial  object
   * into the given ASN.1 object.
   *
   * @return The generated ASN.1 object
   */
  public ASN1Object toASN1Object() {
    ConstructedType retval = new SEQUENCE();
    try {
      // Issuer first, then serial number; decode reads them back at positions 0 and 1.
      retval.addComponent(issuer.toASN1Object());
      retval.addComponent(new INTEGER(serialNumber));
    } catch (CodingException ex) {
      // The CodingException is rethrown unchecked, so toASN1Object declares no checked exception.
      throw new InternalErrorException(ex);
    }
    return retval;
  }//toASN1Object


  /**
   * Sets the issuer and serial number from the given X509Certificate.
   * @param cert the X509Certificate for which the hash was calculated.
   */
  private void setFromX509Certificate(X509Certificate cert) {
    // The X.509 issuer DN becomes a single directoryName entry. The cast requires the DN object to
    // be a Name.
    GeneralName name = new GeneralName(GeneralName.directoryName,
      (Name)cert.getIssuerDN());
    issuer = new GeneralNames(name);

    serialNumber = cert.getSerialNumber();
  }//setFromX509Certificate


  /**
   * Sets the issuer and serial number from the given AttributeCertificate.
   * @param attrCert the AttributeCertificate for which the hash was calculated.
   *
   * @exception CertificateException If the given AttributeCertificate does not
   * contain sufficient issuer information to fill the ESSHash issuer field.
   */
  private void setFromAttributeCertificate(AttributeCertificate attrCert)
    throws CertificateException
  {
    // An attribute certificate issuer has a v1 or v2 form, and they hold the names differently.
    AttCertIssuer certIssuer = attrCert.getIssuer();
    // 1 denotes the v1 form
    if (certIssuer.getVForm() == 1) {
      // The v1 form already holds GeneralNames, which are used directly.
      issuer = ((V1Form)certIssuer).getGeneralNames();
    }//if
    else {//v2 form
      // issuerName is optional in the v2 form. Without it no issuer can be filled in, so creation
      // fails.
      GeneralNames issuerName = ((V2Form)certIssuer).getIssuerName();
      if (issuerName == null) {
        throw new CertificateException("Cannot create IssuerSerial from given " +
          "attribute certificate: insufficient issuer information!");
      }//if
      issuer = issuerName;
    }//v2 form

    serialNumber = attrCert.getSerialNumber();
  }//setFromAttributeCertificate


  /**
   * Verifies if this ESSIssuerSerial refers the same cert as the given Certiciate.
   * @param cert the certificate that should be checked.
   *
   * @return true if this ESSIssuerSerial is a reference of cert, false otherwise.
   */
  public boolean identifiesCert(Certificate cert) {
    try {
      // Rebuilds an issuer/serial pair from the certificate and compares. A certificate that is
      // neither an X509Certificate nor an AttributeCertificate is not caught here: the
      // constructor's IllegalArgumentException reaches the caller.
      ESSIssuerSerial other = new ESSIssuerSerial(cert);
      return equals(other);
    } catch (CertificateException ex) {
      return false;
    }//catch
  }//identifiesCert


  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // Sums the hash codes of the two fields that equals compares, keeping the two consistent.
    return issuer.hashCode() + serialNumber.hashCode();
  }//hashCode


  /**
   * Returns the serial number of this ESSIssuerSerial object.
   * @return the serial number
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }//getSerialNumber


  /**
   * Returns the issuer of this ESSIssuerSerial object.
   * @return the issuer as GeneralNames
   */
  public GeneralNames getIssuer() {
    return issuer;
  }//getIssuer


  /**
   * {@inheritDoc}
   */
  public boolean equals(Object obj) {
    if (obj instanceof ESSIssuerSerial) {
      ESSIssuerSerial other = (ESSIssuerSerial)obj;
      // The serial numbers are compared by numeric value via compareTo. The issuers are compared
      // with GeneralNames.equals.
      if (issuer.equals(other.issuer) &&
          (serialNumber.compareTo(other.serialNumber) == 0)) {
        return true;
      }
    }
    return false;
  }//equals


  /**
   * Decodes the ASN1 structure into an ESSIssuerSerial object.
   * @see #toASN1Object
   */
  public void decode(ASN1Object asn) throws CodingException {
    // Reads the issuer at position 0 and the serial number at position 1, matching toASN1Object.
    issuer = new GeneralNames(asn.getComponentAt(0));
    serialNumber = (BigInteger)asn.getComponentAt(1).getValue();
  }//decode


  /**
   * Creates a new ESSIssuerSerial with given certificate object.
   * @param cert the certificate for which this ESSIssuerSerial should
   * be created.
   *
   * @exception CertificateException If the given certificate or
   * parts are missing.
   */
  public ESSIssuerSerial(Certificate cert) throws CertificateException {
    // Only these two certificate classes carry the issuer and serial data needed here. Any other
    // type is rejected.
    if (cert instanceof X509Certificate) {
      setFromX509Certificate((X509Certificate)cert);
    }
    else if (cert instanceof AttributeCertificate) {
      setFromAttributeCertificate((AttributeCertificate)cert);
    }
    else {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificate and " +
        "iaik.x509.attr.AttributeCertificate objects are allowed!");
    }//else
  }//ESSIssuerSerial


  /**
   * Creates a new ESSIssuerSerial with given IssuerAndSerialNumber.
   * @param issuerSerial the issuer and serial number for which this
   * ESSIssuerSerial should be created.
   */
  public ESSIssuerSerial(IssuerAndSerialNumber issuerSerial) {
    // The issuer Name is wrapped as a directoryName by the Name-based constructor.
    this(issuerSerial.getIssuer(), issuerSerial.getSerialNumber());
  }//ESSIssuerSerial


  /**
   * Creates a new ESSIssuerSerial with given issuer and serial number.
   * The issuer is wrapped as directory name within a GeneralNames object.
   * @param issuer the issuer as Name.
   * @param serialNumber the serial number.
   */
  public ESSIssuerSerial(Name issuer, BigInteger serialNumber) {
    // A plain Name is wrapped as a single directoryName so that issuer always holds GeneralNames.
    GeneralName name = new GeneralName(GeneralName.directoryName, issuer);
    this.issuer = new GeneralNames(name);
    this.serialNumber = serialNumber;
  }//ESSIssuerSerial


  /**
   * Creates a new ESSIssuerSerial with given issuer and serial number.
   * @param issuer the issuer as GeneralNames.
   * @param serialNumber the serial number.
   */
  public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber) {
    // Both values are stored as given, without wrapping or copying.
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }//ESSIssuerSerial


  /**
   * Creates a new ESSIssuerSerial with given ASN1 object.
   * @param asn the DER encoded representation of a ESSIssuerSerial object.
   *
   * @exception CodingException If the given ASN1 is invalid.
   */
  public ESSIssuerSerial(ASN1Object asn) throws CodingException {
    decode(asn);
  }//ESSIssuerSerial


} // class ESSIssuerSerial
