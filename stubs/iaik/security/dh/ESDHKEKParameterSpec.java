// Stand-in for the maker's (IAIK) class iaik.security.dh.ESDHKEKParameterSpec,
// written for this project from its callers; it is not the maker's code.
package iaik.security.dh;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters for deriving a key-encryption key from an ESDH shared secret
 * with the X9.42 key derivation function of RFC 2631: the key wrap
 * algorithm the key is meant for, the key length in bits and the optional
 * partyAInfo (the user keying material).
 */
public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {

  private ObjectID keyWrapAlgorithm;
  private int keyLength;
  private byte[] partyAInfo;

  /**
   * Creates the KEK parameters.
   *
   * @param keyWrapAlgorithm the object identifier of the key wrap algorithm
   * @param keyLength the length of the key-encryption key in bits
   */
  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyLength = keyLength;
  }

  /**
   * Sets the partyAInfo (user keying material); null for none.
   *
   * @param partyAInfo the partyAInfo bytes
   */
  public void setPartyAInfo(byte[] partyAInfo) {
    this.partyAInfo = partyAInfo;
  }

  /**
   * Returns the key wrap algorithm.
   */
  ObjectID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  /**
   * Returns the key length in bits.
   */
  int getKeyLength() {
    return keyLength;
  }

  /**
   * Returns the partyAInfo, or null.
   */
  byte[] getPartyAInfo() {
    return partyAInfo;
  }
}
