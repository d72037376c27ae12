package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * The encrypted content type defined in S/MIME is absolutely compatible
 * with a CMS/PKCS#7 EnvelopedData (CMS/PKCS#7 Enveloped data has been
 * simply reused in S/MIME).
 * The SMimeEncrypted class extends the EnvelopedDataStream to implement the
 * new SMIME features.
 *
 * @see iaik.cms.EnvelopedDataStream
 */
public class SMimeEncrypted extends EnvelopedDataStream {

  /** Debuging on? */
  private static boolean debug = DebugCMS.getDebugMode();


  /**
   * Write the contentinfo of this object to a stream, using
   * blocksize as the length of the EncapsulatedContentInfo octet string.
   *
   * @param out The OutputStream this object is to be written to.
   * @param blocksize The size of the octet string of the EncapsulatedContentInfo
   *  of this object. Use 0 to support Definite Length encoding.
   * @exception IOException
   */
  public void writeTo(OutputStream out, int blocksize) throws IOException {
    // The block size is kept in the field rather than passed on, so it stays in effect for later
    // encodings of this object. 0 selects definite-length encoding.
    this.blockSize_ = blocksize;
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), out);
    } catch (CMSException ce){
      // Only the CMSException's text is carried over. The original exception is not attached as
      // the cause.
      throw new IOException(ce.toString());
    }
  }


  /**
   * Write the contentinfo of this object to a stream, using the default
   * block size of 2048 bytes.
   *
   * @param out The OutputStream this object is to be written to.
   * @exception IOException
   */
  public void writeTo(OutputStream out) throws IOException {
    // 2048 bytes is the same default that toASN1Object() uses for a negative block size.
    writeTo(out, 2048);      // default block size is 2048 bytes
  }


  /**
   * Returns DER encoded version of this Object as ASN1Object.
   *
   * @exception CMSException If errors with the underlying encryption occur.
   */
  public ASN1Object toASN1Object() throws CMSException {

    // A negative size is replaced by 2048 and written back to the field. 0 passes through
    // unchanged and still means definite-length encoding.
    if (blockSize_ < 0) {
      blockSize_ = 2048;
    }
    return toASN1Object(blockSize_);
  }


  /**
   * Returns the recipient info to which the specified cert goes, if any,
   * else it returns -1. If there is more than one, it returns the first.
   *
   * @param cert           The certificate whose corresponding recipientinfo
   *                       indexnumber should be returned.
   * @return               The index of that recipientinfo if it exists,
   *                       else it returns -1.
   */
  public int getRecipientInfoIndex(X509Certificate cert) {
    RecipientInfo ri;
    // Starts at -1 and is raised before each test, so the first recipient info gets index 0.
    int result = -1;

    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements();) {
      result++;
      ri = (RecipientInfo)en.nextElement();
      // A non-null result marks a match. The loop returns at the first match, so later recipient
      // infos for the same certificate are never reported.
      if (ri.isRecipientInfoFor(cert) != null) {
        return result;
      }
    }
    // Also the result for an empty recipient info list.
    return -1;
  }


  /**
   * Returns the symmetric encryption algorithm used to encrypt the
   * data contents.
   *
   * @return The symmetric encryption algorithm.
   */
  public AlgorithmID getEncryptionAlgorithm() {
      return encryptedContentInfo_.getContentEncryptionAlgorithm();
  }


  /**
   * Returns the decrypted symmetric key of this SMimeEncrypted object which
   * was encrypted for the recipientinfo associated with the specified
   * certificate. The certificate is used to choose the Recipient info.
   *
   * @param privKey the private key to use for decryption.
   * @param cert The certificate which identifies the recipient info.
   * @return   A SecretKey object representing the decrypted symmetric key.
   */
  public SecretKey decryptSymmetricKey(Key privKey, X509Certificate cert)
                  throws InvalidKeyException, SMimeException {
    try {
      // InvalidKeyException is rethrown unchanged so callers can tell a wrong key apart from other
      // failures. Every other exception becomes an SMimeException carrying only its message.
      return super.setupCipher(privKey, cert);
    } catch (InvalidKeyException ike) {
      throw ike;
    } catch (Exception e){
      throw new SMimeException("Key/content decryption error: "
                                                + e.getMessage());
    }
  }


  /**
   * Returns the decrypted symmetric key of this SMimeEncrypted object which
   * was encrypted for the recipientinfo with id key_id, if any.
   *
   * @param privKey   the private key to use for decryption.
   * @param key_id    The KeyIdentifier which identifies the recipientinfo.
   * @return          A SecretKey object representing the decrypted symmetric
   *                  key.
   */
  public SecretKey decryptSymmetricKey(Key privKey, KeyIdentifier key_id)
    throws InvalidKeyException, SMimeException {

    try {
      // Same exception mapping as the certificate variant: only InvalidKeyException keeps its
      // type.
      return super.setupCipher(privKey, key_id);
    } catch (InvalidKeyException ike) {
      throw ike;
    } catch (Exception e){
      throw new SMimeException("Key/content decryption error: " + e.getMessage());
    }
  }


  /**
   * Returns the decrypted symmetric key of this SMimeEncrypted object which
   * was encrypted for the recipientinfo with number index, if a
   * Recipient info with that index exits.
   * Otherwise an SMimeException is thrown.
   *
   * @param privKey   the private key to use for decryption.
   * @param index     The number of the recipientinfo, which was used to decrypt.
   * @return          A SecretKey object representing the decrypted symmetric key.
   */
  public SecretKey decryptSymmetricKey(Key privKey, int index)
                                throws InvalidKeyException, SMimeException {

    try {
      // An index with no matching recipient info ends up here as an SMimeException, not as an
      // index exception.
      return super.setupCipher(privKey, index);
    } catch (InvalidKeyException ike) {
      throw ike;
    } catch (Exception e){
      throw new SMimeException("Key/content decryption error: " + e.getMessage());
    }
  }


  /**
   * Decode a DER encoded ContentInfo holding an EnvelopedData from the
   * underlying InputStream.
   *
   * @param is   The InputStream where to read the data from.
   * @exception IOException Will be thrown, if an error occurs reading and
   *             decoding the data from the InputStream.
   */
  public void decode(InputStream is) throws IOException {

    // An existing DerInputStream is used as it is, so reading continues from its current position.
    if (!(is instanceof DerInputStream)) {
      is = new DerInputStream(is);
    }

    DerInputStream seq = ((DerInputStream)is).readSequence();
    // The outer ContentInfo must name EnvelopedData. Any other type is rejected before the content
    // is parsed.
    if (!seq.readObjectID().equals(ObjectID.cms_envelopedData)) {
      throw new IOException("Content type not EnvelopedData!");
    }

    // get "explicit [0] ... " part
    DerInputStream explicitTag = seq.readContextSpecific();
    try {
      // Only CMSParsingException is mapped to IOException here, and its message is dropped.
      super.decode(explicitTag);
    } catch (CMSParsingException ce) {
      throw new IOException("Error parsing enveloped data!");
    }

  }


  /**
   * Add a recipient (mandatory) to this DataStream, using the specified algorithms
   * and key length.
   *
   * @param cert The X509Certificate to identify the recipient.
   * @param keyEncryptionAlgorithm     The keyencryption algorithm identifier.
   * @param keyWrapAlgorithm  The algorithm used to wrap the CEK.
   * @param keyEncryptionKeyLength The bit length of the key encrypting key (KEK).
   * @return the key pair returned when adding the recipient
   * @exception SMimeException
   *
   */
  public KeyPair addRecipient(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm,
             AlgorithmID keyWrapAlgorithm, int keyEncryptionKeyLength)
                                                throws SMimeException {

    KeyAgreeRecipientInfo current_ri = null;
    KeyPair ephemeralKeyPair = null;
    RecipientInfo ri;

    // Looks for an existing key agreement recipient info with the same key encryption and key wrap
    // algorithms, so the new recipient can join it. The first one that accepts the certificate
    // wins.
    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements();) {
      ri = (RecipientInfo)en.nextElement();
      if (ri.getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
        try {
          current_ri = (KeyAgreeRecipientInfo)ri;

          if (current_ri.getKeyEncryptionAlgorithm().equals(keyEncryptionAlgorithm) &&
              current_ri.getKeyWrapAlgorithm().equals(keyWrapAlgorithm)) {
          // If this throws, ephemeralKeyPair stays null and the search moves on to the next
          // candidate.
          ephemeralKeyPair = current_ri.addRecipient(cert, 0);
          break;
          }
        } catch (Exception e) {
    	      // not usable for this recipient...try next
        }
      }
    }

    // Reached when no key agreement info exists, none has matching algorithms, or every candidate
    // refused the certificate.
    if (ephemeralKeyPair == null) {
      // no recipient info including our recipient exists so far
      // we'll create a new one

      current_ri = new KeyAgreeRecipientInfo(keyEncryptionAlgorithm,
                    keyWrapAlgorithm, keyEncryptionKeyLength);

      try {
        ephemeralKeyPair = current_ri.addRecipient(cert, 0);
      } catch (X509ExtensionException xee) {
        throw new SMimeException("Cannot add recipient: " + xee.getMessage());
      } catch (InvalidKeyException ike) {
        throw new SMimeException("Cannot add recipient: " + ike.getMessage());
      }
    }

    try {
      // The content-encryption key is encrypted before the info is added to the list. On failure,
      // a newly created info is never added.
      current_ri.encryptKey(symmetricKey_);
    } catch (CMSException ce) {
      throw new SMimeException("Error encrypting symmetric key!");
    }

    // A joined info is already in the list. This check keeps it from being added a second time.
    if (!recipientInfos_.contains(current_ri)) {
      // a new recipient info, not one that the recipient joined
      super.addRecipientInfo(current_ri);
    }
    return ephemeralKeyPair;
  }


  /**
   * Add a recipient (mandatory) to this DataStream, using the specified
   * key encryption algorithm.
   *
   *
   * @param cert The X509Certificate to identify the recipients .
   * @param keyEncryptionAlgorithm     The keyencryption algorithm identifier.
   * @exception SMimeException
   *
   */
  public void addRecipient(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm)
                                                 throws SMimeException {

    KeyTransRecipientInfo ri;

    // Each call creates a new recipient info with no duplicate check, so adding the same
    // certificate twice gives two entries.
    ri = new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm);

    try {
      // Encryption happens before the info is added, so a failure leaves the recipient list
      // unchanged.
      ri.encryptKey(symmetricKey_);
    } catch (CMSException ce) {
      throw new SMimeException("Error encrypting symmetric key!");
    }

    addRecipientInfo(ri);
  }


  /**
   * Constructs a new SMimeEncrypted object for the data read from the
   * given stream.
   *
   * @param is     The InputStream to be encrypted.
   * @param algorithm     The block cipher algorithm used to encrypt the plainText.
   * @param keyLength The bit keylength for the key to be created.
   * @exception NoSuchAlgorithmException Is thrown if the underlying Cipher
   *            can't find a provider for the specified algorithm.
   */
  public SMimeEncrypted(InputStream is, AlgorithmID algorithm, int keyLength)
                                                throws NoSuchAlgorithmException {
    super(is, algorithm, keyLength);
  }


  /**
   * Reads out the DER encoded SMimeEncrypted from the underlying InputStream.
   *
   * @param is     The InputStream to read from.
   * @exception IOException If an IO error occured.
   */
  public SMimeEncrypted(InputStream is) throws IOException {
    // No superclass constructor arguments are given. The object's state comes only from decoding
    // the stream.
    decode(is);
  }
}
