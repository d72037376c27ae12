package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * This class represents the PKCS#1 DigestInfo that is encrypted with the
 * private RSA key to create a signature.
 * <pre>
 * DigestInfo ::= SEQUENCE {
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   digest          Digest }
 *
 * Digest ::= OCTET STRING
 * </pre>
 *
 */
class DigestInfo {

  /**
   * The digest algorithm.
   */
  private AlgorithmID digestAlgorithm;

  /**
   * The digest value.
   */
  private byte[] digest;

  /**
   * Returns the DER encoding of this DigestInfo.
   *
   * @return the DER encoded DigestInfo
   */
  byte[] toByteArray() {
    // Components go in the order the DigestInfo syntax fixes: the algorithm identifier first, then
    // the digest as an OCTET STRING.
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(digestAlgorithm.toASN1Object());
    sequence.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(sequence);
  }

  /**
   * Returns the digest algorithm.
   *
   * @return the digest algorithm
   */
  AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Returns the digest value.
   *
   * @return the digest value
   */
  byte[] getDigest() {
    // Returns the stored array itself, so changes made by a caller also change this DigestInfo and
    // its encoding.
    return digest;
  }

  /**
   * Creates a DigestInfo from digest algorithm and digest value.
   *
   * @param digestAlgorithm the digest algorithm
   * @param digest the digest value
   */
  DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
  }

  /**
   * Creates a DigestInfo from its DER encoding.
   *
   * @param encoded the DER encoded DigestInfo
   * @exception CodingException if the encoding is no valid DigestInfo
   */
  DigestInfo(byte[] encoded) throws CodingException {
    ASN1Object asn1 = DerCoder.decode(encoded);
    // Component 0 is the digestAlgorithm and component 1 is the digest. An encoding with another
    // layout fails here or on the cast below.
    digestAlgorithm = new AlgorithmID(asn1.getComponentAt(0));
    // A second component whose value is not a byte[] raises ClassCastException, not
    // CodingException.
    digest = (byte[])asn1.getComponentAt(1).getValue();
  }

}
