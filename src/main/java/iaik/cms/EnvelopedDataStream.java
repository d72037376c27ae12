package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Streaming CMS EnvelopedData. It is built either for encryption, through the content-type
 * constructors that create a content key, or by decoding. Decoded unprotected attributes are only
 * available after the encrypted content has been read to its end.
 */
public class EnvelopedDataStream implements EOFListener, ContentStream {

  /**
   * The version (syntax version number).
   */
  protected int version_ = 0;

  /**
   * The recipient infos.
   */
  protected Vector/*<RecipientInfo>*/ recipientInfos_;

  /**
   * Optional. The originator.
   */
  protected OriginatorInfo originatorInfo_;

  /**
   * The encrypted content info.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * The optional unprotected attributes.
   */
  protected Attribute[] unprotectedAttrs_;

  /**
   * Set only by decode. It is left positioned after the encrypted content info, so notifyEOF can
   * read the trailing unprotected attributes from it.
   */
  private DerInputStream derInput;

  /**
   * Read once when the class is loaded.
   */
  private static boolean DEBUG = DebugCMS.getDebugMode();

  /**
   * Filled lazily on first use by notifyEOF and getRecipientInfos, then reused.
   */
  static Class attributeClass, recipientInfoClass;
  protected int blockSize_;
  /**
   * Set only by the encrypting constructor. Decoded objects keep null, so toASN1Object then skips
   * encrypting a key for the recipients.
   */
  protected SecretKey symmetricKey_;

