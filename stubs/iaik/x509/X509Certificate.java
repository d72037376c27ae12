// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An X.509 certificate, parsed by the JDK's CertificateFactory (BouncyCastle's where the
 * JDK's fails, e.g. for X9.42 Diffie-Hellman keys); all certificate methods
 * are handed on to that certificate. Issuer and subject are given as {@link Name},
 * extensions as {@link V3Extension}, an X9.42 Diffie-Hellman public key as ESDH key
 * of the IAIK provider.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  /**
   * The OID of X9.42 Diffie-Hellman public keys (dhpublicnumber).
   */
  private static final String DH_PUBLIC_NUMBER = "1.2.840.10046.2.1";

  /**
   * The BouncyCastle provider (created on first use).
   */
  private static Provider bouncyCastle;

  /**
   * The DER encoding.
   */
  private byte[] encoded;

  /**
   * The parsed certificate (JDK or BouncyCastle).
   */
  private java.security.cert.X509Certificate cert;

  /**
   * The issuer as Name.
   */
  private Name issuer;

  /**
   * The subject as Name.
   */
  private Name subject;

  /**
   * The public key (created on first use).
   */
  private PublicKey publicKey;

  /**
   * Reads one DER encoded certificate from the stream.
   * @param in the stream; a DerInputStream is read through the DER decoder
   * @exception IOException if the stream cannot be read
   * @exception CertificateException if the data is no certificate
   */
  public X509Certificate(InputStream in) throws IOException, CertificateException {
    this(readElement(in));
  }

  /**
   * Creates a certificate from its DER encoding.
   * @param der the DER encoded certificate
   * @exception CertificateException if der is no certificate
   */
  public X509Certificate(byte[] der) throws CertificateException {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      cert = (java.security.cert.X509Certificate)cf.generateCertificate(
          new ByteArrayInputStream(der));
    } catch (CertificateException ex) {
      // e.g. the JDK cannot read X9.42 Diffie-Hellman key parameters
      CertificateFactory cf = CertificateFactory.getInstance("X.509", bouncyCastle());
      cert = (java.security.cert.X509Certificate)cf.generateCertificate(
          new ByteArrayInputStream(der));
    }
    encoded = cert.getEncoded();
    try {
      issuer = new Name(cert.getIssuerX500Principal().getEncoded());
      subject = new Name(cert.getSubjectX500Principal().getEncoded());
    } catch (CodingException ex) {
      throw new CertificateParsingException("Cannot read issuer or subject: " + ex.getMessage());
    }
  }

  /**
   * BouncyCastle, whose certificate parser is used when the JDK's fails.
   */
  private static synchronized Provider bouncyCastle() {
    if (bouncyCastle == null) {
      bouncyCastle = new BouncyCastleProvider();
    }
    return bouncyCastle;
  }

  /**
   * Reads the bytes of one ASN.1 element (DER, definite length) from a stream; a
   * DerInputStream is read through DerCoder and encoded again.
   */
  static byte[] readElement(InputStream in) throws IOException, CertificateException {
    if (in instanceof DerInputStream) {
      try {
        return DerCoder.encode(DerCoder.decode(in));
      } catch (CodingException ex) {
        throw new CertificateParsingException(ex.getMessage());
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int tag = in.read();
    if (tag < 0) {
      throw new EOFException("No certificate data");
    }
    out.write(tag);
    int first = readByte(in);
    out.write(first);
    long length;
    if (first < 0x80) {
      length = first;
    } else {
      int n = first & 0x7f;
      if (n == 0 || n > 4) {
        throw new CertificateParsingException("Unsupported length encoding");
      }
      length = 0;
      for (int i = 0; i < n; i++) {
        int b = readByte(in);
        out.write(b);
        length = (length << 8) | b;
      }
    }
    byte[] buf = new byte[4096];
    while (length > 0) {
      int r = in.read(buf, 0, (int)Math.min(buf.length, length));
      if (r < 0) {
        throw new EOFException("Certificate data truncated");
      }
      out.write(buf, 0, r);
      length -= r;
    }
    return out.toByteArray();
  }

  /**
   * Reads one byte, EOFException at the end.
   */
  private static int readByte(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException("Certificate data truncated");
    }
    return b;
  }

  /**
   * Returns the certificate as ASN.1 (decoded from its DER encoding).
   * @return the Certificate SEQUENCE
   * @exception CodingException if it cannot be decoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(encoded);
  }

  /**
   * Returns the extension of the given type: a BasicConstraints, SubjectAltName or
   * CertificatePolicies.
   * @param oid the extension OID
   * @return the extension, or null if the certificate does not have it (or it is of
   *         another type)
   * @exception X509ExtensionInitException if the extension cannot be read
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] value = cert.getExtensionValue(oid.getID());
    if (value == null) {
      return null;
    }
    byte[] content;
    try {
      content = (byte[])DerCoder.decode(value).getValue();
    } catch (CodingException ex) {
      throw new X509ExtensionInitException("Cannot decode extension " + oid.getID() + ": "
          + ex.getMessage());
    }
    return V3Extension.create(oid, content);
  }

  /**
   * Verifies the signature of a self-signed certificate with its own public key.
   * @exception CertificateException on encoding errors
   * @exception NoSuchAlgorithmException if the signature algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception NoSuchProviderException if there is no default provider
   * @exception SignatureException if the signature does not verify
   */
  public void verify() throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(cert.getPublicKey());
  }

  /**
   * Verifies the signature with the given public key.
   * @param key the issuer's public key
   */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  /**
   * Verifies the signature with the given public key and signature provider.
   * @param key the issuer's public key
   * @param sigProvider the provider name
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
      SignatureException {
    cert.verify(key, sigProvider);
  }

  /**
   * Returns the public key; an X9.42 Diffie-Hellman key (1.2.840.10046.2.1) is given as
   * ESDH key of the IAIK provider, other keys as the JDK reads them.
   * @return the public key
   */
  public synchronized PublicKey getPublicKey() {
    if (publicKey == null) {
      try {
        // TBSCertificate: [version,] serialNumber, signature, issuer, validity, subject,
        // subjectPublicKeyInfo, ...
        ASN1Object tbs = DerCoder.decode(encoded).getComponentAt(0);
        int i = tbs.getComponentAt(0).isA(ASN.CON_SPEC) ? 1 : 0;
        ASN1Object spki = tbs.getComponentAt(i + 5);
        ObjectID alg = (ObjectID)spki.getComponentAt(0).getComponentAt(0);
        if (DH_PUBLIC_NUMBER.equals(alg.getID())) {
          if (Security.getProvider("IAIK") == null) {
            iaik.security.provider.IAIK.addAsProvider(false);
          }
          publicKey = KeyFactory.getInstance("ESDH").generatePublic(
              new X509EncodedKeySpec(DerCoder.encode(spki)));
        }
      } catch (Exception ex) {
        // keep the key as the certificate parser reads it
      }
      if (publicKey == null) {
        publicKey = cert.getPublicKey();
      }
    }
    return publicKey;
  }

  /**
   * Returns the issuer.
   * @return the issuer as {@link Name}
   */
  public Principal getIssuerDN() {
    return issuer;
  }

  /**
   * Returns the subject.
   * @return the subject as {@link Name}
   */
  public Principal getSubjectDN() {
    return subject;
  }

  /**
   * Returns the DER encoding.
   * @return the encoding
   */
  public byte[] getEncoded() throws CertificateEncodingException {
    return (byte[])encoded.clone();
  }

  /**
   * Checks that the certificate is valid now.
   */
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  /**
   * Checks that the certificate is valid at the given date.
   * @param date the date
   */
  public void checkValidity(Date date)
      throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  /**
   * Returns the version (1, 2 or 3).
   * @return the version
   */
  public int getVersion() {
    return cert.getVersion();
  }

  /**
   * Returns the serial number.
   * @return the serial number
   */
  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  /**
   * Returns the start of the validity period.
   * @return notBefore
   */
  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  /**
   * Returns the end of the validity period.
   * @return notAfter
   */
  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  /**
   * Returns the DER encoded TBSCertificate.
   * @return the TBSCertificate
   */
  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  /**
   * Returns the signature value.
   * @return the signature
   */
  public byte[] getSignature() {
    return cert.getSignature();
  }

  /**
   * Returns the JCA name of the signature algorithm.
   * @return the name
   */
  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  /**
   * Returns the signature algorithm OID.
   * @return the dotted OID
   */
  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  /**
   * Returns the DER encoded signature algorithm parameters.
   * @return the parameters, or null
   */
  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  /**
   * Returns the issuer unique id.
   * @return the id, or null
   */
  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  /**
   * Returns the subject unique id.
   * @return the id, or null
   */
  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  /**
   * Returns the key usage bits.
   * @return the bits, or null
   */
  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  /**
   * Returns the path length constraint of BasicConstraints (-1 if no CA).
   * @return the constraint
   */
  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  /**
   * Returns whether a critical extension is not supported.
   * @return true if so
   */
  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  /**
   * Returns the OIDs of the critical extensions.
   * @return the dotted OIDs, or null
   */
  public Set getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  /**
   * Returns the OIDs of the non-critical extensions.
   * @return the dotted OIDs, or null
   */
  public Set getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  /**
   * Returns the DER encoded extnValue OCTET STRING of an extension.
   * @param oid the dotted OID
   * @return the encoding, or null
   */
  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  /**
   * Returns the certificate as text.
   * @return the text
   */
  public String toString() {
    // Gives the text of the JDK or BouncyCastle certificate that parsed the encoding, so it reads
    // differently from IAIK's class, which formats the certificate itself.
    return cert.toString();
  }
}
