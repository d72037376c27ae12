// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate revocation list, parsed by the JDK's CertificateFactory; all CRL
 * methods are handed on to the JDK CRL. The issuer is given as {@link Name}.
 */
public class X509CRL extends java.security.cert.X509CRL implements ASN1Type {

  /**
   * The DER encoding.
   */
  private byte[] encoded;

  /**
   * The JDK CRL.
   */
  private java.security.cert.X509CRL crl;

  /**
   * The issuer as Name.
   */
  private Name issuer;

  /**
   * Reads one DER encoded CRL from the stream.
   * @param in the stream; a DerInputStream is read through the DER decoder
   * @exception IOException if the stream cannot be read
   * @exception CRLException if the data is no CRL
   */
  public X509CRL(InputStream in) throws IOException, CRLException {
    byte[] der;
    try {
      der = X509Certificate.readElement(in);
    } catch (CertificateException ex) {
      throw new CRLException(ex.getMessage());
    }
    init(der);
  }

  /**
   * Creates a CRL from its DER encoding.
   * @param der the DER encoded CRL
   * @exception CRLException if der is no CRL
   */
  public X509CRL(byte[] der) throws CRLException {
    init(der);
  }

  /**
   * Parses the DER encoding.
   */
  private void init(byte[] der) throws CRLException {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      crl = (java.security.cert.X509CRL)cf.generateCRL(new ByteArrayInputStream(der));
    } catch (CertificateException ex) {
      throw new CRLException(ex.getMessage());
    }
    encoded = crl.getEncoded();
    try {
      issuer = new Name(crl.getIssuerX500Principal().getEncoded());
    } catch (CodingException ex) {
      throw new CRLException("Cannot read issuer: " + ex.getMessage());
    }
  }

  /**
   * Reads the CRL from its ASN.1 form.
   * @param obj the CertificateList SEQUENCE
   * @exception CodingException if obj is no CRL
   */
  public void decode(ASN1Object obj) throws CodingException {
    try {
      init(DerCoder.encode(obj));
    } catch (CRLException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Returns the CRL as ASN.1 (decoded from its DER encoding).
   * @return the CertificateList SEQUENCE
   * @exception CodingException if it cannot be decoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(encoded);
  }

  /**
   * Returns the DER encoding.
   * @return the encoding
   */
  public byte[] getEncoded() throws CRLException {
    return (byte[])encoded.clone();
  }

  /**
   * Verifies the signature with the given public key.
   * @param key the issuer's public key
   */
  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  /**
   * Verifies the signature with the given public key and signature provider.
   * @param key the issuer's public key
   * @param sigProvider the provider name
   */
  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
      SignatureException {
    crl.verify(key, sigProvider);
  }

  /**
   * Verifies the signature with the given public key and signature provider.
   * @param key the issuer's public key
   * @param sigProvider the provider
   */
  public void verify(PublicKey key, Provider sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    crl.verify(key, sigProvider);
  }

  /**
   * Returns the version (1 or 2).
   * @return the version
   */
  public int getVersion() {
    return crl.getVersion();
  }

  /**
   * Returns the issuer.
   * @return the issuer as {@link Name}
   */
  public Principal getIssuerDN() {
    return issuer;
  }

  /**
   * Returns the issuer in JDK form.
   * @return the issuer
   */
  public X500Principal getIssuerX500Principal() {
    return crl.getIssuerX500Principal();
  }

  /**
   * Returns thisUpdate.
   * @return the date
   */
  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  /**
   * Returns nextUpdate.
   * @return the date, or null
   */
  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  /**
   * Returns the entry for a serial number.
   * @param serialNumber the serial number
   * @return the entry, or null
   */
  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  /**
   * Returns the entry for a certificate.
   * @param certificate the certificate
   * @return the entry, or null
   */
  public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate certificate) {
    return crl.getRevokedCertificate(certificate);
  }

  /**
   * Returns all entries.
   * @return the entries, or null
   */
  public Set getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  /**
   * Returns the DER encoded TBSCertList.
   * @return the TBSCertList
   */
  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  /**
   * Returns the signature value.
   * @return the signature
   */
  public byte[] getSignature() {
    return crl.getSignature();
  }

  /**
   * Returns the JCA name of the signature algorithm.
   * @return the name
   */
  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  /**
   * Returns the signature algorithm OID.
   * @return the dotted OID
   */
  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  /**
   * Returns the DER encoded signature algorithm parameters.
   * @return the parameters, or null
   */
  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  /**
   * Returns whether the certificate is revoked by this CRL.
   * @param cert the certificate
   * @return true if revoked
   */
  public boolean isRevoked(Certificate cert) {
    return crl.isRevoked(cert);
  }

  /**
   * Returns whether a critical extension is not supported.
   * @return true if so
   */
  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  /**
   * Returns the OIDs of the critical extensions.
   * @return the dotted OIDs, or null
   */
  public Set getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  /**
   * Returns the OIDs of the non-critical extensions.
   * @return the dotted OIDs, or null
   */
  public Set getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  /**
   * Returns the DER encoded extnValue OCTET STRING of an extension.
   * @param oid the dotted OID
   * @return the encoding, or null
   */
  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }

  /**
   * Returns the CRL as text.
   * @return the text
   */
  public String toString() {
    return crl.toString();
  }
}
