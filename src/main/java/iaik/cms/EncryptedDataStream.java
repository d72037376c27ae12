package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * This class represents the CMS EncryptedData content type, with the
 * content given as a stream. The content is encrypted with a key derived
 * from a password (password based encryption, e.g. pbeWithMD5AndDES_CBC).
 *
 * <pre>
 * EncryptedData ::= SEQUENCE {
 *   version CMSVersion,
 *   encryptedContentInfo EncryptedContentInfo,
 *   unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 * To encrypt, create an EncryptedDataStream from the content, the PBE
 * algorithm and the password and write it with <code>writeTo</code>.
 * To decrypt, parse the encoding with {@link #EncryptedDataStream(InputStream)},
 * call {@link #setupCipher(char[]) setupCipher} with the password and read
 * the content from {@link #getInputStream() getInputStream}.
 *
 * @see iaik.cms.EncryptedData
 */
public class EncryptedDataStream implements EOFListener, ContentStream {

  /**
   * The version (syntax version number).
   */
  protected int version_ = 0;

  /**
   * The encrypted content info.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * The optional unprotected attributes.
   */
  protected Attribute[] unprotectedAttrs_;

  /**
   * The block size for encoding.
   */
  protected int blockSize_;

  /**
   * The inner stream of the parsed EncryptedData sequence. It is kept so notifyEOF can read the
   * unprotected attributes that follow the encrypted content.
   */
  private DerInputStream derInput;

  /**
   * The length of the salt of the PBE parameters.
   */
  private static final int SALT_LENGTH = 8;

  /**
   * The iteration count of the PBE parameters.
   */
  private static final int ITERATION_COUNT = 2000;

  /**
   * Caches the Attribute class, which is loaded on first use by classForName.
   */
  static Class attributeClass;

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException cnfe) {
      // ClassNotFoundException is checked, so it is turned into an unchecked NoClassDefFoundError
      // for callers that cannot declare it.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Writes the DER-encoded representation of this object to the given output stream.
   *
   * @param os an output stream that receives the DER-encoded representation
   *    of this object.
   * @param blockSize the block size to be used for encoding. A block size of
   *    zero or below means to use the block size set for this object.
   * @exception IOException if writing or encrypting fails.
   */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      // CMSException is rethrown as IOException because writeTo only declares IOException.
      // Encryption of the content can happen while writing, so its errors also surface here.
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Returns a string representation of this object.
   *
   * @param verbose whether to include the unprotected attributes
   */
  public String toString(boolean verbose) {
    StringBuffer b = new StringBuffer();

    b.append("Version: " + version_ + "\n");
    b.append("EncryptedContentInfo: {\n");
    // Concatenation prints "null" when no content info is set, rather than failing.
    b.append(encryptedContentInfo_ + "}");
    if (unprotectedAttrs_ != null) {
      if (verbose) {
        b.append("\nunprotected attributes:\n");
        for (int i = 0; i < unprotectedAttrs_.length; i++) {
          b.append(unprotectedAttrs_[i].toString());
        }
      } else {
        b.append("\nunprotected attributes: " + unprotectedAttrs_.length);
      }
    }

    return b.toString();
  }

  /**
   * Returns a string representation of this object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Creates an ASN1Object from this object including the encrypted content.
   *
   * @param blockSize the block size to use for encoding. A block size of
   *     zero or below means to use the block size set for this object.
   * @return the resulting ASN1Object.
   * @exception CMSException if no content is set or encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or below means use blockSize_, which is -1 unless setBlockSize was called.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    if (encryptedContentInfo_ == null) {
      throw new CMSException("No encrypted content info set!");
    }
    // The block size is passed to the content info before its ASN.1 object is built, so the
    // encrypted content is encoded with it.
    encryptedContentInfo_.setBlockSize(blockSize);

    SEQUENCE container = new SEQUENCE(true);
    try {
      container.addComponent(new INTEGER(version_));
      container.addComponent(encryptedContentInfo_.toASN1Object());

      // A null or empty attribute array writes no [1] field at all. An empty SET is never encoded.
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object aset = ASN.createSetOf(unprotectedAttrs_);
        // The attributes are written under context-specific tag 1, the IMPLICIT [1] of the syntax.
        // notifyEOF accepts only this tag when parsing.
        container.addComponent(new CON_SPEC(1, aset, true));
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

    return container;
  }

  /**
   * Creates an ASN1Object from this object including the encrypted content,
   * using the block size set for this object.
   *
   * @return the resulting ASN1Object.
   * @exception CMSException if no content is set or encoding fails.
   */
  public ASN1Object toASN1Object() throws CMSException {
    // -1 selects the block size set for this object.
    return toASN1Object(-1);
  }

  /**
   * Creates the PBE key from the given password.
   *
   * @param password the password
   * @param pbeAlgorithm the PBE algorithm
   * @return the PBE key
   * @exception NoSuchAlgorithmException if the PBE algorithm is not supported
   * @exception InvalidKeyException if the key cannot be created
   */
  private Key createPBEKey(char[] password, AlgorithmID pbeAlgorithm)
      throws NoSuchAlgorithmException, InvalidKeyException {
    try {
      return SecurityProvider.getSecurityProvider().getPBEKey(password, pbeAlgorithm);
    } catch (NoSuchAlgorithmException ex) {
      // NoSuchAlgorithmException passes through unchanged, so callers can tell an unsupported
      // algorithm apart from other key failures. Those failures become InvalidKeyException.
      throw ex;
    } catch (Exception ex) {
      throw new InvalidKeyException("Cannot create PBE key: " + ex.getMessage());
    }
  }

  /**
   * Sets up the content encryption with a key derived from the given password.
   * A random salt is created and written with the iteration count into the
   * parameters of the PBE algorithm.
   *
   * @param pbeAlgorithm the PBE algorithm used for content encryption
   * @param password the password
   * @exception NoSuchAlgorithmException if the PBE algorithm is not supported
   * @exception CMSException if the key or the cipher cannot be set up
   */
  protected void setupCipher(AlgorithmID pbeAlgorithm, char[] password)
      throws NoSuchAlgorithmException, CMSException {
    // A fresh random salt of SALT_LENGTH (8) bytes on every call means the same password derives a
    // different key each time.
    byte[] salt = new byte[SALT_LENGTH];
    SecurityProvider.getSecurityProvider().getSecureRandom().nextBytes(salt);

    // PBEParameter ::= SEQUENCE { salt OCTET STRING, iterationCount INTEGER }
    AlgorithmID algorithm = (AlgorithmID) pbeAlgorithm.clone();
    SEQUENCE pbeParameter = new SEQUENCE();
    pbeParameter.addComponent(new OCTET_STRING(salt));
    pbeParameter.addComponent(new INTEGER(ITERATION_COUNT));
    // Salt and iteration count must be stored in the algorithm parameters. When decrypting,
    // setupCipher(char[]) recovers them from these parameters to derive the same key.
    algorithm.setParameter(pbeParameter);

    try {
      Key key = createPBEKey(password, algorithm);
      // The same salt and ITERATION_COUNT (2000) go to the cipher as PBEParameterSpec, matching
      // what was written into the parameters.
      encryptedContentInfo_.setupCipher(algorithm, key,
          new PBEParameterSpec(salt, ITERATION_COUNT));
    } catch (InvalidKeyException ex) {
      throw new CMSException("Cannot set up content encryption: " + ex.getMessage());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new CMSException("Cannot set up content encryption: " + ex.getMessage());
    }
  }

  /**
   * Sets up the content decryption with a key derived from the given password.
   * Salt and iteration count are taken from the parameters of the content
   * encryption algorithm. Afterwards the content can be read from
   * {@link #getInputStream() getInputStream}.
   *
   * @param password the password
   * @exception InvalidKeyException if the key cannot be created from the password
   * @exception NoSuchAlgorithmException if the PBE algorithm is not supported
   * @exception CMSException if the PBE parameters are invalid or decryption fails
   */
  public void setupCipher(char[] password)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // The algorithm comes from the parsed content info and carries the salt and iteration count
    // written at encryption.
    AlgorithmID algorithm = encryptedContentInfo_.getContentEncryptionAlgorithm();
    Key key = createPBEKey(password, algorithm);

    try {
      PBEParameterSpec pbeSpec = null;
      ASN1Object parameter = algorithm.getParameter();
      // If the parameters are absent or not a SEQUENCE, pbeSpec stays null and the cipher is set
      // up with a null spec.
      if ((parameter != null) && parameter.isA(ASN.SEQUENCE)) {
        // A salt component whose value is not a byte[] raises ClassCastException, not
        // CodingException.
        byte[] salt = (byte[]) parameter.getComponentAt(0).getValue();
        // BigInteger.intValue keeps only the low 32 bits, so a count beyond int range arrives
        // changed.
        int iterationCount = ((BigInteger) parameter.getComponentAt(1).getValue()).intValue();
        pbeSpec = new PBEParameterSpec(salt, iterationCount);
      }
      encryptedContentInfo_.setupCipher(key, pbeSpec);
    } catch (CodingException ex) {
      throw new CMSException("Invalid PBE parameters: " + ex.getMessage());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new CMSException("Cannot decrypt content: " + ex.getMessage());
    }
  }

  /**
   * Sets the unprotected attributes for this encrypted data.
   *
   * @param attrs the unprotected attributes.
   */
  public void setUnprotectedAttributes(Attribute[] attrs) {
    this.unprotectedAttrs_ = attrs;
    // Version 2 is set on every call, also for null or empty arrays, although toASN1Object then
    // writes no attributes.
    this.version_ = 2;
  }

  /**
   * Gets the unprotected attributes for this encrypted data.
   * When parsing, they are available once the content has been read.
   *
   * @return the unprotected attributes.
   */
  public Attribute[] getUnprotectedAttributes() {
    return this.unprotectedAttrs_;
  }

  /**
   * Sets the block size to be used for encoding.
   *
   * @param blockSize the block size to be used for encoding. A block size
   *     of zero or below means encoding with definite length.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize_ = blockSize;
  }

  /**
   * Gets the block size used for encoding.
   *
   * @return the block size
   */
  public int getBlockSize() {
    return this.blockSize_;
  }

  /**
   * Parses the unprotected attributes once the encrypted content has been read.
   *
   * @exception IOException if the unprotected attributes cannot be parsed
   */
  public void notifyEOF() throws IOException {
    // When no context-specific field follows the content, unprotectedAttrs_ stays unchanged, which
    // after decode means null.
    if (this.derInput.nextIsContextSpecific()) {
      try {
        // Parse the unprotectedAttributes (implicitly tagged SET OF):
        int tag = this.derInput.readContextSpecific(17);
        // Tag 1 is the only tag the EncryptedData syntax defines after the content info. Any other
        // tag is rejected.
        if (tag == 1) {
          this.unprotectedAttrs_ = (Attribute[])ASN.parseSequenceOf(DerCoder.decode(this.derInput), attributeClass != null?attributeClass : (attributeClass = classForName("iaik.asn1.structures.Attribute")));
        }
        else {
          throw new IOException("Error parsing unprotected attributes. Invalid tag: "+tag);
        }
      } catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: "+ex.getMessage());
      }
    }
  }

  /**
   * Gets the CMS version of the EncryptedData (0, or 2 with unprotected attributes).
   *
   * @return the CMS version of the EncryptedData.
   */
  public int getVersion() {
    return this.version_;
  }

  /**
   * Gets an input stream for the decrypted content.
   * The cipher must have been set up by {@link #setupCipher(char[]) setupCipher}.
   *
   * @return the decrypted content
   */
  public InputStream getInputStream() {
    return this.encryptedContentInfo_.getInputStream();
  }

  /**
   * Gets the encrypted content info for this encrypted data.
   *
   * @return the encrypted content info.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return this.encryptedContentInfo_;
  }

  /**
   * Returns the content type of this object.
   *
   * @return ObjectID.cms_encryptedData
   */
  public ObjectID getContentType() {
    return ObjectID.cms_encryptedData;
  }

  /**
   * Decodes an EncryptedData from the given stream. The encrypted content is
   * not read; the unprotected attributes are parsed once it has been read.
   *
   * @param is the BER encoded EncryptedData
   * @exception CMSParsingException if the encoding is not an EncryptedData
   * @exception IOException if reading fails
   */
  public void decode(InputStream is) throws CMSParsingException, IOException {
    // Wraps plain streams, because the parsing below needs the DerInputStream methods.
    if (!(is instanceof DerInputStream)) {
      is = new DerInputStream(is);
    }
    DerInputStream in = ((DerInputStream)is).readSequence();

    // tag 6: OBJECT IDENTIFIER of an enclosing ContentInfo
    if (in.nextTag() == 6) {
      ObjectID oid = in.readObjectID();
      if (!oid.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      in = in.readContextSpecific().readSequence();
    }

    //1. read version
    this.version_ = in.readInteger().intValue();
    //2. read encryptedContentInfo
    this.encryptedContentInfo_ = new EncryptedContentInfoStream(in);
    //3. unprotectedAttributes are parsed once the content has been read
    this.derInput = in;
    // With no encrypted content stream, nothing else has to be read first, so the attributes are
    // parsed right away. Otherwise the stream is wrapped so notifyEOF runs once the content has
    // been read to its end. Until then getUnprotectedAttributes returns null.
    if (this.encryptedContentInfo_.encryptedInput == null) {
      notifyEOF();
    } else {
      this.encryptedContentInfo_.encryptedInput = new NotifyEOFInputStream(this.encryptedContentInfo_.encryptedInput);
      ((NotifyEOFInputStream)this.encryptedContentInfo_.encryptedInput).addEOFListener(this);
    }
  }

  /**
   * Creates an EncryptedDataStream from the given BER encoding.
   *
   * @param encodedInput the BER encoded EncryptedData
   * @exception CMSParsingException if the encoding is not an EncryptedData
   * @exception IOException if reading fails
   */
  public EncryptedDataStream(InputStream encodedInput) throws CMSParsingException, IOException {
    this();
    decode(encodedInput);
  }

  /**
   * Creates an EncryptedDataStream for the content of type Data read from the
   * given stream, encrypted with a key derived from the password.
   *
   * @param is the content
   * @param pbeAlgorithm the PBE algorithm, e.g. pbeWithMD5AndDES_CBC
   * @param password the password
   * @exception NoSuchAlgorithmException if the PBE algorithm is not supported
   * @exception CMSException if the key or the cipher cannot be set up
   */
  public EncryptedDataStream(InputStream is, AlgorithmID pbeAlgorithm, char[] password)
      throws NoSuchAlgorithmException, CMSException {
    this(ObjectID.cms_data, is, pbeAlgorithm, password);
  }

  /**
   * Creates an EncryptedDataStream for the content of the given type read from
   * the given stream, encrypted with a key derived from the password.
   *
   * @param contentType the type of the content
   * @param is the content
   * @param pbeAlgorithm the PBE algorithm, e.g. pbeWithMD5AndDES_CBC
   * @param password the password
   * @exception NoSuchAlgorithmException if the PBE algorithm is not supported
   * @exception CMSException if the key or the cipher cannot be set up
   */
  public EncryptedDataStream(ObjectID contentType, InputStream is, AlgorithmID pbeAlgorithm,
                             char[] password)
      throws NoSuchAlgorithmException, CMSException {
    this();
    this.encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, is);
    setupCipher(pbeAlgorithm, password);
  }

  /**
   * Creates an empty EncryptedDataStream.
   */
  protected EncryptedDataStream() {
    // -1 means no block size, so encodings are definite length unless setBlockSize gives a
    // positive value.
    this.blockSize_ = -1;
  }

}
