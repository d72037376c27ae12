package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CipherInputStream;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Represents the <code>EncrypedContentInfo</code> type
 * introduced in PKCS#7, which define the encrypted content together with some additional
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
 * This class differs from {@link EncryptedContentInfo} in that 
 * it allows the content to be specified as an <code>InputStream</code>.<br>
 * 
 * The <code>getInputStream()</code> method returns a CipherInputStream which wraps
 * the content <code>InputStream</code>, using the cipher set up by
 * <code>setupCipher()</code>.
 */
public class EncryptedContentInfoStream {

  /**
   * If an encrypted input stream is set, this value indicates the
   * block size used for splitting the stream into chunks for writing out the octetsrings
   * in DER-coding. If this value is <= 0, no block size is used.
   */
  protected int blockSize_ = -1;

  /**
   * Cipher used for encryption or decryption.
   */
  protected Cipher cipher_;

  /**
   * The {@link SecurityProvider} needed in order to create 
   * the {@link Cipher}.
   */
  protected SecurityProvider securityProvider_;

  /**
   * Algorithm OID of the content encryption algorithm.
   */
  protected AlgorithmID contentEncryptionAlgorithm_;

  /**
   * Content type OID of the data.
   */
  protected ObjectID contentType_;

  // the content
  InputStream encryptedInput;

  /**
   * The debug flag is read once, when the class is loaded.
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * Write the encoded version of this <code>EncryptedContentInfoStream</code> 
   * to the given <code>OutputStream</code>.
   * 
   * @param out the <code>OutputStream</code> where to write the encoded description
   *                             to.
   * @exception IOException    If an I/O error occurs
   * @exception CMSException    If the ASN.1 object cannot be created due to erroneous
   *                           content of this object.
   */
  public void writeTo (OutputStream out) throws CMSException, IOException {
    DerCoder.encodeTo(toASN1Object(), out);
  }

  /**
   * Short description about this object.
   */
  public String toString () {
    StringBuffer buffer = new StringBuffer();

    // contentType_ must be set or this throws a NullPointerException. A missing algorithm is
    // printed as "null".
    buffer.append("ContentType: " + contentType_.getName() + "\n");
    buffer.append("contentEncryptionAlgorithm: " + contentEncryptionAlgorithm_ +
              "\n");

    return  buffer.toString();
  }

