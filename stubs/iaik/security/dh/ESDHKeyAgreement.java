// Part of the stand-in for the maker's (IAIK) provider, written for this
// project from its callers (the ESDH KeyAgreement the IAIK stand-in provider
// registers); it is not the maker's code.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Ephemeral-static Diffie-Hellman key agreement of RFC 2631. The shared
 * secret ZZ = y^x mod p is left-padded to the length of p. With an
 * {@link ESDHKEKParameterSpec}, <code>generateSecret(String)</code> derives
 * the key-encryption key from ZZ with the X9.42 KDF:
 * KM(counter) = SHA-1(ZZ || OtherInfo), where
 * <pre>
 * OtherInfo ::= SEQUENCE {
 *   keyInfo KeySpecificInfo,                       -- SEQUENCE { algorithm OID, counter OCTET STRING (4) }
 *   partyAInfo [0] EXPLICIT OCTET STRING OPTIONAL,
 *   suppPubInfo [2] EXPLICIT OCTET STRING }        -- key length in bits, 4 bytes big endian
 * </pre>
 * and the KEK is the leading key length bits of KM(1) || KM(2) || ...
 */
public class ESDHKeyAgreement extends KeyAgreementSpi {

  private DHPrivateKey privateKey;
  private ESDHKEKParameterSpec kekSpec;
  private byte[] zz;

  /**
   * Creates an ESDH KeyAgreement.
   */
  public ESDHKeyAgreement() {
  }

