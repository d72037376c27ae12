// Stand-in for the maker's (IAIK) class iaik.security.cipher.SecretKey,
// written for this project from its callers; it is not the maker's code.
package iaik.security.cipher;

/**
 * A secret key given by its raw bytes and an algorithm name.
 */
public class SecretKey implements javax.crypto.SecretKey {

  private byte[] key;
  private String algorithm;

  /**
   * Creates a secret key.
   *
   * @param key the raw key bytes (copied)
   * @param algorithm the algorithm name of the key
   */
  public SecretKey(byte[] key, String algorithm) {
    this.key = (byte[])key.clone();
    this.algorithm = algorithm;
  }

  /**
   * Returns the algorithm name given at construction.
   *
   * @return the algorithm name
   */
  public String getAlgorithm() {
    return algorithm;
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
   * Returns a copy of the raw key bytes.
   *
   * @return the key bytes
   */
  public byte[] getEncoded() {
    return (byte[])key.clone();
  }
}