  /**
   * Turns the checked ClassNotFoundException into an error, so callers need no handler.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Writes the DER-encoded representation of this object to the given output stream.
   * This has the same effect as
   * <code>
     DerCoder.encodeTo (toASN1Object (blockSize), os);
   * </code>
   *
   * @param blockSize the algorithm specific block size to be used for
   *     encoding. A block size of zero or below means to use the block
   *     size set for this object.
   * @param os an output stream that receives the DER-encoded representation
   *    of this object.
   * @exception IOException if writing or initializing symmetric key encryption
   *    fails.
   */
  public void writeTo(/*@ non_null @*/ OutputStream os, int blockSize) throws IOException {
    try {
      // The CMSException is wrapped because this signature only allows IOException; its text is
      // kept through toString.
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Writes the DER-encoded representation of this object to the given output stream.
   * This has the same effect as
   * <code>
     DerCoder.encodeTo (toASN1Object (), os);
   * </code>
   *
   * @param os an output stream that receives the DER-encoded representation
   *    of this object.
   * @exception IOException if writing or initializing symmetric key encryption
   *    fails.
   */
  public void writeTo(/*@ non_null @*/ OutputStream os) throws IOException {
    try {
      // Same wrapping as above, with the stored block size.
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Returns a string representation of this object.
   * @param includeAllRecipientInfos if true then all recipient infos will
   * be included in the string representation.
   */
  public String toString(boolean includeAllRecipientInfos) {
    StringBuffer b = new StringBuffer();

    b.append("Version: "+version_+"\n");

    // An empty originator info is left out, as in toASN1Object.
    if ((originatorInfo_!= null) &&!originatorInfo_.isEmpty()) {
      b.append("originatorInfo: "+this.originatorInfo_+"\n");
    }
    if (includeAllRecipientInfos) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        b.append("\nRecipientInfo "+(i+1)+":{\n");
        b.append(((RecipientInfo)recipientInfos_.elementAt(i)).toString());
        b.append("\n}");
      }
    }
    else {
      b.append("RecipientInfos: "+recipientInfos_.size()+"\n");
    }
    b.append("\nEncryptedContentInfo: {\n");
    b.append(this.encryptedContentInfo_.toString()+"}");
    if (this.unprotectedAttrs_!= null) {
      b.append("unprotected attributes:\n");
      for (int i=0;i<this.unprotectedAttrs_.length;i++)
        b.append(this.unprotectedAttrs_[i].toString());
    }

    return b.toString();
  }

  /**
   * Returns a string representation of this object.
   * Only the number of recipient infos is included.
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
   * @exception CMSException if no recipients are set or encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or below falls back to the stored size. That size is -1 unless setBlockSize was called,
    // and -1 is then passed on as the algorithm default.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }
    // Checked before any key is encrypted or anything is encoded.
    if ((this.recipientInfos_ == null)||(this.recipientInfos_.size() == 0)) {
      throw new CMSException("No recipients specified.");
    }
    // encrypt the content encryption key for every recipient
    if (this.symmetricKey_!= null) {

      // Every call encrypts the key again for every recipient, so recipients added after an
      // earlier encoding are covered too.
      Enumeration en = this.recipientInfos_.elements();
      while (en.hasMoreElements())
        ((RecipientInfo)en.nextElement()).encryptKey(this.symmetricKey_);
    }

    // Must be set before encryptedContentInfo_.toASN1Object below, which produces the encrypted
    // content.
    this.encryptedContentInfo_.setBlockSize(blockSize);
    ConstructedType container;

    // the EnvelopedData content
    container = new SEQUENCE(true);
    try {
      container.addComponent(new INTEGER(this.version_));
      // An empty originator info is treated like an absent one, and [0] is omitted.
      if ((this.originatorInfo_!= null) &&!this.originatorInfo_.isEmpty()) {
        container.addComponent(new CON_SPEC(0, this.originatorInfo_.toASN1Object(), true));
      }

      container.addComponent(RecipientInfo.createRecipientInfos(this.recipientInfos_));
      container.addComponent(this.encryptedContentInfo_.toASN1Object());

      // An empty array is treated like null, and [1] is omitted.
      if (this.unprotectedAttrs_!= null&&this.unprotectedAttrs_.length > 0) {
        ASN1Object aset = ASN.createSetOf(this.unprotectedAttrs_);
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
   * @exception CMSException if no recipients are set or encoding fails.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Sets up the symmetric content decryption key using the private key
   * belonging to the given recipient certificate.
   *
   * @return the decrypted content encryption key.
   * @exception CMSException if no recipient info for the certificate is included.
   */
  public SecretKey setupCipher(Key privateKey, X509Certificate cert) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // first find out which recipientInfo (if any) can be used to decrypt the
    // content
    RecipientInfo ri = null;
    // The break leaves ri at the matching entry. With no match, or no recipients at all, certid
    // stays null and the exception below is thrown.
    CertificateIdentifier certid = null;

    Enumeration en = this.recipientInfos_.elements();
    while (en.hasMoreElements()) {
      ri = (RecipientInfo)en.nextElement();
      certid = ri.isRecipientInfoFor(cert);
      if (certid!= null)
        break;
    }

    if (certid == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    // ok, we got the recipientinfo and the recipientidentifier:
    SecretKey key = ri.decryptKey(privateKey, certid);
    setupCipher(key);
    return key;
  }

  /**
   * Like the certificate variant, but finds the recipient by key identifier; throws CMSException
   * when none matches.
   */
  public SecretKey setupCipher(Key privateKey, KeyIdentifier clientKeyId) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // first find out which recipientInfo (if any) can be used to decrypt the
    // content
    RecipientInfo ri = getRecipientInfo(clientKeyId);

    if (ri == null) { 
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    // ok, we got the recipientinfo and the recipientidentifier:
    SecretKey key = ri.decryptKey(privateKey, clientKeyId);
    setupCipher(key);
    return key;
  }

  /**
   * Picks the recipient by position. An index outside 0..size-1 throws
   * ArrayIndexOutOfBoundsException from the Vector, not CMSException.
   */
  public SecretKey setupCipher(Key privateKey, int recipientIndex) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    SecretKey key = ((RecipientInfo)this.recipientInfos_.elementAt(recipientIndex)).decryptKey(privateKey);
    setupCipher(key);
    return key;
  }

  /**
   * Sets up the symmetric content decryption key.
   *
   * @param contentEncKey the key to be used for decryption of the content.
   */
  public void setupCipher(Key contentEncKey) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // All setupCipher variants end here.
    this.encryptedContentInfo_.setupCipher(contentEncKey);
  }

