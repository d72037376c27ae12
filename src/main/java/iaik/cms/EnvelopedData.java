package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents the CMS EnvelopedData object with the content held
 * in memory. For more details see
 * {@link iaik.cms.EnvelopedDataStream EnvelopedDataStream}.
 * <p>
 * The content is encrypted with a random content-encryption key, which is
 * encrypted for every recipient (see {@link RecipientInfo RecipientInfo}).
 * A recipient decrypts with one of the <code>setupCipher</code> methods and
 * gets the content by {@link #getContent() getContent}.
 *
 * @see iaik.cms.EnvelopedDataStream
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {

  /**
   * Creates an EnvelopedData for the content of type Data, encrypted
   * with a key of the default length.
   *
   * @param content the content to be enveloped
   * @param encAlg the content encryption algorithm
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported
   */
  public EnvelopedData(byte[] content, AlgorithmID encAlg) throws NoSuchAlgorithmException {
    // Key length -1 selects the default key length of the algorithm.
    this(ObjectID.cms_data, content, encAlg, -1);
  }

  /**
   * Creates an EnvelopedData for the content of type Data, encrypted
   * with a key of the given length.
   *
   * @param content the content to be enveloped
   * @param encAlg the content encryption algorithm
   * @param keyLength the length of the content encryption key in bits,
   *        -1 for the default length of the algorithm
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported
   */
  public EnvelopedData(byte[] content, AlgorithmID encAlg, int keyLength) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, content, encAlg, keyLength);
  }

  /**
   * Creates an EnvelopedData for the content of the given type, encrypted
   * with a key of the given length.
   *
   * @param contentType the type of the content
   * @param content the content to be enveloped
   * @param encAlg the content encryption algorithm
   * @param keyLength the length of the content encryption key in bits,
   *        -1 for the default length of the algorithm
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported
   */
  public EnvelopedData(ObjectID contentType, byte[] content, AlgorithmID encAlg, int keyLength)
      throws NoSuchAlgorithmException {
    // this() leaves blockSize_ at -1. The content info must exist before setupCipher, which
    // creates the content-encryption key on it.
    this();
    this.encryptedContentInfo_ = new EncryptedContentInfo(contentType, content);
    // The returned content-encryption key is kept so it can be encrypted for each recipient.
    this.symmetricKey_ = this.encryptedContentInfo_.setupCipher(encAlg, keyLength);
  }

  /**
   * Creates an EnvelopedData from the given BER encoding.
   *
   * @param is the BER encoded EnvelopedData
   * @exception CMSParsingException if the encoding is not an EnvelopedData
   * @exception IOException if reading fails
   */
  public EnvelopedData(InputStream is) throws CMSParsingException, IOException {
    this();
    decode(is);
  }

  /**
   * Creates an EnvelopedData from the given ASN.1 object.
   *
   * @param obj the EnvelopedData as ASN1Object
   * @exception CMSParsingException if the object is not an EnvelopedData
   */
  public EnvelopedData(ASN1Object obj) throws CMSParsingException {
    this();
    decode(obj);
  }

  /**
   * Creates a new empty EnvelopedData object.
   */
  protected EnvelopedData() {
  }

  /**
   * Decodes an EnvelopedData from the given stream and reads the
   * encrypted content into memory.
   *
   * @param is the BER encoded EnvelopedData
   * @exception CMSParsingException if the encoding is not an EnvelopedData
   * @exception IOException if reading fails
   */
  public void decode(InputStream is) throws CMSParsingException, IOException {
    super.decode(is);
    // super.decode must run first. It parses the structure and installs the EOF listener on the
    // encrypted input. Only then is that content info replaced by the in-memory
    // EncryptedContentInfo.
    this.encryptedContentInfo_ = new EncryptedContentInfo(this.encryptedContentInfo_);
  }

  /**
   * Decodes an EnvelopedData from the given ASN.1 object.
   *
   * @param obj the EnvelopedData as ASN1Object
   * @exception CMSParsingException if the object is not an EnvelopedData
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // The ASN1Object is DER-encoded again and parsed by the stream path, so both decode variants
      // share one parser. IOException becomes CMSParsingException because this signature does not
      // declare it.
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Creates an ASN1Object from this object including the encrypted content.
   * It has definite length unless a block size is given.
   *
   * @param blockSize the block size to use for encoding. A block size of
   *     zero or below means to use the block size set for this object.
   * @return the resulting ASN1Object.
   * @exception CMSException if no recipients are set or encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or below falls back to blockSize_. If that is also zero or below (the default -1), the
    // result stays definite length. A block size of 1024 gives indefinite length.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }
    ASN1Object obj = super.toASN1Object(blockSize);
    obj.setIndefiniteLength(blockSize > 0);
    return obj;
  }

  /**
   * Gets the DER-encoded representation of this EnvelopedData.
   *
   * @return the encoding
   * @exception CMSException if no recipients are set or encoding fails
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // toASN1Object() passes -1, so the block size set on this object decides the length form.
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Gets the content. After parsing it is available once the cipher has
   * been set up by one of the <code>setupCipher</code> methods.
   *
   * @return the content
   */
  public byte[] getContent() {
    // The cast relies on every constructor and decode storing an EncryptedContentInfo rather than
    // the plain stream variant.
    return ((EncryptedContentInfo) this.encryptedContentInfo_).getContent();
  }

}
