// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

/**
 * An attribute certificate (RFC 5755), read with the DER decoder.
 * <pre>
 * AttributeCertificate ::= SEQUENCE {
 *   acinfo               AttributeCertificateInfo,
 *   signatureAlgorithm   AlgorithmIdentifier,
 *   signatureValue       BIT STRING }
 * AttributeCertificateInfo ::= SEQUENCE {
 *   version              AttCertVersion, -- v2(1)
 *   holder               Holder,
 *   issuer               AttCertIssuer,
 *   signature            AlgorithmIdentifier,
 *   serialNumber         CertificateSerialNumber,
 *   attrCertValidityPeriod AttCertValidityPeriod,
 *   attributes           SEQUENCE OF Attribute,
 *   issuerUniqueID       UniqueIdentifier OPTIONAL,
 *   extensions           Extensions OPTIONAL }
 * </pre>
 * An attribute certificate carries no public key; verifying needs the issuer's key.
 */
public class AttributeCertificate extends Certificate {

  /**
   * The DER encoding.
   */
  private byte[] encoded;

  /**
   * The AttributeCertificateInfo.
   */
  private ASN1Object acinfo;

  /**
   * The signature algorithm.
   */
  private AlgorithmID signatureAlgorithm;

  /**
   * The signature value.
   */
  private byte[] signatureValue;

  /**
   * The issuer.
   */
  private AttCertIssuer issuer;

  /**
   * The serial number.
   */
  private BigInteger serialNumber;

  /**
   * The Extensions SEQUENCE, or null.
   */
  private ASN1Object extensions;

  /**
   * Reads one attribute certificate from the stream (a SEQUENCE, or a [1] implicitly
   * tagged one as in CMS CertificateChoices).
   * @param in the stream
   * @exception IOException if the stream cannot be read
   * @exception CertificateException if the data is no attribute certificate
   */
  public AttributeCertificate(InputStream in) throws CertificateException, IOException {
    super("X.509AC");
    try {
      ASN1Object obj = DerCoder.decode(in);
      if (obj instanceof CON_SPEC) {
        ((CON_SPEC)obj).forceImplicitlyTagged(ASN.SEQUENCE);
        obj = ((CON_SPEC)obj).getValue();
      }
      encoded = DerCoder.encode(obj);
      decode(obj);
    } catch (CodingException ex) {
      throw new CertificateParsingException("Invalid attribute certificate: " + ex.getMessage());
    } catch (RuntimeException ex) {
      throw new CertificateParsingException("Invalid attribute certificate: " + ex);
    }
  }

  /**
   * Reads the fields used here.
   */
  private void decode(ASN1Object obj) throws CodingException {
    acinfo = obj.getComponentAt(0);
    signatureAlgorithm = new AlgorithmID(obj.getComponentAt(1));
    signatureValue = (byte[])obj.getComponentAt(2).getValue();

    // Only issuer, serial number and extensions are read in this stub. Holder, validity and
    // attributes are skipped, unlike IAIK's class, which decodes them and returns them, for
    // example from getHolder and getAttributes.
    int i = acinfo.getComponentAt(0).isA(ASN.INTEGER) ? 1 : 0;
    ASN1Object issuerObj = acinfo.getComponentAt(i + 1);
    if (issuerObj instanceof CON_SPEC) {
      CON_SPEC v2 = (CON_SPEC)issuerObj;
      v2.forceImplicitlyTagged(ASN.SEQUENCE);
      ASN1Object v2Form = v2.getValue();
      GeneralNames issuerName = null;
      if (v2Form.countComponents() > 0 && v2Form.getComponentAt(0).isA(ASN.SEQUENCE)) {
        issuerName = new GeneralNames(v2Form.getComponentAt(0));
      }
      issuer = new V2Form(issuerName);
    } else {
      issuer = new V1Form(new GeneralNames(issuerObj));
    }
    serialNumber = (BigInteger)acinfo.getComponentAt(i + 3).getValue();
    extensions = null;
    for (int j = i + 6; j < acinfo.countComponents(); j++) {
      if (acinfo.getComponentAt(j).isA(ASN.SEQUENCE)) {
        extensions = acinfo.getComponentAt(j);
      }
    }
  }

  /**
   * Returns the issuer.
   * @return a {@link V1Form} or {@link V2Form}
   */
  public AttCertIssuer getIssuer() {
    return issuer;
  }

  /**
   * Returns the serial number.
   * @return the serial number
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /**
   * Returns the extension of the given type (e.g. CertificatePolicies).
   * @param oid the extension OID
   * @return the extension, or null if absent (or of a type that is not known)
   * @exception X509ExtensionInitException if the extension cannot be read
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    if (extensions == null) {
      return null;
    }
    try {
      for (int i = 0; i < extensions.countComponents(); i++) {
        ASN1Object ext = extensions.getComponentAt(i);
        if (oid.equals(ext.getComponentAt(0))) {
          byte[] value = (byte[])ext.getComponentAt(ext.countComponents() - 1).getValue();
          return V3Extension.create(oid, value);
        }
      }
    } catch (CodingException ex) {
      throw new X509ExtensionInitException("Cannot read extensions: " + ex.getMessage());
    }
    return null;
  }

  /**
   * Returns the attribute certificate as ASN.1 (decoded from its DER encoding).
   * @return the AttributeCertificate SEQUENCE
   * @exception CodingException if it cannot be decoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(encoded);
  }

  /**
   * Returns the DER encoding.
   * @return the encoding
   */
  public byte[] getEncoded() throws CertificateEncodingException {
    return (byte[])encoded.clone();
  }

  /**
   * Verifies the signature with the issuer's public key.
   * @param key the issuer's public key
   */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, signatureAlgorithm.getSignatureInstance());
  }

  /**
   * Verifies the signature with the issuer's public key and signature provider.
   * @param key the issuer's public key
   * @param sigProvider the provider name
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
      SignatureException {
    verify(key, signatureAlgorithm.getSignatureInstance(sigProvider));
  }

  /**
   * Checks the signature over the DER encoded acinfo.
   */
  private void verify(PublicKey key, Signature signature)
      throws InvalidKeyException, SignatureException {
    signature.initVerify(key);
    signature.update(DerCoder.encode(acinfo));
    if (!signature.verify(signatureValue)) {
      throw new SignatureException("Attribute certificate signature does not verify!");
    }
  }

  /**
   * An attribute certificate has no public key.
   * @return null
   */
  public PublicKey getPublicKey() {
    return null;
  }

  /**
   * Returns serial number and issuer as text.
   * @return the text
   */
  public String toString() {
    return "Attribute certificate: serial number " + serialNumber + ", issuer " + issuer;
  }
}
