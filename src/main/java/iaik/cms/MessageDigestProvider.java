package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * Provides message digests to SignedData stuff.
 */
interface MessageDigestProvider {

  /**
   * Get the message digest value computed with the given algorithm.
   * @param algorithm The identifier of the requested message digest algorithm.
   * @return The corresponding digest value.
   */
  byte[] getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException;

}
