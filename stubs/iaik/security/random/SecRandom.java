// Stand-in for the maker's (IAIK) class iaik.security.random.SecRandom,
// written for this project from its callers; it is not the maker's code.
package iaik.security.random;

import java.security.SecureRandom;

/**
 * Gives the shared default random generator (the JDK's default
 * SecureRandom algorithm).
 */
public class SecRandom extends SecureRandom {

  private static SecureRandom defaultRandom;

  private SecRandom() {
    super();
  }

  /**
   * Returns the shared default SecureRandom.
   *
   * @return the default random generator
   */
  public static synchronized SecureRandom getDefault() {
    if (defaultRandom == null) {
      defaultRandom = new SecRandom();
    }
    return defaultRandom;
  }
}
