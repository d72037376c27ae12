// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate revocation list, checked by the JDK's CertificateFactory and
 * kept as its DER encoding.
 */
public class X509CRL implements ASN1Type {

  /**
   * The DER encoding.
   */
  private byte[] encoded;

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
   * Parses the DER encoding.
   */
  private void init(byte[] der) throws CRLException {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      encoded = ((java.security.cert.X509CRL)cf.generateCRL(
          new ByteArrayInputStream(der))).getEncoded();
    } catch (CertificateException ex) {
      throw new CRLException(ex.getMessage());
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
}
