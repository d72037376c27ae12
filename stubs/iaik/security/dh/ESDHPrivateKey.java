// Stand-in for the maker's (IAIK) class iaik.security.dh.ESDHPrivateKey,
// written for this project from its callers; it is not the maker's code.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * An ESDH (X9.42 Diffie-Hellman) private key x. Its encoding is a PKCS#8
 * PrivateKeyInfo with algorithm dhpublicnumber (1.2.840.10046.2.1) and the
 * domain parameters p, g, q.
 */
public class ESDHPrivateKey implements DHPrivateKey {

  private BigInteger x;
  private ESDHParameterSpec params;

  /**
   * Creates a private key.
   *
   * @param x the private value
   * @param params the domain parameters
   */
  ESDHPrivateKey(BigInteger x, ESDHParameterSpec params) {
    this.x = x;
    this.params = params;
  }

  /**
   * Returns the private value x.
   *
   * @return x
   */
  public BigInteger getX() {
    return x;
  }

  /**
   * Returns the domain parameters (an {@link ESDHParameterSpec}).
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
   * Returns "PKCS#8".
   *
   * @return the encoding format
   */
  public String getFormat() {
    return "PKCS#8";
  }

  /**
   * Returns the DER encoded PKCS#8 PrivateKeyInfo.
   *
   * @return the encoding
   */
  public byte[] getEncoded() {
    try {
      return new PrivateKeyInfo(ESDHKeyFactory.algorithmIdentifier(params),
          new ASN1Integer(x)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      return null;
    }
  }
}