  /**
   * Creates the an ASN.1 object from the values of this
   * object.
   *
   * @exception CMSException If the creation of the ASN.1 object fails for some reason.
   */
  public ASN1Object toASN1Object ()
    throws CMSException
  {
    // check if all necessary fields are set
    if (contentType_ == null) {
      throw new CMSException("contentType field not set!");
    }
    if (contentEncryptionAlgorithm_ == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    // Length form is always indefinite, since the content comes from a stream of unknown length.
    ConstructedType result = new SEQUENCE(true);
    result.addComponent(contentType_);
    result.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    try {
      if (encryptedInput!= null) {
        OCTET_STRING encryptedContentTree = null;

        if (blockSize_ > 0) {
          if (cipher_ != null) {
            // The content is encrypted while the OCTET STRING reads it. The field itself is
            // replaced by the wrapped stream, so every further call adds another cipher layer; run
            // this once per setup.
            encryptedInput = new CipherInputStream(encryptedInput, cipher_, blockSize_);
          }
          encryptedContentTree = new OCTET_STRING(encryptedInput, blockSize_);
        } else {
          if (cipher_ != null) {
            // With no block size, the cipher stream is given 1024 as its chunk size.
            encryptedInput = new CipherInputStream(encryptedInput, cipher_, 1024);
          }
          encryptedContentTree = new OCTET_STRING(encryptedInput);
        }
              
        result.addComponent(new CON_SPEC(0, encryptedContentTree, true));
      }
    }
    catch (Exception ex) {
      // Any failure, including cipher errors, becomes a CMSException that keeps only the message.
      throw new CMSException(ex.getMessage());
    }
    
    return  result;
  }

  /**
   * Setup this EncryptedContentInfo object for decrypting data
   * with the content encryption algorithm of this object.
   * 
   * @param key    The key used for decryption.
   * @param aps The parameters for the algorithm.
   *
   * @exception InvalidAlgorithmParameterException   If the given algorithm parameters are
   *                                                 invalid for the specified algorithm.
   * @exception InvalidKeyException     If the given key is invalid for the specified algorithm.
   * @exception NoSuchAlgorithmException If the algorithm is unknown or not
   *                                     supported.
   */
  public void setupCipher (Key key, AlgorithmParameterSpec aps)
    throws InvalidAlgorithmParameterException, InvalidKeyException, 
      NoSuchAlgorithmException
  {
    // The algorithm is taken from decoding or from the constructor. The cipher only takes effect
    // once getInputStream or toASN1Object is called.
    cipher_ = securityProvider_.getCipher(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, key, aps);
  }
  
  /**
   * Setup this EncryptedContentInfo object for decrypting data
   * with the content encryption algorithm of this object.
   * 
   * @param key    The key used for decryption.
   * @param ap The parameters for the algorithm.
   *
   * @exception InvalidAlgorithmParameterException   If the given algorithm parameters are
   *                                                 invalid for the specified algorithm.
   * @exception InvalidKeyException     If the given key is invalid for the specified algorithm.
   * @exception NoSuchAlgorithmException If the algorithm is unknown or not
   *                                     supported.
   */
  public void setupCipher (Key key, AlgorithmParameters ap)
    throws InvalidAlgorithmParameterException, InvalidKeyException, 
      NoSuchAlgorithmException
  {
    cipher_ = securityProvider_.getCipher(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, key, ap);
  }

  /**
   * Sets this EncryptedContentInfo object up for decrypting
   * data using the given key.
   * The algorithm parameters are taken from the contentEncryptionAlgorithm field,
   * if available.
   * 
   * @param key The symmetric key used for decrypting.
   * @exception CMSException If the algorithm parameters do not fit the algorithm.
   * @exception InvalidKeyException if <code>key</code> does not match with the algorithm
   * specified by this <code>EncryptedContentInfo</code>'s contentEncryptionAlgorithm field
   * @exception NoSuchAlgorithmException if the algorithm specified by the contentEncryptionAlgorithm field
   * is unknown or unsupported.
   */
  public void setupCipher (Key key) throws CMSException, InvalidKeyException, NoSuchAlgorithmException {
    AlgorithmParameters aps = null;
    try {
      // The parameters are derived from the stored algorithm identifier.
      aps = securityProvider_.getAlgorithmParameters(contentEncryptionAlgorithm_);
    }
    catch (Exception ex) {
      // Any failure, including an identifier without parameters, falls back to null parameters.
      aps = null;
    }
    try {
      setupCipher(key, aps);
    }
    catch (InvalidAlgorithmParameterException ex) {
      // The original exception and its message are not kept.
      throw new CMSException("Wrong algorithm parameter!");
    }
  }
  
  /**
   * Sets this EncryptedContentInfo object up for encrypting
   * data using the given parameters.
   * <p> 
   * @param algorithm The {@link AlgorithmID} identifying the algorithm 
   * which is to be used for encryption. 
   * @param key The symmetric key which is to be used for
   * encrypting.
   * @param aps The {@link java.security.spec.AlgorithmParameterSpec AlgorithmParameterSpec} for the 
   * algorithm.
   * @exception InvalidAlgorithmParameterException If the {@link java.security.spec.AlgorithmParameterSpec AlgorithmParameterSpec}
   * is invalid for the algorithm.
   * @exception InvalidKeyException If the <code>key</code> does not match with the given algorithm.
   * @exception NoSuchAlgorithmException If <code>algorithm</code> is unknown.
   */
  public void setupCipher (AlgorithmID algorithm, Key key,
                           AlgorithmParameterSpec aps)
    throws InvalidAlgorithmParameterException, InvalidKeyException,
    NoSuchAlgorithmException
  {
    // A clone is stored, so this object does not hold the caller's AlgorithmID instance.
    contentEncryptionAlgorithm_ = (AlgorithmID) algorithm.clone();
    cipher_ = securityProvider_.getCipher(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, key, aps);
  }
  
  /**
   * Sets this EncryptedContentInfo object up for encrypting
   * data using the given parameters.
   * <p> 
   * @param algorithm The {@link AlgorithmID} identifying the algorithm 
   * which is to be used for encryption. 
   * @param key The symmetric key which is to be used for
   * encrypting.
   * @param ap The {@link java.security.AlgorithmParameters AlgorithmParameters} for the 
   * algorithm.
   * @exception InvalidAlgorithmParameterException If the 
   * {@link java.security.AlgorithmParameters AlgorithmParameters} object
   * is invalid for the algorithm.
   * @exception InvalidKeyException If the <code>key</code> does not match with the given algorithm.
   * @exception NoSuchAlgorithmException If <code>algorithm</code> is unknown or unsupported.
   */
  public void setupCipher (AlgorithmID algorithm, Key key,
                           AlgorithmParameters ap)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    contentEncryptionAlgorithm_ = (AlgorithmID) algorithm.clone();
    cipher_ = securityProvider_.getCipher(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, key, ap);
  }

