// Stand-in for the maker's (IAIK) class iaik.security.cipher.PBEKeyBMP,
// written for this project from its callers; it is not the maker's code.
package iaik.security.cipher;

/**
 * A password key for PKCS#12 password based encryption. Its encoding is the
 * password as a BMPString (big-endian UTF-16) followed by two zero bytes,
 * as PKCS#12 (RFC 7292, B.1) hashes it.
 */
public class PBEKeyBMP extends PBEKey {

  /**
   * Creates a PKCS#12 PBE key from a password.
   *
   * @param password the password (copied)
   */
  public PBEKeyBMP(char[] password) {
    super(password);
  }

  /**
   * Returns the password as big-endian UTF-16 bytes plus a two byte
   * zero terminator.
   *
   * @return the password bytes
   */
  public byte[] getEncoded() {
    byte[] b = new byte[2 * password.length + 2];
    for (int i = 0; i < password.length; i++) {
      b[2 * i] = (byte)(password[i] >>> 8);
      b[2 * i + 1] = (byte)password[i];
    }
    return b;
  }
}
