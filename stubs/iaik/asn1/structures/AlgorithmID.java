// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Signature;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 * An AlgorithmIdentifier (X.509): an algorithm OID with optional parameters.
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *   algorithm   OBJECT IDENTIFIER,
 *   parameters  ANY DEFINED BY algorithm OPTIONAL }
 * </pre>
 * Known algorithms are mapped to the names of the Java Cryptography Architecture;
 * the get...Instance methods create the engines through the JCA (with BouncyCastle
 * as a last resort for algorithms the installed providers lack).
 */
public class AlgorithmID implements ASN1Type, Cloneable {

  /**
   * The known algorithms: dotted OID to entry.
   */
  private static final Hashtable registry = new Hashtable();

  /**
   * SHA-1 message digest (1.3.14.3.2.26).
   */
  public static final AlgorithmID sha1 =
      register("1.3.14.3.2.26", "SHA-1", "SHA1", "SHA1");

  /**
   * MD5 message digest (1.2.840.113549.2.5).
   */
  public static final AlgorithmID md5 =
      register("1.2.840.113549.2.5", "MD5", "MD5", "MD5");

  /**
   * RSA encryption (PKCS#1, 1.2.840.113549.1.1.1).
   */
  public static final AlgorithmID rsaEncryption =
      register("1.2.840.113549.1.1.1", "rsaEncryption", "RSA", "RSA");

  /**
   * Triple-DES in CBC mode (1.2.840.113549.3.7).
   */
  public static final AlgorithmID des_EDE3_CBC =
      register("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding", "DESede");

  /**
   * RC2 in CBC mode (1.2.840.113549.3.2).
   */
  public static final AlgorithmID rc2_CBC =
      register("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding", "RC2");

  /**
   * Ephemeral-static Diffie-Hellman key agreement (id-alg-ESDH, 1.2.840.113549.1.9.16.3.5).
   */
  public static final AlgorithmID esdhKeyAgreement =
      register("1.2.840.113549.1.9.16.3.5", "ESDH", "ESDH", "ESDH");

  /**
   * Public key algorithm of X9.42 Diffie-Hellman (ESDH) keys (dhpublicnumber, 1.2.840.10046.2.1).
   */
  public static final AlgorithmID esdh =
      register("1.2.840.10046.2.1", "ESDH", "ESDH", "ESDH");

  /**
   * CMS Triple-DES key wrap (1.2.840.113549.1.9.16.3.6). Its JCA name is the OID, which only
   * BouncyCastle's RFC 3217 wrap has: SunJCE's "DESedeWrap" reports its random IV as parameters
   * (RFC 3370 wants them NULL, the IV travels in the wrapped key) and refuses them on unwrap.
   */
  public static final AlgorithmID cms_3DES_wrap =
      register("1.2.840.113549.1.9.16.3.6", "3DESWrap", "1.2.840.113549.1.9.16.3.6", "DESedeWrapDESede");

  /**
   * CMS RC2 key wrap (1.2.840.113549.1.9.16.3.7).
   */
  public static final AlgorithmID cms_rc2_wrap =
      register("1.2.840.113549.1.9.16.3.7", "RC2Wrap", "RC2Wrap", "RC2WrapRC2");

  /**
   * CMS IDEA key wrap (1.3.6.1.4.1.188.7.1.1.6).
   */
  public static final AlgorithmID cms_idea_wrap =
      register("1.3.6.1.4.1.188.7.1.1.6", "IDEAWrap", "IDEAWrap", "IDEAWrapIDEA");

  /**
   * CMS CAST5 (CAST-128) key wrap (1.2.840.113533.7.66.15).
   */
  public static final AlgorithmID cms_cast5_wrap =
      register("1.2.840.113533.7.66.15", "CAST5Wrap", "CAST5Wrap", "CAST128WrapCAST128");

  /**
   * PKCS#5 password based encryption with MD5 and DES-CBC (1.2.840.113549.1.5.3).
   */
  public static final AlgorithmID pbeWithMD5AndDES_CBC =
      register("1.2.840.113549.1.5.3", "PbeWithMD5AndDES_CBC", "PBEWithMD5AndDES", "PBEWithMD5AndDES");

  /**
   * PKCS#12 password based encryption with SHA-1 and 3-key Triple-DES (1.2.840.113549.1.12.1.3).
   */
  public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC =
      register("1.2.840.113549.1.12.1.3", "PbeWithSHAAnd3_KeyTripleDES_CBC",
          "PBEWithSHA1AndDESede", "PBEWithSHA1AndDESede");

  /**
   * PKCS#12 password based encryption with SHA-1 and 40 bit RC2 (1.2.840.113549.1.12.1.6).
   */
  public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC =
      register("1.2.840.113549.1.12.1.6", "PbeWithSHAAnd40BitRC2_CBC",
          "PBEWithSHA1AndRC2_40", "PBEWithSHA1AndRC2_40");