  /**
   * Setup this EncryptedContentInfo object for encrypting. This method
   * will setup the encryption algorithm and and create a random key.
   * 
   * @param algorithm The {@link AlgorithmID} identifying the algorithm
   * for which a key has to be created.
   * @param keySize The key size for the key to be created
   * @return The created key.
   * @exception NoSuchAlgorithmException If the algorithm specified in <code>algorithm</code>
   * is not supported by the used security provider.
   */
  public SecretKey setupCipher (AlgorithmID algorithm, int keySize)
    throws NoSuchAlgorithmException
  {
    // A keySize of -1, passed by the overload below, requests the default size.
    SecretKey keyOut = securityProvider_.getKeyGenerator(algorithm, keySize).generateKey();

    try {
      // The cast selects the AlgorithmParameterSpec overload; a bare null would be ambiguous
      // between the two three-argument methods.
      setupCipher(algorithm, keyOut, ((AlgorithmParameterSpec)null));
    }
    catch (InvalidKeyException ex) {
      // The key was generated for this very algorithm, so a mismatch is treated as an internal
      // error.
      throw new InternalErrorException
        ("Internal Key problem.");
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InternalErrorException
        ("We don't set an AlgorithmParameter.");
    }

    return  keyOut;
  }


  /**
   * Setup this EncryptedContentInfo object for encrypting. This method
   * will setup the encryption algorithm and and create a random key
   * of the default key size.
   * 
   * @param algorithm The AlgorithmID identifying the algorithm
   * for which a key has to be created.
   * @return The created key.
   * @exception NoSuchAlgorithmException If the given algorithm is unknown
   *                               or does not provide a suitable key.
   */
  public SecretKey setupCipher (AlgorithmID algorithm)
    throws NoSuchAlgorithmException
  {
    return  setupCipher(algorithm, -1);
  }

  /**
   * Sets the block size for writing the encrypted data stream to an OutputStream.
   * If this value is <= 0, no block size is used.
   * 
   * @param blocksize The block size in bytes to be used for the writing process.
   */
  public void setBlockSize (int blocksize) {
    // The value is not checked; values <= 0 select the unchunked encoding.
    blockSize_ = blocksize;
  }
  
  /**
   * Checks if this object has any binary content.
   * @return If this object has any binary content, then <code>true</code> is returned;
   * else <code>false</code> is returned.
   */
  public boolean hasContent () {
	  if (encryptedInput == null) return false;
	  return true;
  }