  /**
   * Initializes with the own private key and no KEK parameters.
   *
   * @param key the own DH private key
   * @param random not used
   * @exception InvalidKeyException if the key is not a DH private key
   */
  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(key, null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  /**
   * Initializes with the own private key and the KEK parameters.
   *
   * @param key the own DH private key
   * @param params an ESDHKEKParameterSpec, or null
   * @param random not used
   * @exception InvalidKeyException if the key is not a DH private key with parameters
   * @exception InvalidAlgorithmParameterException if params is of another type
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (!(key instanceof DHPrivateKey) || ((DHPrivateKey)key).getParams() == null) {
      throw new InvalidKeyException("ESDH key agreement needs a DH private key with domain parameters");
    }
    if (params != null && !(params instanceof ESDHKEKParameterSpec)) {
      throw new InvalidAlgorithmParameterException("ESDHKEKParameterSpec required");
    }
    privateKey = (DHPrivateKey)key;
    kekSpec = (ESDHKEKParameterSpec)params;
    zz = null;
  }

  /**
   * Computes the shared secret ZZ with the public key of the other party.
   * A public key without domain parameters is taken to use those of the
   * own private key.
   *
   * @param key the public key of the other party
   * @param lastPhase must be true (only one phase)
   * @return null
   * @exception InvalidKeyException if the key does not fit
   */
  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
    if (privateKey == null) {
      throw new IllegalStateException("KeyAgreement not initialized");
    }
    if (!lastPhase) {
      throw new IllegalStateException("ESDH has only one phase");
    }
    if (!(key instanceof DHPublicKey)) {
      throw new InvalidKeyException("DH public key required");
    }
    BigInteger p = privateKey.getParams().getP();
    DHParameterSpec peerParams = ((DHPublicKey)key).getParams();
    if (peerParams != null
        && (!p.equals(peerParams.getP()) || !privateKey.getParams().getG().equals(peerParams.getG()))) {
      throw new InvalidKeyException("Different domain parameters");
    }
    BigInteger y = ((DHPublicKey)key).getY();
    if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
      throw new InvalidKeyException("Public value out of range");
    }
    BigInteger secret = y.modPow(privateKey.getX(), p);
    zz = toFixedLength(secret, (p.bitLength() + 7) / 8);
    return null;
  }

  /**
   * Returns the shared secret ZZ (as many bytes as p) and resets.
   *
   * @return ZZ
   */
  protected byte[] engineGenerateSecret() {
    byte[] secret = sharedSecret();
    zz = null;
    return secret;
  }

  /**
   * Writes the shared secret ZZ into the given buffer and resets.
   *
   * @param sharedSecret the buffer
   * @param offset the start offset
   * @return the number of bytes written
   * @exception ShortBufferException if the buffer is too small
   */
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
    byte[] secret = sharedSecret();
    if (sharedSecret.length - offset < secret.length) {
      throw new ShortBufferException("Need " + secret.length + " bytes");
    }
    System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
    zz = null;
    return secret.length;
  }

  /**
   * Derives the key-encryption key from ZZ as given by the ESDHKEKParameterSpec
   * and resets.
   *
   * @param algorithm the algorithm name of the returned key
   * @return the key-encryption key
   * @exception NoSuchAlgorithmException if no ESDHKEKParameterSpec was given or SHA-1 is missing
   */
  protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
    if (kekSpec == null) {
      throw new NoSuchAlgorithmException("ESDHKEKParameterSpec needed to derive a " + algorithm + " key");
    }
    byte[] secret = sharedSecret();
    byte[] kek;
    try {
      kek = deriveKey(secret, kekSpec.getKeyWrapAlgorithm().getID(), kekSpec.getKeyLength(),
          kekSpec.getPartyAInfo());
    } catch (IOException ex) {
      throw new NoSuchAlgorithmException("Cannot encode OtherInfo: " + ex.getMessage());
    }
    zz = null;
    return new iaik.security.cipher.SecretKey(kek, algorithm);
  }

  /**
   * Returns ZZ or complains if doPhase has not been called.
   */
  private byte[] sharedSecret() {
    if (zz == null) {
      throw new IllegalStateException("doPhase not called");
    }
    return (byte[])zz.clone();
  }

  /**
   * The X9.42 KDF of RFC 2631, section 2.1.2.
   */
  static byte[] deriveKey(byte[] zz, String algorithmOid, int keyLengthBits, byte[] partyAInfo)
      throws NoSuchAlgorithmException, IOException {
    int keyLength = (keyLengthBits + 7) / 8;
    byte[] result = new byte[keyLength];
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    int pos = 0;
    for (int counter = 1; pos < keyLength; counter++) {
      ASN1EncodableVector keyInfo = new ASN1EncodableVector();
      keyInfo.add(new ASN1ObjectIdentifier(algorithmOid));
      keyInfo.add(new DEROctetString(intToBytes(counter)));
      ASN1EncodableVector otherInfo = new ASN1EncodableVector();
      otherInfo.add(new DERSequence(keyInfo));
      if (partyAInfo != null) {
        otherInfo.add(new DERTaggedObject(true, 0, new DEROctetString(partyAInfo)));
      }
      otherInfo.add(new DERTaggedObject(true, 2, new DEROctetString(intToBytes(keyLengthBits))));
      sha1.update(zz);
      sha1.update(new DERSequence(otherInfo).getEncoded(ASN1Encoding.DER));
      byte[] km = sha1.digest();
      int n = Math.min(km.length, keyLength - pos);
      System.arraycopy(km, 0, result, pos, n);
      pos += n;
    }
    return result;
  }

  /**
   * Four bytes big endian.
   */
  private static byte[] intToBytes(int v) {
    return new byte[] { (byte)(v >>> 24), (byte)(v >>> 16), (byte)(v >>> 8), (byte)v };
  }

  /**
   * The unsigned big endian value, left-padded with zeros to len bytes.
   */
  private static byte[] toFixedLength(BigInteger v, int len) {
    byte[] b = v.toByteArray();
    if (b.length == len) {
      return b;
    }
    byte[] r = new byte[len];
    if (b.length > len) {
      System.arraycopy(b, b.length - len, r, 0, len);
    } else {
      System.arraycopy(b, 0, r, len - b.length, b.length);
    }
    return r;
  }
}
