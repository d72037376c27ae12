// Part of the stand-in for the maker's (IAIK) provider, written for this
// project from its callers (the ESDH KeyFactory the IAIK stand-in provider
// registers); it is not the maker's code.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * KeyFactory for ESDH keys: X.509 SubjectPublicKeyInfo encoded public keys
 * and PKCS#8 encoded private keys of algorithm dhpublicnumber
 * (1.2.840.10046.2.1, X9.42 domain parameters p, g, q).
 */
public class ESDHKeyFactory extends KeyFactorySpi {

  /**
   * Creates an ESDH KeyFactory.
   */
  public ESDHKeyFactory() {
  }

  /**
   * Creates an ESDH public key from an X509EncodedKeySpec.
   *
   * @param keySpec the key specification
   * @return the public key
   * @exception InvalidKeySpecException if the spec is of another type or cannot be parsed
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (!(keySpec instanceof X509EncodedKeySpec)) {
      throw new InvalidKeySpecException("Only X509EncodedKeySpec supported for ESDH public keys");
    }
    return decodePublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
  }

  /**
   * Creates an ESDH private key from a PKCS8EncodedKeySpec.
   *
   * @param keySpec the key specification
   * @return the private key
   * @exception InvalidKeySpecException if the spec is of another type or cannot be parsed
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
      throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec supported for ESDH private keys");
    }
    return decodePrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
  }

  /**
   * Returns the X509EncodedKeySpec of a public or the PKCS8EncodedKeySpec of
   * a private key.
   *
   * @param key the key
   * @param keySpec the requested spec class
   * @return the key specification
   * @exception InvalidKeySpecException if the spec class does not fit the key
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    if (key instanceof PublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
      return new X509EncodedKeySpec(key.getEncoded());
    }
    if (key instanceof PrivateKey && keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
      return new PKCS8EncodedKeySpec(key.getEncoded());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + keySpec.getName());
  }

  /**
   * Turns an X.509 / PKCS#8 encoded ESDH key of another provider into an
   * ESDH key of this one.
   *
   * @param key the key
   * @return the translated key
   * @exception InvalidKeyException if the key is not an encoded ESDH key
   */
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ESDHPublicKey || key instanceof ESDHPrivateKey) {
      return key;
    }
    try {
      if (key instanceof PublicKey && "X.509".equals(key.getFormat())) {
        return decodePublicKey(key.getEncoded());
      }
      if (key instanceof PrivateKey && "PKCS#8".equals(key.getFormat())) {
        return decodePrivateKey(key.getEncoded());
      }
    } catch (InvalidKeySpecException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    throw new InvalidKeyException("Cannot translate key " + key.getAlgorithm());
  }

  /**
   * Builds the dhpublicnumber AlgorithmIdentifier, with DomainParameters
   * if params is not null.
   */
  static AlgorithmIdentifier algorithmIdentifier(ESDHParameterSpec params) {
    if (params == null) {
      return new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber);
    }
    return new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber,
        new DomainParameters(params.getP(), params.getG(), params.getQ(), null, null));
  }

  /**
   * Parses a SubjectPublicKeyInfo.
   */
  static ESDHPublicKey decodePublicKey(byte[] encoded) throws InvalidKeySpecException {
    try {
      SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encoded);
      ESDHParameterSpec params = parameters(spki.getAlgorithm());
      BigInteger y = ASN1Integer.getInstance(spki.parsePublicKey()).getValue();
      return new ESDHPublicKey(y, params);
    } catch (InvalidKeySpecException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InvalidKeySpecException("Invalid ESDH public key encoding: " + ex.getMessage());
    }
  }

  /**
   * Parses a PKCS#8 PrivateKeyInfo.
   */
  static ESDHPrivateKey decodePrivateKey(byte[] encoded) throws InvalidKeySpecException {
    try {
      PrivateKeyInfo pki = PrivateKeyInfo.getInstance(encoded);
      ESDHParameterSpec params = parameters(pki.getPrivateKeyAlgorithm());
      if (params == null) {
        throw new InvalidKeySpecException("ESDH private key without domain parameters");
      }
      BigInteger x = ASN1Integer.getInstance(pki.parsePrivateKey()).getValue();
      return new ESDHPrivateKey(x, params);
    } catch (InvalidKeySpecException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InvalidKeySpecException("Invalid ESDH private key encoding: " + ex.getMessage());
    }
  }

  /**
   * Checks the algorithm and reads the domain parameters (null if absent).
   */
  private static ESDHParameterSpec parameters(AlgorithmIdentifier algId)
      throws InvalidKeySpecException {
    if (!X9ObjectIdentifiers.dhpublicnumber.equals(algId.getAlgorithm())) {
      throw new InvalidKeySpecException("Not an ESDH (dhpublicnumber) key: " + algId.getAlgorithm());
    }
    ASN1Encodable p = algId.getParameters();
    if (p == null || p instanceof ASN1Null) {
      return null;
    }
    DomainParameters dp = DomainParameters.getInstance(p);
    return new ESDHParameterSpec(dp.getP(), dp.getG(), dp.getQ());
  }
}