  /**
   * Returns the content, run through the cipher, as an <code>InputStream</code>.
   * 
   * @return The content as an <code>InputStream</code>. If no content is available,
   * then <code>null</code> is returned.
   * @exception InternalErrorException If the cipher of this EncryptedContentInfo object
   *                                  has not been set up yet.
   */
  public InputStream getInputStream () {
    
    // The cipher is checked before the content, so without a setup this throws even when there is
    // no content.
    if (cipher_ == null) {
      throw new InternalErrorException("Cipher yet not initialized!");
    }
    
    if (encryptedInput == null) return null;
    // Every call wraps the same encryptedInput and shares cipher_. Bytes read through one returned
    // stream are gone for the others.
    return new CipherInputStream(encryptedInput, cipher_);
  }

  /**
   * Returns the contentType.
   * 
   * @return the contentType.
   */
  public ObjectID getContentType () {
    return  contentType_;
  }

  /**
   * Return the used content encryption algorithm.
   * @return The <code>AlgorithmID</code> of the used content encryption 
   * algorithm.
   */
  public AlgorithmID getContentEncryptionAlgorithm () {
    return  contentEncryptionAlgorithm_;
  }
  
  /**
   * Gets the block size used for writing the data to an OutputStream.
   * 
   * @return The block size used for writing.
   */
  public int getBlockSize () {
    return  blockSize_;
  }

  /**
   * Decodes the given DER-encoded stream to this EncryptedContentInfo,
   * but does not decrypt the binary content data.
   *
   * @param in The input stream where to read the DER object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException in case of parsing errors (for example if the
   * specified structure is not a valid EncryptedContentInfo).
   */
  protected void decode (InputStream in) throws CMSParsingException, IOException {
    DerInputStream sequence = null;
    // An existing DerInputStream is used directly, without being wrapped again.
    if (in instanceof DerInputStream) {
      sequence = ((DerInputStream) in).readSequence();
    } else {
      sequence = (new DerInputStream(in)).readSequence();
    }

    // content type field
    contentType_ = sequence.readObjectID();
    // content encryption algorithm
    contentEncryptionAlgorithm_ = new AlgorithmID(sequence);
    
    // get content data. It is optional!
    if (sequence.nextTag() == -1) return;

    // The argument 4 is the OCTET STRING tag that the implicit [0] stands for. Any tag number
    // other than 0 is rejected.
    if (sequence.readContextSpecific(4) != 0) {
      throw new IOException("Error parsing encrypted content!");
    }

    // The content is left encrypted; decryption happens only through setupCipher and
    // getInputStream.
    encryptedInput = sequence.readOctetString();
  }

  /**
   * Constructor only to create from an ASN.1 object
   * or from an DerInputStream. 
   */
  protected EncryptedContentInfoStream () {
    // Every constructor passes through here, so securityProvider_ is set before any setupCipher
    // call.
    securityProvider_ = SecurityProvider.getSecurityProvider();
  }

  /**
   * Creates a new EncryptedContentInfo from the DER encoding read from in.
   * If the content was encrypted with the algorithm
   * that is stored in the EncryptedContentInfo object,
   * the decryption can be setup by using the method setupCipher(key).
   *
   * @param in the <code>InputStream</code> from which the
   *  EncryptedContentInfo is to be read.
   * @exception IOException If an I/O error occurs
   * @exception CMSParsingException in case of parsing errors (for example if the
   * specified structure is not a valid EncryptedContentInfo).
   */
  public EncryptedContentInfoStream (InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Creates new EncryptedContentInfoStream using the given content type and the 
   * content data stream.
   * 
   * @param contentType The OID of the content type.
   * @param encInput The stream from which the content data can be read.
   */
  public EncryptedContentInfoStream (ObjectID contentType, InputStream encInput) {
    this();
    this.encryptedInput = encInput;
    this.contentType_ = contentType;
  }
  
  /**
   * Creates new EncryptedContentInfo using the given content type and
   * content encryption algorithm.
   * @param contentType The OID of the content type.
   * @param contentEncryptionAlgorithm The content encryption algorithm.
   */
  public EncryptedContentInfoStream (ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
    this();
    this.contentType_ = contentType;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }
}
