// Stand-in for the maker's (IAIK) class iaik.security.dh.DHKeyPairGenerator,
// written for this project from its callers; it is not the maker's code.
package iaik.security.dh;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates plain Diffie-Hellman (PKCS#3) key pairs by handing the work to
 * the "DH" KeyPairGenerator of the first installed provider other than
 * "IAIK" (normally the JDK's), so the keys are the JDK's DH keys.
 */
public class DHKeyPairGenerator extends KeyPairGenerator {

  private KeyPairGenerator delegate;

  /**
   * Creates a DH key pair generator.
   */
  public DHKeyPairGenerator() {
    super("DH");
  }

  /**
   * Initializes for the given size of p (parameters are generated or
   * taken from precomputed ones by the underlying generator).
   *
   * @param keysize the size of p in bits
   * @param random the source of randomness
   */
  public void initialize(int keysize, SecureRandom random) {
    KeyPairGenerator kpg = newDelegate();
    kpg.initialize(keysize, random);
    delegate = kpg;
  }

  /**
   * Initializes with the given domain parameters.
   *
   * @param params a javax.crypto.spec.DHParameterSpec
   * @param random the source of randomness
   * @exception InvalidAlgorithmParameterException if params are not accepted
   */
  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    KeyPairGenerator kpg = newDelegate();
    kpg.initialize(params, random);
    delegate = kpg;
  }

  /**
   * Generates a key pair.
   *
   * @return the DH key pair
   */
  public KeyPair generateKeyPair() {
    if (delegate == null) {
      delegate = newDelegate();
    }
    return delegate.generateKeyPair();
  }

  /**
   * Gets the "DH" KeyPairGenerator of the first provider that is not IAIK.
   */
  private static KeyPairGenerator newDelegate() {
    Provider[] providers = Security.getProviders("KeyPairGenerator.DH");
    if (providers != null) {
      for (int i = 0; i < providers.length; i++) {
        if (!"IAIK".equals(providers[i].getName())) {
          try {
            return KeyPairGenerator.getInstance("DH", providers[i]);
          } catch (NoSuchAlgorithmException ex) {
            // try the next one
          }
        }
      }
    }
    throw new ProviderException("No DH KeyPairGenerator available");
  }
}
