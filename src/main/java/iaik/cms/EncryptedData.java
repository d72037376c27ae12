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
 * This class represents the CMS EncryptedData object with the content held
 * in memory. For more details see
 * {@link iaik.cms.EncryptedDataStream EncryptedDataStream}.
 * <p>
 * The content is encrypted with a key derived from a password. After parsing,
 * {@link #setupCipher(char[]) setupCipher} with the password decrypts the
 * content, which {@link #getContent() getContent} returns.
 *
 * @see iaik.cms.EncryptedDataStream
 */
public class EncryptedData extends EncryptedDataStream implements Content {

  /**
   * Creates an EncryptedData for the content of type Data, encrypted with a
   * key derived from the password.
   *
   * @param content the content to be encrypted
   * @param pbeAlgorithm the PBE algorithm, e.g. pbeWithMD5AndDES_CBC
   * @param password the password
   * @exception NoSuchAlgorithmException if the PBE algorithm is not supported
   * @exception CMSException if the key or the cipher cannot be set up
   */
  public EncryptedData(byte[] content, AlgorithmID pbeAlgorithm, char[] password)
      throws NoSuchAlgorithmException, CMSException {
    this(ObjectID.cms_data, content, pbeAlgorithm, password);
  }

  /**
   * Creates an EncryptedData for the content of the given type, encrypted
   * with a key derived from the password.
   *
   * @param contentType the type of the content
   * @param content the content to be encrypted
   * @param pbeAlgorithm the PBE algorithm, e.g. pbeWithMD5AndDES_CBC
   * @param password the password
   * @exception NoSuchAlgorithmException if the PBE algorithm is not supported
   * @exception CMSException if the key or the cipher cannot be set up
   */
  public EncryptedData(ObjectID contentType, byte[] content, AlgorithmID pbeAlgorithm,
                       char[] password)
      throws NoSuchAlgorithmException, CMSException {
    // this() leaves blockSize_ at -1, so the encoding is definite length by default. The content
    // info must be set before setupCipher, which works on it.
    this();
    this.encryptedContentInfo_ = new EncryptedContentInfo(contentType, content);
    setupCipher(pbeAlgorithm, password);
  }

  /**
   * Creates an EncryptedData from the given BER encoding.
   *
   * @param is the BER encoded EncryptedData
   * @exception CMSParsingException if the encoding is not an EncryptedData
   * @exception IOException if reading fails
   */
  public EncryptedData(InputStream is) throws CMSParsingException, IOException {
    this();
    decode(is);
  }

  /**
   * Creates an EncryptedData from the given ASN.1 object.
   *
   * @param obj the EncryptedData as ASN1Object
   * @exception CMSParsingException if the object is not an EncryptedData
   */
  public EncryptedData(ASN1Object obj) throws CMSParsingException {
    this();
    decode(obj);
  }

  /**
   * Creates a new empty EncryptedData object.
   */
  protected EncryptedData() {
  }

  /**
   * Decodes an EncryptedData from the given stream and reads the
   * encrypted content into memory.
   *
   * @param is the BER encoded EncryptedData
   * @exception CMSParsingException if the encoding is not an EncryptedData
   * @exception IOException if reading fails
   */
  public void decode(InputStream is) throws CMSParsingException, IOException {
    super.decode(is);
    // super.decode must run first. It parses the header and installs the EOF listener on the
    // encrypted input. Only then is that content info wrapped into the in-memory
    // EncryptedContentInfo.
    this.encryptedContentInfo_ = new EncryptedContentInfo(this.encryptedContentInfo_);
  }

  /**
   * Decodes an EncryptedData from the given ASN.1 object.
   *
   * @param obj the EncryptedData as ASN1Object
   * @exception CMSParsingException if the object is not an EncryptedData
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // The ASN1Object is DER-encoded again and parsed by the stream path, so both decode variants
      // share one parser. IOException becomes CMSParsingException because this signature does not
      // declare IOException.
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
   * @exception CMSException if no content is set or encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or below falls back to blockSize_. If that is also zero or below (the default -1), the
    // object stays definite length. For example, setBlockSize(1024) gives indefinite length, while
    // the default gives definite length.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }
    ASN1Object obj = super.toASN1Object(blockSize);
    obj.setIndefiniteLength(blockSize > 0);
    return obj;
  }

  /**
   * Gets the DER-encoded representation of this EncryptedData.
   *
   * @return the encoding
   * @exception CMSException if encoding fails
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
   * been set up by {@link #setupCipher(char[]) setupCipher}.
   *
   * @return the content
   */
  public byte[] getContent() {
    // The cast relies on every constructor and decode storing an EncryptedContentInfo rather than
    // the plain stream variant.
    return ((EncryptedContentInfo) this.encryptedContentInfo_).getContent();
  }

}