  static {
    // algorithms met when parsing, without a constant of their own
    register("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256", "SHA256");
    // This stub registers only this short list of algorithms, while IAIK's AlgorithmID knows many
    // more. An OID missing here has no implementation name, so getImplementationName() throws for
    // it.
    register("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA", "MD5withRSA");
    register("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA", "SHA1withRSA");
    register("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA", "SHA256withRSA");
    register("1.2.840.10040.4.1", "DSA", "DSA", "DSA");
    register("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA", "SHA1withDSA");
    register("1.2.840.113549.1.3.1", "dhKeyAgreement", "DH", "DH");
  }

  /**
   * BouncyCastle, asked when no installed provider has an algorithm.
   */
  private static Provider fallbackProvider;

  /**
   * The algorithm OID.
   */
  private ObjectID algorithm;

  /**
   * The parameters, or null if absent.
   */
  private ASN1Object parameter;

  /**
   * Whether absent parameters are encoded as NULL by toASN1Object().
   */
  private boolean encodeAbsentParametersAsNull = true;

  /**
   * Creates an empty AlgorithmID, to be filled by decode.
   */
  public AlgorithmID() {
  }

  /**
   * Creates an AlgorithmID for the given algorithm OID without parameters.
   * @param algorithm the algorithm OID
   */
  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Creates an AlgorithmID from its ASN.1 form.
   * @param obj the AlgorithmIdentifier SEQUENCE
   * @exception CodingException if obj is no AlgorithmIdentifier
   */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Reads an AlgorithmID from a DER stream.
   * @param in the stream positioned at the AlgorithmIdentifier
   * @exception IOException if it cannot be read or decoded
   */
  public AlgorithmID(DerInputStream in) throws IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException ex) {
      throw new IOException("Cannot decode AlgorithmID: " + ex.getMessage());
    }
  }

  /**
   * Enters a known algorithm and returns an AlgorithmID for it.
   */
  private static AlgorithmID register(String oid, String name, String implName, String rawName) {
    ObjectID id = new ObjectID(oid, name);
    registry.put(oid, new Object[] { id, name, implName, rawName });
    return new AlgorithmID(id);
  }

  /**
   * The registry entry of this algorithm, or null if unknown.
   */
  private Object[] entry() {
    return algorithm == null ? null : (Object[])registry.get(algorithm.getID());
  }

  /**
   * Decodes an AlgorithmIdentifier SEQUENCE.
   * @param obj the AlgorithmIdentifier
   * @exception CodingException if obj is no AlgorithmIdentifier
   */
  public void decode(ASN1Object obj) throws CodingException {
    ASN1Object first = obj.getComponentAt(0);
    if (!(first instanceof ObjectID)) {
      throw new CodingException("AlgorithmID must start with an OBJECT IDENTIFIER!");
    }
    algorithm = (ObjectID)first;
    Object[] e = entry();
    if (e != null) {
      // take the named OID of the known algorithm
      algorithm = (ObjectID)e[0];
    }
    if (obj.countComponents() > 1) {
      parameter = obj.getComponentAt(1);
      encodeAbsentParametersAsNull = true;
    } else {
      parameter = null;
      encodeAbsentParametersAsNull = false;
    }
  }

  /**
   * Returns the AlgorithmIdentifier SEQUENCE; absent parameters are encoded as NULL
   * unless this AlgorithmID was decoded without parameters.
   * @return the ASN.1 form
   */
  public ASN1Object toASN1Object() {
    return toASN1Object(encodeAbsentParametersAsNull);
  }

  /**
   * Returns the AlgorithmIdentifier SEQUENCE.
   * @param encodeAbsentParametersAsNull whether absent parameters are written as NULL
   *        (false: the parameters field is left out)
   * @return the ASN.1 form
   */
  public ASN1Object toASN1Object(boolean encodeAbsentParametersAsNull) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    } else if (encodeAbsentParametersAsNull) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  /**
   * Returns a copy of this AlgorithmID; setting parameters on the copy leaves this one unchanged.
   * @return the copy
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  /**
   * Returns the algorithm OID.
   * @return the algorithm OID
   */
  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /**
   * Returns the parameters.
   * @return the parameters, or null if absent
   */
  public ASN1Object getParameter() {
    return parameter;
  }

  /**
   * Sets the parameters.
   * @param parameter the parameters, or null for none
   */
  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
    if (parameter != null) {
      encodeAbsentParametersAsNull = true;
    }
  }

  /**
   * Sets the parameters from JCA algorithm parameters (their DER encoding).
   * @param params the algorithm parameters
   */
  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      setParameter(DerCoder.decode(params.getEncoded()));
    } catch (Exception ex) {
      throw new IllegalArgumentException("Cannot encode algorithm parameters: " + ex.getMessage());
    }
  }

  /**
   * Returns the parameters as JCA algorithm parameters.
   * @return the parameters, or null if absent or NULL
   * @exception NoSuchAlgorithmException if no parameters implementation is found or the
   *            parameters cannot be read
   */
  public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException {
    return getAlgorithmParameters(null, null);
  }

  /**
   * Returns the parameters as JCA algorithm parameters.
   * @param algorithmName the JCA name of the parameters, or null for this algorithm's
   * @param provider the provider name, or null for any
   * @return the parameters, or null if absent or NULL
   * @exception NoSuchAlgorithmException if no parameters implementation is found or the
   *            parameters cannot be read
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithmName, String provider)
      throws NoSuchAlgorithmException {
    if (parameter == null || parameter.isA(ASN.NULL)) {
      return null;
    }
    if (algorithmName == null) {
      algorithmName = getRawImplementationName();
    }
    AlgorithmParameters params;
    if (provider != null) {
      try {
        params = AlgorithmParameters.getInstance(algorithmName, provider);
      } catch (NoSuchProviderException ex) {
        throw new NoSuchAlgorithmException(ex.getMessage());
      }
    } else {
      try {
        params = AlgorithmParameters.getInstance(algorithmName);
      } catch (NoSuchAlgorithmException ex) {
        params = AlgorithmParameters.getInstance(algorithmName, fallback(ex));
      }
    }
    try {
      params.init(DerCoder.encode(parameter));
    } catch (IOException ex) {
      throw new NoSuchAlgorithmException("Cannot read " + algorithmName + " parameters: "
          + ex.getMessage());
    }
    return params;
  }

  /**
   * Returns the JCA name of this algorithm (e.g. "SHA1", "RSA", "DESede/CBC/PKCS5Padding").
   * @return the JCA name
   * @exception NoSuchAlgorithmException if the algorithm is not known
   */
  public String getImplementationName() throws NoSuchAlgorithmException {
    Object[] e = entry();
    if (e == null) {
      throw new NoSuchAlgorithmException("No implementation name for algorithm " + getName());
    }
    return (String)e[2];
  }

  /**
   * Returns the raw implementation name: the key algorithm for ciphers (e.g. "DESede"),
   * "&lt;wrap&gt;Wrap&lt;key algorithm&gt;" for key wraps (e.g. "DESedeWrapDESede"),
   * otherwise the JCA name; the dotted OID for unknown algorithms.
   * @return the raw implementation name
   */
  public String getRawImplementationName() {
    Object[] e = entry();
    return e == null ? algorithm.getID() : (String)e[3];
  }

  /**
   * Returns a readable name of this algorithm.
   * @return the name
   */
  public String getName() {
    Object[] e = entry();
    if (e != null) {
      return (String)e[1];
    }
    String name = algorithm.getName();
    return name != null ? name : algorithm.getID();
  }

  /**
   * The JCA name used for getInstance: the implementation name, or the dotted OID
   * for an unknown algorithm (many providers know OID aliases).
   */
  private String jcaName() {
    Object[] e = entry();
    return e == null ? algorithm.getID() : (String)e[2];
  }

  /**
   * The key algorithm part of the JCA name ("DESede" of "DESede/CBC/PKCS5Padding").
   */
  private String keyAlgorithmName() {
    String name = jcaName();
    int slash = name.indexOf('/');
    return slash < 0 ? name : name.substring(0, slash);
  }

  /**
   * BouncyCastle as fallback provider, or rethrows ex if it is not available.
   */
  private static synchronized Provider fallback(NoSuchAlgorithmException ex)
      throws NoSuchAlgorithmException {
    if (fallbackProvider == null) {
      try {
        // IAIK's AlgorithmID does not load BouncyCastle by reflection, but this stub does. An
        // engine no installed provider offers may still be found here.
        fallbackProvider = (Provider)Class.forName(
            "org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
      } catch (Throwable t) {
        throw ex;
      }
    }
    return fallbackProvider;
  }

  /**
   * Returns a Cipher for this algorithm.
   * @return the cipher
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public Cipher getCipherInstance() throws NoSuchAlgorithmException {
    try {
      try {
        return Cipher.getInstance(jcaName());
      } catch (NoSuchAlgorithmException ex) {
        return Cipher.getInstance(jcaName(), fallback(ex));
      }
    } catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a Cipher for this algorithm from the given provider.
   * @param provider the provider name
   * @return the cipher
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public Cipher getCipherInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return Cipher.getInstance(jcaName(), provider);
    } catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a KeyAgreement for this algorithm.
   * @return the key agreement
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
    try {
      return KeyAgreement.getInstance(jcaName());
    } catch (NoSuchAlgorithmException ex) {
      return KeyAgreement.getInstance(jcaName(), fallback(ex));
    }
  }

  /**
   * Returns a KeyAgreement for this algorithm from the given provider.
   * @param provider the provider name
   * @return the key agreement
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return KeyAgreement.getInstance(jcaName(), provider);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a KeyFactory for this (public key) algorithm.
   * @return the key factory
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    try {
      return KeyFactory.getInstance(keyAlgorithmName());
    } catch (NoSuchAlgorithmException ex) {
      return KeyFactory.getInstance(keyAlgorithmName(), fallback(ex));
    }
  }

  /**
   * Returns a KeyFactory for this algorithm from the given provider.
   * @param provider the provider name
   * @return the key factory
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public KeyFactory getKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return KeyFactory.getInstance(keyAlgorithmName(), provider);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a KeyGenerator for the key algorithm of this (cipher) algorithm.
   * @return the key generator
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
    try {
      return KeyGenerator.getInstance(keyAlgorithmName());
    } catch (NoSuchAlgorithmException ex) {
      return KeyGenerator.getInstance(keyAlgorithmName(), fallback(ex));
    }
  }

  /**
   * Returns a KeyGenerator for the key algorithm of this algorithm from the given provider.
   * @param provider the provider name
   * @return the key generator
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public KeyGenerator getKeyGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return KeyGenerator.getInstance(keyAlgorithmName(), provider);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a KeyPairGenerator for this algorithm.
   * @return the key pair generator
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
    try {
      return KeyPairGenerator.getInstance(keyAlgorithmName());
    } catch (NoSuchAlgorithmException ex) {
      return KeyPairGenerator.getInstance(keyAlgorithmName(), fallback(ex));
    }
  }

  /**
   * Returns a KeyPairGenerator for this algorithm from the given provider.
   * @param provider the provider name
   * @return the key pair generator
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public KeyPairGenerator getKeyPairGeneratorInstance(String provider)
      throws NoSuchAlgorithmException {
    try {
      return KeyPairGenerator.getInstance(keyAlgorithmName(), provider);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a MessageDigest for this algorithm.
   * @return the message digest
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(jcaName());
    } catch (NoSuchAlgorithmException ex) {
      return MessageDigest.getInstance(jcaName(), fallback(ex));
    }
  }

  /**
   * Returns a MessageDigest for this algorithm from the given provider.
   * @param provider the provider name
   * @return the message digest
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(jcaName(), provider);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a SecretKeyFactory for this algorithm (e.g. a PBE algorithm).
   * @return the secret key factory
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public SecretKeyFactory getSecretKeyFactoryInstance() throws NoSuchAlgorithmException {
    try {
      return SecretKeyFactory.getInstance(keyAlgorithmName());
    } catch (NoSuchAlgorithmException ex) {
      return SecretKeyFactory.getInstance(keyAlgorithmName(), fallback(ex));
    }
  }

  /**
   * Returns a SecretKeyFactory for this algorithm from the given provider.
   * @param provider the provider name
   * @return the secret key factory
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public SecretKeyFactory getSecretKeyFactoryInstance(String provider)
      throws NoSuchAlgorithmException {
    try {
      return SecretKeyFactory.getInstance(keyAlgorithmName(), provider);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Returns a Signature for this algorithm.
   * @return the signature
   * @exception NoSuchAlgorithmException if no provider has it
   */
  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    try {
      return Signature.getInstance(jcaName());
    } catch (NoSuchAlgorithmException ex) {
      return Signature.getInstance(jcaName(), fallback(ex));
    }
  }

  /**
   * Returns a Signature for this algorithm from the given provider.
   * @param provider the provider name
   * @return the signature
   * @exception NoSuchAlgorithmException if the provider does not have it
   */
  public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return Signature.getInstance(jcaName(), provider);
    } catch (NoSuchProviderException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /**
   * Two AlgorithmIDs are equal if their algorithm OIDs are; parameters are not compared.
   * @param obj the object to compare
   * @return true if obj is an AlgorithmID with the same OID
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AlgorithmID)) {
      return false;
    }
    AlgorithmID other = (AlgorithmID)obj;
    return algorithm != null && other.algorithm != null && algorithm.equals(other.algorithm);
  }

  /**
   * Returns a hash code from the algorithm OID.
   * @return the hash code
   */
  public int hashCode() {
    return algorithm == null ? 0 : algorithm.hashCode();
  }

  /**
   * Returns the name of the algorithm.
   * @return the name
   */
  public String toString() {
    return getName();
  }
}
