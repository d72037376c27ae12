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
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * KeyFactory for ESDH keys: X.509 SubjectPublicKeyInfo encoded public keys
 * of algorithm dhpublicnumber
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
   * Not supported (private keys are not read).
   *
   * @exception InvalidKeySpecException always
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    throw new InvalidKeySpecException("not supported");
  }

  /**
   * Not supported.
   *
   * @exception InvalidKeySpecException always
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    throw new InvalidKeySpecException("not supported");
  }

  /**
   * Not supported.
   *
   * @exception InvalidKeyException always
   */
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    throw new InvalidKeyException("not supported");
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
   * Checks the algorithm and reads the domain parameters (null if absent).
   */
  private static ESDHParameterSpec parameters(AlgorithmIdentifier algId)
      throws InvalidKeySpecException {
    if (!X9ObjectIdentifiers.dhpublicnumber.equals(algId.getAlgorithm())) {
      throw new InvalidKeySpecException("Not an ESDH (dhpublicnumber) key: " + algId.getAlgorithm());
    }
    ASN1Encodable params = algId.getParameters();
    if (params == null || params instanceof ASN1Null) {
      return null;
    }
    DomainParameters dp = DomainParameters.getInstance(params);
    return new ESDHParameterSpec(dp.getP(), dp.getG(), dp.getQ());
  }
}