  /**
   * Sets the unprotected attributes for this enveloped data.
   *
   * @param attrs the unprotected attributes.
   */
  public void setUnprotectedAttributes(Attribute[] attrs) {
    this.unprotectedAttrs_ = attrs;
    // Any call raises the version to 2, even with null or an empty array; no setter lowers it
    // again.
    this.version_ = 2;
  }

  /**
   * Sets the recipient infos for this enveloped data.
   *
   * @param infos the recipient infos.
   */
  public void setRecipientInfos(RecipientInfo[] infos) {
    // Replaces the current list. Each entry goes through addRecipientInfo so its version can raise
    // this object's; infos must not be null.
    this.recipientInfos_.removeAllElements();
    for (int i = 0; i < infos.length; i++) {
      this.addRecipientInfo(infos[i]);
    }
  }

  /**
   * Sets the originator info for this enveloped data.
   *
   * @param originatorInfo the originator info.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo_ = originatorInfo;
    // Any call raises the version to 2, even with null.
    this.version_ = 2;
  }

  /**
   * Sets the algorithm specific block size to be used for encoding.
   *
   * @param blockSize the algorithm specific block size to be used for
   *     encoding. A block size of -1 means to use the default block
   *     size for this algorithm.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize_ = blockSize;
  }

  /**
   * Called when the encrypted content reaches its end; it is registered only by decode, so
   * derInput is set. If nothing context-specific follows, the attributes stay null.
   */
  public void notifyEOF() throws IOException {
    if (this.derInput.nextIsContextSpecific()) {
      try {
        // Parse the unprotectedAttributes (implicitly tagged SET OF):
        int tag = this.derInput.readContextSpecific(17);
        if (tag == 1) {
          this.unprotectedAttrs_ = (Attribute[])ASN.parseSequenceOf(DerCoder.decode(this.derInput), attributeClass != null?attributeClass : (attributeClass = classForName("iaik.asn1.structures.Attribute")));
        }
        else {
          // Only [1] may follow the encrypted content info.
          throw new IOException("Error parsing unprotected attributes. Invalid tag: "+tag);
        }
      } catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: "+ex.getMessage());
      }
    }
  }

  /**
   * Gets the CMS version of the EnvelopedData.
   * This is usually 0 or 2.
   *
   * @return the CMS version of the EnvelopedData.
   */
  public int getVersion() {
    return this.version_;
  }

  /**
   * Gets the unprotected attributes for this enveloped data.
   *
   * @return the unprotected attributes.
   */
  public Attribute[] getUnprotectedAttributes() {
    return this.unprotectedAttrs_;
  }

  /**
   * Gets the unprotected attribute of the specified type or null.
   * @param type the attribute type to search for.
   * @return the attribute or null if the specified attribute was not found.
   */
  public Attribute getUnprotectedAttribute(ObjectID type) {

    if (this.unprotectedAttrs_ == null) {
      return null;
    }

    int size = this.unprotectedAttrs_.length;

    for (int i = 0; i < size; i++) {
      // Returns the first match; later attributes of the same type are never reached.
      if (this.unprotectedAttrs_[i].getType().equals(type)) {
        return this.unprotectedAttrs_[i];
      }
    }

    return null;
  }

  /**
   * Gets the recipient infos for this enveloped data.
   *
   * @return the recipient infos.
   */
  public RecipientInfo[] getRecipientInfos() {
    // Converted from the vector, keeping its order.
    return (RecipientInfo[])Util.toArray(this.recipientInfos_, recipientInfoClass!= null?recipientInfoClass : (recipientInfoClass = classForName("iaik.cms.RecipientInfo")));
  }

  /**
   * Returns the first recipient info matching the certificate, or null. This is the same search
   * setupCipher uses.
   */
  public RecipientInfo getRecipientInfo(X509Certificate recipient) {

    Iterator iter = recipientInfos_.iterator();
    while (iter.hasNext()) {
      RecipientInfo ri = (RecipientInfo)iter.next();
      CertificateIdentifier certId = ri.isRecipientInfoFor(recipient);
      if (certId!= null) {
        return ri;
      }
    }

    return null;
  }
  
  /**
   * Returns the first recipient info matching the key identifier, or null.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier kid) {

    Iterator iter = recipientInfos_.iterator();
    while (iter.hasNext()) {
      RecipientInfo ri = (RecipientInfo)iter.next();
      if (ri.isRecipientInfoFor(kid)) {
        return ri;
      }      
    }
    return null;    
  }

  /**
   * Gets the originator info for this enveloped data.
   *
   * @return the originator info.
   */
  public OriginatorInfo getOriginatorInfo() {
    return this.originatorInfo_;
  }

  /**
   * Gets an input stream for the decrypted content
   * carried in this data.
   */
  public InputStream getInputStream() {
    // On decoded data, reading this stream to its end triggers notifyEOF, which fills the
    // unprotected attributes.
    return this.encryptedContentInfo_.getInputStream();
  }

  /**
   * Gets the encrypted content info for this enveloped data.
   *
   * @return the encrypted content info.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return this.encryptedContentInfo_;
  }

  public ObjectID getContentType() {
    return ObjectID.cms_envelopedData;
  }

  public int getBlockSize() {
    return this.blockSize_;
  }

  public void decode(/*@ non_null @*/ InputStream is) throws CMSParsingException, IOException {
    // Wraps plain streams so the DER reading methods are available.
    if (!(is instanceof DerInputStream)) {
      is = new DerInputStream(is);
    }
    // The outer SEQUENCE is either an enclosing ContentInfo or the EnvelopedData itself.
    DerInputStream in = ((DerInputStream)is).readSequence();

    // tag 6: OBJECT IDENTIFIER of an enclosing ContentInfo
    if (in.nextTag() == 6) {
      ObjectID oid = in.readObjectID();
      if (!oid.equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
      in = in.readContextSpecific().readSequence();
    }

    //1. read version
    this.version_ = in.readInteger().intValue();
    //2. read originatorInfo (implicitly tagged SEQUENCE)
    if (in.nextIsContextSpecific()) {
      // 16 is the universal SEQUENCE tag, substituted for the implicit [0].
      int tag = in.readContextSpecific(16);
      if (tag == 0) {
        this.originatorInfo_ = new OriginatorInfo(in);
      }
      else {
        throw new CMSParsingException("Invalid OriginatorInfo tag: "+tag);
      }
    }
    //3. read recipientInfos
    this.recipientInfos_ = Util.getVector(RecipientInfo.parseRecipientInfos(in));
    //4. read encryptedContentInfo
    this.encryptedContentInfo_ = new EncryptedContentInfoStream(in);
    //5. unprotectedAttributes are parsed once the content has been read
    this.derInput = in;
    // Wrapping makes the end of the encrypted input call notifyEOF on this object. Before that
    // point the trailing attributes cannot be reached.
    this.encryptedContentInfo_.encryptedInput = new NotifyEOFInputStream(this.encryptedContentInfo_.encryptedInput);
    ((NotifyEOFInputStream)this.encryptedContentInfo_.encryptedInput).addEOFListener(this);
  }

  /**
   * Adds a recipient info to this enveloped data.
   *
   * @param recipientInfo the new recipient info.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    this.recipientInfos_.addElement(recipientInfo);
    // Only infos with a version above 0 raise this one to 2; version 0 infos leave it as is.
    if (recipientInfo.getVersion() > 0) {
      this.version_ = 2;
    }
  }

  /**
   * Constructs an enveloped data with the given recipientInfos, and an already created EncryptedContentInfo.
   *
   * @param recipientInfos the recipient infos for the enveloped data.
   * @param encryptedContentInfo the encrypted content info that should become part of this enveloped data.
   */
  public EnvelopedDataStream(/*@ non_null @*/ RecipientInfo[] recipientInfos, EncryptedContentInfoStream encryptedContentInfo) {
    // this() must come first; it creates the empty vector that setRecipientInfos fills.
    this();
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Constructs an enveloped data with no recipients (recipients may be added
   * using the addRecipientInfo() method) containing the content read from
   * the given stream with content type Data.
   * <p>
   * This is equivalent to
   * <code>
     new EnvelopedDataStream (ObjectID.cms_data, is, encAlg, keyLength).
   * </code>
   * @param is the InputStream providing the content, which should be placed in this
   * envelopedData.
   * @param encAlg what encryption algorithm to use for the payload.
   * @param keyLength the length of the content encryption key in bits,
   *     -1 for the default length of the algorithm.
   * @exception NoSuchAlgorithmException if the requested encryption algorithm is not supported.
   */
  public EnvelopedDataStream(/*@ non_null @*/ InputStream is, /*@ non_null @*/ AlgorithmID encAlg, int keyLength) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, is, encAlg, keyLength);
  }

  /**
   * Constructs an enveloped data with no recipients (recipients may be added
   * using the addRecipientInfo() method) containing the content read from
   * the given stream with content type Data.
   * <p>
   * This is equivalent to
   * <code>
     new EnvelopedDataStream (ObjectID.cms_data, is, encAlg, -1).
   * </code>
   * @param is the InputStream providing the content, which should be placed in this
   * envelopedData.
   * @param encAlg what encryption algorithm to use for the payload.
   * @exception NoSuchAlgorithmException if the requested encryption algorithm is not supported.
   */
  public EnvelopedDataStream(/*@ non_null @*/ InputStream is, /*@ non_null @*/ AlgorithmID encAlg) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, is, encAlg, -1);
  }

  /**
   * Constructs an enveloped data from the given input data.
   *
   * @param encodedInput the BER encoded EnvelopedData as an InputStream or DerInputStream.
   *
   * @exception IOException if the EnvelopedData is not properly encoded.
   */
  public EnvelopedDataStream(InputStream encodedInput) throws IOException, CMSParsingException {
    // this() sets the -1 block size default; decode then replaces the recipient list.
    this();
    decode(encodedInput);
  }

  /**
   * Constructs an enveloped data with no recipients containing the content
   * read from the given stream. The actual type of the content is specified
   * in the <code>contentType</code> parameter.
   * The content is encrypted with a symmetric key set up for the given
   * encryption algorithm.
   *
   * @param contentType the ObjectID for the data that should be protected by this envelopedData
   * @param is the InputStream providing the content.
   * @param encAlg what encryption algorithm to use for the payload.
   * @param keyLength the length of the content encryption key in bits,
   *     -1 for the default length of the algorithm.
   * @exception NoSuchAlgorithmException if the requested encryption algorithm is not supported.
   */
  public EnvelopedDataStream(/*@ non_null @*/ ObjectID contentType, /*@ non_null @*/ InputStream is, /*@ non_null @*/ AlgorithmID encAlg, int keyLength) throws NoSuchAlgorithmException {
    this();
    this.encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, is);
    // The key is kept so that toASN1Object can encrypt it for recipients added later. A keyLength
    // of -1 means the algorithm default.
    this.symmetricKey_ = this.encryptedContentInfo_.setupCipher(encAlg, keyLength);
  }

  /**
   * Constructs an enveloped data with no recipients containing the content
   * read from the given stream, using the default block size.
   *
   * @param contentType the ObjectID for the data that should be protected by this envelopedData
   * @param is the InputStream providing the content.
   * @param encAlg what encryption algorithm to use for the payload.
   * @exception NoSuchAlgorithmException if the requested encryption algorithm is not supported.
   */
  public EnvelopedDataStream(/*@ non_null @*/ ObjectID contentType, /*@ non_null @*/ InputStream is, /*@ non_null @*/ AlgorithmID encAlg) throws NoSuchAlgorithmException {
    this(contentType, is, encAlg, -1);
  }
  
  /**
   * Every constructor passes through here. It provides an empty recipient list for add and set,
   * and a block size of -1 meaning the algorithm default.
   */
  protected EnvelopedDataStream() {
    this.recipientInfos_ = new Vector();
    this.blockSize_ = -1;
  }

}
