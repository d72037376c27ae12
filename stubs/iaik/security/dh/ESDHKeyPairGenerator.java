// Stand-in for the maker's (IAIK) class iaik.security.dh.ESDHKeyPairGenerator,
// written for this project from its callers; it is not the maker's code.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * Generates ESDH (X9.42 Diffie-Hellman) key pairs: private x in [2, q-2],
 * public y = g^x mod p. The domain parameters are either given as an
 * {@link ESDHParameterSpec} or generated for a key size in bits; as X9.42
 * domain parameters are built like DSA ones (prime p, prime q dividing p-1,
 * g of order q), the JDK's DSA parameter generator makes them.
 */
public class ESDHKeyPairGenerator extends KeyPairGenerator {

  private ESDHParameterSpec params;
  private SecureRandom random;

  /**
   * Creates an ESDH key pair generator.
   */
  public ESDHKeyPairGenerator() {
    super("ESDH");
  }

  /**
   * Generates new domain parameters with a prime p of the given size.
   *
   * @param keysize the size of p in bits (as the JDK's DSA parameter generator allows)
   * @param random the source of randomness
   * @exception InvalidParameterException if parameters of this size cannot be generated
   */
  public void initialize(int keysize, SecureRandom random) {
    try {
      AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DSA");
      apg.init(keysize, random);
      DSAParameterSpec dsa = (DSAParameterSpec)apg.generateParameters()
          .getParameterSpec(DSAParameterSpec.class);
      this.params = new ESDHParameterSpec(dsa.getP(), dsa.getG(), dsa.getQ());
      this.random = random;
    } catch (Exception ex) {
      throw new InvalidParameterException("Cannot generate ESDH parameters of size "
          + keysize + ": " + ex.getMessage());
    }
  }

  /**
   * Uses the given domain parameters.
   *
   * @param params an ESDHParameterSpec
   * @param random the source of randomness
   * @exception InvalidAlgorithmParameterException if params is not an ESDHParameterSpec with q
   */
  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof ESDHParameterSpec) || ((ESDHParameterSpec)params).getQ() == null) {
      throw new InvalidAlgorithmParameterException("ESDHParameterSpec with q required");
    }
    this.params = (ESDHParameterSpec)params;
    this.random = random;
  }

  /**
   * Generates a key pair (with new 1024-bit parameters if not initialized).
   *
   * @return the key pair of an ESDHPublicKey and an ESDHPrivateKey
   */
  public KeyPair generateKeyPair() {
    if (random == null) {
      random = new SecureRandom();
    }
    if (params == null) {
      initialize(1024, random);
    }
    BigInteger q = params.getQ();
    BigInteger max = q.subtract(BigInteger.valueOf(2));
    BigInteger x;
    do {
      x = new BigInteger(q.bitLength(), random);
    } while (x.compareTo(BigInteger.valueOf(2)) < 0 || x.compareTo(max) > 0);
    BigInteger y = params.getG().modPow(x, params.getP());
    return new KeyPair(new ESDHPublicKey(y, params), new ESDHPrivateKey(x, params));
  }
}
