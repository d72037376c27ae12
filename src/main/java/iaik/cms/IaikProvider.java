package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;

import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * SecurityProvider backed by the IAIK JCE provider. It handles PBE keys, key agreement, RSA key
 * decryption and ESDH domain checks itself, and leaves the rest to the super class.
 */
public class IaikProvider extends SecurityProvider {

  /**
   * The recommended IAIK JCE version, shown in the version warning.
   */
  private final static double RECOMMENDED_VERSION = 2.9991000000000003;

  private final static String PROVIDER_NAME = "IAIK";

  private boolean initialized;

  private double providerVersion;

  public IaikProvider() {
    super(PROVIDER_NAME);
    // try to add IAIK provider
    if (Security.getProvider(PROVIDER_NAME) == null) {
      // Registered only if absent, so an already installed IAIK provider is reused.
      IAIK.addAsProvider(false);
    }
    Provider provider = Security.getProvider(PROVIDER_NAME);
    // Still null means registration failed. The constructor then fails instead of leaving an
    // object without a provider.
    if (provider == null) {
      String errorMessage = "Could not add IAIK provider!";
      System.err.println(errorMessage);
      throw new RuntimeException(errorMessage);
    }
    this.providerVersion = provider.getVersion();

    // Only prints a warning; an older provider is still used.
    if (this.providerVersion < 2.999) {
      System.err.println();
      System.err.println("WARNING: This version of IAIK-CMS should only be used with IAIK JCE");
      System.err.println("WARNING: version " + RECOMMENDED_VERSION + " and later! You are using "
          + "IAIK JCE " + this.providerVersion + ".");
      System.err.println();
    }
  }

  /**
   * Calculates the signature value over the given signed attributes by
   * hashing them with the given digest algorithm and signing the hash.
   *
   * @param signAlg the signature algorithm to be used for creating the signature.
   * @param messageDigestAlg the digest algorithm used for hashing.
   * @param signKey the private key to be used for creating the signature.
   * @param toBeSigned the encoded signed attributes.
   * @return the signature value.
   * @exception Exception If calculating the signature fails.
   */
  public byte[] calculateSignatureFromSignedAttributes(
      AlgorithmID signAlg,
      AlgorithmID messageDigestAlg,
      PrivateKey signKey,
      byte[] toBeSigned)
      throws Exception {
    // The signed attributes are hashed first and the signature is made from that digest.
    // Verification must use the same digest algorithm, or the hashes differ.
    return calculateSignatureFromHash(signAlg, messageDigestAlg, signKey,
        getMessageDigest(messageDigestAlg).digest(toBeSigned));
  }

  /**
   * Verifies the signature value over the given signed attributes by
   * hashing them with the given digest algorithm and verifying the hash.
   *
   * @param signAlg the signature algorithm used for the given signature.
   * @param messageDigestAlg the digest algorithm used for hashing.
   * @param signKey the public key to be used for verifying the signature.
   * @param toBeVerified the encoded signed attributes.
   * @param signature the signature to be verified.
   * @return true if verification was successful, false otherwise.
   */
  public boolean verifySignatureFromSignedAttributes(
      AlgorithmID signAlg,
      AlgorithmID messageDigestAlg,
      PublicKey signKey,
      byte[] toBeVerified,
      byte[] signature)
      throws Exception {
    // Mirrors signing: the digest algorithm must match the one used when signing.
    return verifySignatureFromHash(signAlg, messageDigestAlg, signKey,
        getMessageDigest(messageDigestAlg).digest(toBeVerified), signature);
  }

  public SecureRandom getSecureRandom() {
    // Falls back lazily to the SecRandom default; a random set earlier is kept.
    if (this.random == null) {
      this.setSecureRandom(SecRandom.getDefault());
    }

    return this.random;
  }

  /**
   * Gets the PBE key for this password and algorithm.
   */
  public Key getPBEKey(char[] password, AlgorithmID pbeid) throws Exception {
    // The MD5/DES algorithm gets a PBEKey and the two SHA algorithms a PBEKeyBMP; any other
    // algorithm is left to the super class.
    if (pbeid.equals(AlgorithmID.pbeWithMD5AndDES_CBC)) {
      return new PBEKey(password);
    }
    else if (pbeid.equals(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC)||pbeid.equals(AlgorithmID.pbeWithSHAAnd40BitRC2_CBC)) {
      return new PBEKeyBMP(password);
    }
    return super.getPBEKey(password, pbeid);
  }

