package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class represents the ESSCertID type as defined in 
 * RFC 2634. This class is used by the 
 * the SigningCertificate attribute.
 * 
 * ASN.1 definition:
 * <pre>
 * ESSCertID ::= SEQUENCE {
 *   certHash Hash,
 *   issuerSerial IssuerSerial OPTIONAL }
 *
 * Hash ::= OCTET STRING -- SHA1 hash of entire certificate
 *
 * IssuerSerial ::= SEQUENCE {
 *   issuer GeneralNames,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 */

public class ESSCertID implements ASN1Type { 

  /**
   * Optional IssuerSerial.
   */
  private ESSIssuerSerial issuerSerial;

  /**
   * The SHA-1 hash of the whole encoded certificate, always 20 bytes once set. It is null until it
   * is set, calculated or decoded.
   */
  private byte[] certHash;


  /**
   * Create a string representation of this ESSCertID object.
   *
   * @return A string representation of this ESSCertID object
   */
  public String toString() { 
    StringBuffer sb = new StringBuffer();
    sb.append("CertHash: ");
    sb.append(Util.toString(certHash));
    sb.append("\n");

    if (issuerSerial != null) {
      sb.append("IssuerSerial: ");
      sb.append(issuerSerial);
      sb.append("\n");
    }
    return sb.toString();
  }//toString


  /**
   * Encode this ESSCertID object
   * into the given ASN.1 object.
   *
   * @return The generated ASN.1 object
   */
  public ASN1Object toASN1Object() {
    // certHash is the mandatory first component, so encoding fails without it.
    if (certHash == null) {
      throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
    }
    
    ConstructedType retval = new SEQUENCE();

    //mandatory CertHash
    retval.addComponent(new OCTET_STRING(certHash));

    //optional IssuerSerial
    if (issuerSerial != null) {
      // Added only when set; decode detects it by a component count of 2.
      retval.addComponent(issuerSerial.toASN1Object());
    }
    
    return retval;
  }//toASN1Object


  /**
   * Set the optional issuerSerial of this ESSCertID object
   * @param issuerSerial the ESSIssuerSerial
   */
  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    this.issuerSerial = issuerSerial;
  }//setIssuerSerial


  /**
   * Set the cert hash of this ESSCertID object
   * @param certHash the cert hash
   * @exception IllegalArgumentException If the given cert hash is null or if it is not 20 bytes long.
   */
  public void setCertHash(byte[] certHash) {
    if (certHash == null) {
      throw new IllegalArgumentException("Cert hash is not allowed to be null!");
    }
    // 20 bytes is the output length of SHA-1, the hash the ASN.1 prescribes.
    if (certHash.length != 20) {
      throw new IllegalArgumentException("Cert hash has to be 20 bytes long!");
    }
    this.certHash = certHash;
  }//setCertHash


  /**
   * Compare this ESSCertID object against a X509Certificate object
   * @param cert the X509Certificate
   * @return true if the cert matches to this ESSCertID
   * @exception NoSuchAlgorithmException
   */
  public boolean identifiesCert(Certificate cert) throws NoSuchAlgorithmException {
    try {
      // The issuerSerial is built only if this object has one. Otherwise equals would fail on a
      // presence mismatch alone. A certificate that cannot supply issuer data yields false instead
      // of an exception.
      ESSCertID other = new ESSCertID(cert, issuerSerial != null);
      return equals(other);
    } catch (CertificateException ex) {
      return false;
    }
  }//identifiesCert


  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // Sums the same fields that equals compares, so equal objects get equal hash codes.
    int retval = Util.calculateHashCode(certHash);
    if (issuerSerial != null) {
      retval += issuerSerial.hashCode();
    }
    return retval;
  }//hashCode


  /**
   * Returns the ESSIssuerSerial of this ESSCertID object.
   * This field is optional and may be null.
   * @return the ESSIssuerSerial of this ESSCertID object
   */
  public ESSIssuerSerial getIssuerSerial() {
    return issuerSerial;
  }//getIssuerSerial


  /**
   * Returns the hash of the certificate of this ESSCertID object.
   * @return the hash of the certificate of this ESSCertID object
   */
  public byte[] getCertHash() {
    return certHash;
  }//getCertHash


  /**
   * {@inheritDoc}
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof ESSCertID)) {
      return false;
    }
    
    ESSCertID other = (ESSCertID)obj;
    
    // The hashes must always match. The issuerSerial is compared only after that.
    if (!CryptoUtils.equalsBlock(certHash, other.certHash)) {
      return false;
    }
    
    // Both absent counts as a match; exactly one present does not.
    if ((issuerSerial == null) || (other.issuerSerial == null)) {
      if (!((issuerSerial == null) && (other.issuerSerial == null))) {
        return false;
      }
    } else if (!issuerSerial.equals(other.issuerSerial)) {
      return false;
    }

    return true;
  }//equals


  /**
   * Decodes the ASN.1 representation of a ESSCertID object.
   * @see ESSCertID the ESSCertID object to decode.
   */
  public void decode(ASN1Object asn) throws CodingException {

    certHash = (byte[])asn.getComponentAt(0).getValue();

    // The decoded hash is held to the same rules as setCertHash: not null and 20 bytes long.
    if (certHash == null) {
      throw new CodingException("Invalid ESSCertID encoding: Missing cert hash!");
    }

    if (certHash.length != 20) {
      throw new CodingException("Invalid ESSCertID encoding: cert hash has to be 20 bytes long!");
    }

    // A second component can only be the optional IssuerSerial.
    if (asn.countComponents() == 2) {
      issuerSerial = new ESSIssuerSerial(asn.getComponentAt(1));
    }//else optional IssuerSerial is not present
  }//decode


  /**
   * Calculates the cert hash of this ESSCertID object.
   *
   * @param encodedCert the DER encoded cert for
   * which this ESSCertID should be created.
   *
   * @exception NoSuchAlgorithmException If the SHA1 algorithm is not
   * available in the current default SecurityProvider.
   */
  public void calculateCertHash(byte[] encodedCert) throws NoSuchAlgorithmException {
    // Always uses SHA-1, so the result is the 20 bytes that setCertHash and decode require.
    MessageDigest hash = SecurityProvider.getSecurityProvider().getMessageDigest(AlgorithmID.sha1);

    hash.update(encodedCert);
    certHash = hash.digest();
  }//calculateCertHash


  /**
   * Creates a new ESSCertID object.
   * @param cert the certificate for which this ESSCertID should be created.
   * @param createIssuerSerial if true the ESSIssuerSerial of this ESSCertID is created from cert.
   *
   * @see ESSIssuerSerial
   * @exception CertificateException If the given certificate or
   * parts are missing.
   * @exception NoSuchAlgorithmException If the SHA1 algorithm is not
   * available in the current default SecurityProvider.
   */
  public ESSCertID(Certificate cert, boolean createIssuerSerial) throws CertificateException, NoSuchAlgorithmException {
    // The hash covers the certificate's complete encoding, not only parts of it.
    calculateCertHash(cert.getEncoded());
    if (createIssuerSerial) {
      issuerSerial = new ESSIssuerSerial(cert);
    }
  }//ESSCertID


  /**
   * Creates a new ESSCertID object.
   * @param asn the DER encoded representation of a ESSCertID object.
   * @exception CodingException If the given ASN1 is invalid.
   */
  public ESSCertID(ASN1Object asn) throws CodingException {
    decode(asn);
  }//ESSCertID


  /**
   * Creates a new ESSCertID object.
   */
  public ESSCertID() {
  }//ESSCertID


} // class ESSCertID
