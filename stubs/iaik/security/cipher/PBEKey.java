// Stand-in for the maker's (IAIK) class iaik.security.cipher.PBEKey,
// written for this project from its callers; it is not the maker's code.
package iaik.security.cipher;

/**
 * A password used as key for password based encryption (PKCS#5).
 * The encoding is the password in single bytes (the low byte of each
 * character, i.e. ASCII), which is what PKCS#5 v1.5 ciphers hash.
 * As a {@link javax.crypto.interfaces.PBEKey} it also hands out the password
 * characters, carrying no salt and iteration count of its own (these come
 * with the cipher parameters).
 */
public class PBEKey implements javax.crypto.interfaces.PBEKey {

  /** The password characters. */
  char[] password;

  /**
   * Creates a PBE key from a password.
   *
   * @param password the password (copied)
   */
  public PBEKey(char[] password) {
    this.password = (char[])password.clone();
  }

  /**
   * Returns "PBE".
   *
   * @return the algorithm name
   */
  public String getAlgorithm() {
    return "PBE";
  }

  /**
   * Returns "RAW".
   *
   * @return the encoding format
   */
  public String getFormat() {
    return "RAW";
  }

  /**
   * Returns the password as one byte per character.
   *
   * @return the password bytes
   */
  public byte[] getEncoded() {
    byte[] b = new byte[password.length];
    for (int i = 0; i < password.length; i++) {
      b[i] = (byte)password[i];
    }
    return b;
  }

  /**
   * Returns a copy of the password.
   *
   * @return the password characters
   */
  public char[] getPassword() {
    return (char[])password.clone();
  }

  /**
   * Returns null: the salt comes with the cipher parameters.
   *
   * @return null
   */
  public byte[] getSalt() {
    return null;
  }

  /**
   * Returns 0: the iteration count comes with the cipher parameters.
   *
   * @return 0
   */
  public int getIterationCount() {
    return 0;
  }
}