  /**
   * Creates a key pair for the requested key aggreement method.
   *
   * @param kaAlgID the key aggreement algorithm.
   * @param peerKey the public key of the other party, whose domain
   * parameters are used for the new key pair.
   * @return the generated key pair.
   * @exception NoSuchAlgorithmException If the requested key aggreement method is not supported.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID kaAlgID, PublicKey peerKey)
      throws Exception {
    String peerKeyAlg = peerKey.getAlgorithm();
    // The peer key type selects the branch. Its algorithm name must match the generator's,
    // ignoring case. The new pair takes over the peer's domain parameters, so both sides can agree
    // on a secret.
    if (peerKey instanceof ESDHPublicKey) {

      KeyPairGenerator jcekg = getKeyPairGenerator(kaAlgID);
      if (!peerKeyAlg.equalsIgnoreCase(jcekg.getAlgorithm())) {
        throw new Exception("Public key of other party does not match do key agreement algorithm!");
      }

      // Throws ClassCastException if getKeyPairGenerator returns another generator type for this
      // algorithm.
      ESDHKeyPairGenerator kg = (ESDHKeyPairGenerator)jcekg;

      // take over the domain paramaters of the other party
      kg.initialize(((ESDHPublicKey)peerKey).getParams(), getSecureRandom());
      return kg.generateKeyPair();
    }
    else if (peerKey instanceof DHPublicKey) {

      KeyPairGenerator jcekg = getKeyPairGenerator(kaAlgID);
      if (!peerKeyAlg.equalsIgnoreCase(jcekg.getAlgorithm())) {
        throw new Exception("Public key of other party does not match do key agreement algorithm!");
      }

      DHKeyPairGenerator kg = (DHKeyPairGenerator)jcekg;

      // take over the domain paramaters of the other party
      kg.initialize(((DHPublicKey)peerKey).getParams(), getSecureRandom());
      return kg.generateKeyPair();
    }
    else {
      // Reached for any peer key that is neither an ESDH nor a DH public key.
      throw new NoSuchAlgorithmException("No implementation for algorithm "+kaAlgID.getAlgorithm().getName());
    }

  }

  /**
   * Decrypts the given key using the given private key and key encryption algorithm.
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID encryptedKeyAlgorithm, PrivateKey privateKey)
      throws Exception {
    // RSA is decrypted directly with the IAIK specific transformation
    if (encryptedKeyAlgorithm.getImplementationName() == SecurityProvider.IMPLEMENTATION_NAME_RSA) {
      // The decrypted bytes become a RAW secret key; other algorithms go to the super class.
      byte[] decryptedKey = getCipher(SecurityProvider.ALG_CIPHER_RSA_DECRYPT,
          Cipher.DECRYPT_MODE,
          privateKey,
          null).doFinal(encryptedKey);
      return new iaik.security.cipher.SecretKey(decryptedKey, "RAW");
    }
    return super.decryptKey(encryptedKey, encryptedKeyAlgorithm, privateKey);
  }

  /**
   * Creates a shared key encryption key using the given key agreement algorithm,
   * the own private key and the public key of the other party.
   * Only ESDH key agreement is supported.
   *
   * @param keyAgreementAlg the key agreement algorithm.
   * @param sK the private key of the user (e.g. sender).
   * @param rK the public key of the other party.
   * @param resultingAlgorithm algorithm identifier of the algorithm
   * of the resulting key.
   * @param keyLength length of key to be created.
   * @param ukm the user keying material.
   * @param name the algorithm name of the secret key to generate.
   * @exception Exception If calculating the shared secret fails or the
   * key agreement algorithm is not supported.
   */
  public SecretKey createSharedKeyEncryptionKey(
      AlgorithmID keyAgreementAlg,
      PrivateKey sK,
      PublicKey rK,
      AlgorithmID resultingAlgorithm,
      int keyLength,
      byte[] ukm,
      String name)
      throws Exception {
    if (keyAgreementAlg.equals(AlgorithmID.esdhKeyAgreement)) {

      // The spec carries the algorithm and length of the resulting key. ukm goes in as party A
      // info, so both sides need the same ukm to derive the same key.
      ESDHKEKParameterSpec spec = new ESDHKEKParameterSpec(
          resultingAlgorithm.getAlgorithm(),
          keyLength);
      spec.setPartyAInfo(ukm);
      KeyAgreement ka = getKeyAgreement(keyAgreementAlg, sK, spec);
      // Two-party agreement: a single phase with the peer key, marked as the last one.
      ka.doPhase(rK, true);
      return ka.generateSecret(name);
    }
    else {
      throw new Exception("Key Agreement method "+keyAgreementAlg.getAlgorithm().getName()+" not supported!");
    }
  }

  /**
   * Checks if the domain parameters of two asymmetric keys are equal.
   * For ESDH keys the parameters of both keys are compared here, all
   * other keys are checked by the super class.
   *
   * @param key1 the private key.
   * @param key2 the public key.
   * @exception InvalidParameterException If the domain parameters do not match.
   */
  public void checkDomainParameters(PrivateKey key1, PublicKey key2) throws InvalidParameterException {

    // For ESDH both keys must be ESDH types, or a ClassCastException follows. If either key has no
    // parameters, nothing is compared and the check passes.
    if (key1.getAlgorithm().equalsIgnoreCase("ESDH")) {
      ESDHParameterSpec spec1 = (ESDHParameterSpec)((ESDHPrivateKey)key1).getParams();
      ESDHParameterSpec spec2 = (ESDHParameterSpec)((ESDHPublicKey)key2).getParams();
      if ((spec1 != null) && (spec2 != null) && !spec1.equals(spec2)) {
        throw new InvalidParameterException("Different domain parameters for ESDH!");
      }
    }
    else {
      super.checkDomainParameters(key1, key2);
    }
  }
}
