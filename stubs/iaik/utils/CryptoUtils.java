// Stand-in for the maker's (IAIK) class iaik.utils.CryptoUtils,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

/**
 * Small helpers for cryptographic data.
 */
public class CryptoUtils {

  private CryptoUtils() {
  }

  /**
   * Compares two byte arrays.
   *
   * @param a the first array (may be null)
   * @param b the second array (may be null)
   * @return true if both are null or both have the same length and contents
   */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.length != b.length) {
      return false;
    }
    int diff = 0;
    for (int i = 0; i < a.length; i++) {
      diff |= a[i] ^ b[i];
    }
    return diff == 0;
  }
}
