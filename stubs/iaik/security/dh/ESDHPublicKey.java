// Stand-in for the maker's (IAIK) class iaik.security.dh.ESDHPublicKey,
// written for this project from its callers; it is not the maker's code.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An ESDH (X9.42 Diffie-Hellman) public key y = g^x mod p. Its encoding is
 * an X.509 SubjectPublicKeyInfo with algorithm dhpublicnumber
 * (1.2.840.10046.2.1) and the domain parameters p, g, q. The domain
 * parameters may be missing (an originator key in CMS carries none); then
 * {@link #getParams()} is null and the encoding has no parameters.
 */
public class ESDHPublicKey implements DHPublicKey {

  private BigInteger y;
  private ESDHParameterSpec params;

  /**
   * Creates a public key.
   *
   * @param y the public value
   * @param params the domain parameters, or null
   */
  ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    this.y = y;
    this.params = params;
  }

  /**
   * Returns the public value y.
   *
   * @return y
   */
  public BigInteger getY() {
    return y;
  }

  /**
   * Returns the domain parameters (an {@link ESDHParameterSpec}), or null.
   *
   * @return the domain parameters
   */
  public DHParameterSpec getParams() {
    return params;
  }

  /**
   * Returns "ESDH".
   *
   * @return the algorithm name
   */
  public String getAlgorithm() {
    return "ESDH";
  }

  /**
   * Returns "X.509".
   *
   * @return the encoding format
   */
  public String getFormat() {
    return "X.509";
  }

  /**
   * Returns the DER encoded SubjectPublicKeyInfo.
   *
   * @return the encoding
   */
  public byte[] getEncoded() {
    try {
      return new SubjectPublicKeyInfo(ESDHKeyFactory.algorithmIdentifier(params),
          new ASN1Integer(y)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      return null;
    }
  }
}
