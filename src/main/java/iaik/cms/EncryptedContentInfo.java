package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Represents the <code>EncrypedContentInfo</code> type introduced in PKCS#7.
 * which define the encrypted content together with some additional
 * information.
 *
 * <pre>
 *   EncryptedContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *   encryptedContent
 *     [0] IMPLICIT EncryptedContent OPTIONAL
 *   }
 * </pre>
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

  /**
   * The encrypted content data.
   */
  byte[] encryptedContent;

  /**
   * Creates the an <code>ASN.1</code> object from the values of this
   * object.
   *
   * @return The ASN.1 tree representation of this object.
   * @exception CMSException If the creation of the ASN.1 object fails for some reason.
   */
  public ASN1Object toASN1Object ()
    throws CMSException
  {
    // check if all necessary fields are set
    if (contentEncryptionAlgorithm_ == null) {
      // Only the algorithm is checked here; contentType_ is added as set.
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    // Length form is indefinite only when a block size is set, mirroring the chunked OCTET STRING
    // below.
    ConstructedType result = new SEQUENCE(blockSize_ > 0);
    result.addComponent(contentType_);
    result.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    // An empty array is treated like null and no [0] component is written. hasContent still
    // reports true for it.
    if (encryptedContent != null && encryptedContent.length > 0) {
      OCTET_STRING encryptedContentTree = null;

      if (blockSize_ > 0) {
        // The bytes are chunked from a fresh stream over the array. For example, 3000 bytes at
        // block size 1000 give three blocks of 1000.
        encryptedContentTree = new OCTET_STRING(new ByteArrayInputStream(encryptedContent), blockSize_);
      } else {
        encryptedContentTree = new OCTET_STRING(encryptedContent);
      }

      // The octets are tagged [0] IMPLICIT, as in the definition above.
      result.addComponent(new CON_SPEC(0, encryptedContentTree, true));
    }

    return  result;
  }

  /**
   * Setup this EncryptedContentInfo object for decrypting data
   * and decrypts the content, if present.
   * 
   * @param key    The key used for decryption.
   * @param aps The parameters for the algorithm.
   *
   * @exception InvalidAlgorithmParameterException   If the given algorithm parameters are
   *                                                 invalid for the specified algorithm.
   * @exception InvalidKeyException     If the given key is invalid for the specified algorithm.
   * @exception NoSuchAlgorithmException If the given algorithm is unknown or not supported.
   */
  public void setupCipher (Key key, AlgorithmParameterSpec aps)
    throws InvalidAlgorithmParameterException, InvalidKeyException, 
      NoSuchAlgorithmException
  {
    // After the decryption cipher is created, the whole content is decrypted in one doFinal and
    // the ciphertext is overwritten. A second setup call would run the cipher over the plaintext.
    super.setupCipher(key, aps);
    if (encryptedContent != null) {
      try {
        encryptedContent = cipher_.doFinal(encryptedContent);
      }
      catch (BadPaddingException ex) {
        // Padding and block-size failures are reported through the declared
        // InvalidAlgorithmParameterException. encryptedContent then still holds the ciphertext.
        throw new InvalidAlgorithmParameterException("Padding error: " + ex.toString());
      }
      catch (IllegalBlockSizeException ex) {
        throw new InvalidAlgorithmParameterException("Illegal blocksize: " + ex.toString());
      }
    }
  }
  
  /**
   * Setup this EncryptedContentInfo object for decrypting data
   * and decrypts the content, if present.
   * 
   * @param key    The key used for decryption.
   * @param ap The parameters for the algorithm.
   *
   * @exception InvalidAlgorithmParameterException   If the given algorithm parameters are
   *                                                 invalid for the specified algorithm.
   * @exception InvalidKeyException     If the given key is invalid for the specified algorithm.
   * @exception NoSuchAlgorithmException If the given algorithm is unknown or not
   *                                     supported.
   */
  public void setupCipher (Key key, AlgorithmParameters ap)
    throws InvalidAlgorithmParameterException, InvalidKeyException, 
      NoSuchAlgorithmException
  {
    // This works like the AlgorithmParameterSpec variant: the content is decrypted in place, at
    // most once.
    super.setupCipher(key, ap);
    if (encryptedContent != null) {
      try {
        encryptedContent = cipher_.doFinal(encryptedContent);
      }
      catch (BadPaddingException ex) {
        throw new InvalidAlgorithmParameterException("Padding error: " + ex.toString());
      }
      catch (IllegalBlockSizeException ex) {
        throw new InvalidAlgorithmParameterException("Illegal blocksize: " + ex.toString());
      }
    }
  }

  /**
   * Sets this EncryptedContentInfo object up for encrypting
   * data using the given parameters and encrypts the content, if present.
   * <p> 
   * @param algorithm The {@link AlgorithmID} identifying the content 
   * encryption algorithm which is to be used. 
   * @param key The symmetric key which is to be used for encrypting.
   * @param aps The {@link java.security.spec.AlgorithmParameterSpec} for the 
   * content encryption algorithm.
   * @exception InvalidAlgorithmParameterException If the encryption fails or the
   * {@link java.security.spec.AlgorithmParameterSpec} <code>aps</code> is invalid.
   * @exception InvalidKeyException If the <code>key</code> does not match with the given contentEncryptionAlgorithm.
   * @exception NoSuchAlgorithmException If <code>algorithm</code> is unknown.
   */
  public void setupCipher (AlgorithmID algorithm, Key key,
                           AlgorithmParameterSpec aps)
    throws InvalidAlgorithmParameterException, InvalidKeyException, 
      NoSuchAlgorithmException
  {
    super.setupCipher(algorithm, key, aps);

    // The plaintext in encryptedContent is encrypted in place. From then on the field holds the
    // ciphertext that toASN1Object writes.
    if (cipher_ != null && encryptedContent != null) {
      try {
        encryptedContent = cipher_.doFinal(encryptedContent);
      }
      catch (BadPaddingException ex) {
        // If doFinal fails, the assignment is skipped and encryptedContent keeps the plaintext.
        throw new InvalidAlgorithmParameterException("Padding error at content encryption: " + ex.getMessage());
      }
      catch (IllegalBlockSizeException ex) {
        throw new InvalidAlgorithmParameterException("Illegal block size for content encryption: " + ex.getMessage());
      }
    }
  }
  
  /**
   * Sets this EncryptedContentInfo object up for encrypting
   * data using the given parameters and encrypts the content, if present.
   * <p> 
   * @param algorithm The {@link AlgorithmID} identifying the content 
   * encryption algorithm which is to be used. 
   * @param key The symmetric key which is to be used for encrypting.
   * @param ap The {@link java.security.AlgorithmParameters} for the 
   * content encryption algorithm.
   * @exception InvalidAlgorithmParameterException If the encryption fails or the
   * parameters <code>ap</code> are invalid.
   * @exception InvalidKeyException If the <code>key</code> does not match with the given contentEncryptionAlgorithm.
   * @exception NoSuchAlgorithmException If <code>algorithm</code> is unknown.
   */
  public void setupCipher (AlgorithmID algorithm, Key key,
                           AlgorithmParameters ap)
    throws InvalidAlgorithmParameterException, InvalidKeyException, 
      NoSuchAlgorithmException
  {
    super.setupCipher(algorithm, key, ap);

    // This works like the AlgorithmParameterSpec variant: the content is encrypted in place.
    if (cipher_ != null && encryptedContent != null) {
      try {
        encryptedContent = cipher_.doFinal(encryptedContent);
      }
      catch (BadPaddingException ex) {
        throw new InvalidAlgorithmParameterException("Padding error at content encryption: " + ex.getMessage());
      }
      catch (IllegalBlockSizeException ex) {
        throw new InvalidAlgorithmParameterException("Illegal block size for content encryption: " + ex.getMessage());
      }
    }
  }

  /**
   * Checks if this object has any binary content.
   * @return If this object has any binary content, then <code>true</code> is returned;
   * else <code>false</code> is returned.
   */
  public boolean hasContent () {
	  // An empty array counts as content here, although toASN1Object omits it.
	  if (encryptedContent == null) return false;
	  return true;
  }

  /**
   * Returns the content as an <code>InputStream</code>.
   * 
   * @return The content data as an <code>InputStream</code>. If no content is available,
   * then <code>null</code> is returned.
   */
  public InputStream getInputStream () {
    // The stream reads the bytes as currently held: plaintext after a decrypting setup, ciphertext
    // before. No cipher is applied, unlike the inherited method.
    byte[] encContent = getContent();
    if (encContent != null) {
      return new ByteArrayInputStream(encContent);
    }
    
    return null;
  }

  /**
   * Creates the DER-encoding of this EncryptedContentInfo.
   *
   * @return a byte array containing the DER encoding of this EncryptedContentInfo.
   * @exception CMSException thrown if the creation of the ASN.1 object fails 
   * for some reason.
   */
  public byte[] getEncoded () throws CMSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);
      return  bos.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns the content as a byte array.
   *
   * @return the content.
   */
  public byte[] getContent () {
    // The internal array is returned directly, not a copy.
    return  encryptedContent;
  }

  /**
   * Decodes a DER-encoded object to this EncryptedContentInfo object.
   *
   * @param in The input stream where to read the DER object from.
   * @exception IOException If an I/O error occurs
   * @exception CMSParsingException in case of parsing errors (for example if the
   * specified structure is not a valid EncryptedContentInfo).
   */
  protected void decode (InputStream in) throws CMSParsingException, IOException {
    // The base decode leaves encryptedInput reading the octets. They are drained into
    // encryptedContent, and from then on toASN1Object uses only the array.
    super.decode(in);
    if (super.encryptedInput != null) {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      StreamCopier copier = new StreamCopier(super.encryptedInput, ba);
      copier.copyStream();
    
      encryptedContent = ba.toByteArray();
    }
  }

  /**
   * Decode a value stored in an ASN.1 object to this EncryptedContentInfo object. 
   *
   * @param in The ASN.1 object which contains the encoded values.
   *
   * @exception CMSParsingException in case of parsing errors.
   */
  public void decode (ASN1Object in) throws CMSParsingException {
    if (in == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }
    try {
      // The tree is re-encoded so it can pass through the stream-based decode.
      byte[] asn1Encoding = DerCoder.encode(in);
      if (asn1Encoding == null) {
        throw new CMSParsingException("Error parsing ASN.1 object!");        
      }
      decode(new ByteArrayInputStream(asn1Encoding));
    }
    catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Creates a new EncryptedContentInfo from the DER encoding read from in.
   *
   * @param in the <code>InputStream</code> from which the
   *  EncryptedContentInfo is to be read.
   *
   * @exception IOException If an I/O error occurs
   * @exception CMSParsingException in case of parsing errors (for example if the
   * specified structure is not a valid EncryptedContentInfo).
   */
  public EncryptedContentInfo (InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Creates new EncryptedContentInfo using the given content type and the 
   * binary content data.
   * 
   * @param contentType The OID of the content type.
   * @param encContent The binary content data.
   */
  public EncryptedContentInfo (ObjectID contentType, byte[] encContent) {
    this();
    // The array is kept by reference. Until an algorithm is set by setupCipher, toASN1Object
    // throws.
    encryptedContent = encContent;
    this.contentType_ = contentType;
  }
  
  /**
   * Creates new EncryptedContentInfo using the given algorithm
   * and content type.
   * @param contentType The OID of the content type.
   * @param algorithm The content encryption algorithm.
   */
  public EncryptedContentInfo (ObjectID contentType, AlgorithmID algorithm) {
    this();
    contentType_ = contentType;
    contentEncryptionAlgorithm_ = algorithm;
  }

  /**
   * Creates a new EncryptedContentInfo out of given ASN.1 structure.
   * @param rawEncCI The ASN.1 object to be parsed and read.
   * @exception CMSParsingException If the ASN.1 content is not a valid EncryptedContentInfo.
   */
  public EncryptedContentInfo (ASN1Object rawEncCI)
    throws CMSParsingException {
    this();
    decode(rawEncCI);
  }


  /**
   * Creates a new EncryptedContentInfo from a parsed EncryptedContentInfoStream,
   * reading its encrypted content into memory.
   * @param eci The parsed EncryptedContentInfoStream.
   * @exception IOException If the encrypted content cannot be read.
   */
  EncryptedContentInfo (EncryptedContentInfoStream eci) throws IOException {
    this();
    // The type and the algorithm reference are taken over; the cipher, provider state and block
    // size are not.
    contentType_ = eci.getContentType();
    contentEncryptionAlgorithm_ = eci.getContentEncryptionAlgorithm();
    if (eci.encryptedInput != null) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // Reading drains eci's stream, so eci cannot supply the content afterwards.
      new StreamCopier(eci.encryptedInput, os).copyStream();
      encryptedContent = os.toByteArray();
    }
  }

  /**
   * Constructor only to use externally in the subclasses.
   */
  protected EncryptedContentInfo () {
  }
}
