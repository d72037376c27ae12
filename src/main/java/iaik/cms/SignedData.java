package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.utils.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public class SignedData extends SignedDataStream implements Content {

  /**
   * The EncapsulatedContentInfo of this SignedData.
   */
  private EncapsulatedContentInfo encapsulatedContent;

  byte[] content;

  public String toString(boolean verbose) {

    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version_ + "\n");
    AlgorithmID[] algs = digestHelper.getAlgorithmIDs();
    if (algs.length > 0) {
      buffer.append("digestAlgorithms: ");
      for(int i = 0; i < algs.length; i++) {
        buffer.append(algs[i].getName() + ",");
      }
      // Only reached with at least one algorithm, so there is always a trailing comma to drop
      // here.
      buffer.setLength(buffer.length() - 1);
      buffer.append("\n");
    } 

    if (encapsulatedContent == null) {
      buffer.append("EncapsulatedContentInfo: yet not set\n");
    } else {
      buffer.append("EncapsulatedContentInfo: {\n" + encapsulatedContent.toString(verbose));
      buffer.append("\n}\n");
    }

    if (certSet_ != null) {
      buffer.append("certificates: \n" + certSet_);
    }

    if (crls_ != null) {
      buffer.append("crls: " + crls_.length + "\n");
    }

    if (verbose) {
      int count = 1;
      Enumeration en = signerInfos_.elements();
      while(en.hasMoreElements()) {
        buffer.append("signerInfo " + count + ": {\n");
        buffer.append(((SignerInfo)en.nextElement()).toString(true) + "}");
        count++;
      }
    } else {
      buffer.append("signerInfos: " + signerInfos_.size() + "\n");
    }

    return buffer.toString();
  }


  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // create EncapsulatedContentInfo
    if (blockSize < 0) {
      // A negative block size means "use the block size configured on this object".
      blockSize = blockSize_;
    }

    if (signerInfos_ == null) {
      throw new CMSException("No SignerInfo specified!");
    }

    // implicit mode: content is included
    if ((mode_ == IMPLICIT) && (content != null)) {
      encapsulatedContent = new EncapsulatedContentInfo(content, contentType_);
      encapsulatedContent.setBlockSize(blockSize);
    } else {
      // no content included (detached)
      encapsulatedContent = new EncapsulatedContentInfo(contentType_);
    }
    // The flag depends only on whether the block size is positive, so zero behaves like no
    // blocking.
    SEQUENCE sequence = new SEQUENCE(blockSize > 0);
    try {
      // Components follow the CMS SignedData field order; decode reads version, digest algorithms
      // and content info in this same order.
      sequence.addComponent(new INTEGER(version_));
      sequence.addComponent(ASN.createSetOf(digestHelper.getAlgorithmIDs()));
      sequence.addComponent(encapsulatedContent.toASN1Object());
      // [0] IMPLICIT Certificates OPTIONAL
      if ((certSet_ != null) && (!certSet_.isEmpty())) {
        sequence.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      // [1] IMPLICIT CertificateRevocationLists OPTIONAL
      if (crls_ != null) {
        ASN1Object crlObject = ASN.createSetOf(crls_);
        sequence.addComponent(new CON_SPEC(1, crlObject, true));
      }
      sequence.addComponent(ASN.createSetOf(signerInfos_));
      return sequence;
    } catch(CodingException ex) {
      throw new CMSException(ex.toString());
    }
  }


  protected void setupMessageDigests()
    throws NoSuchAlgorithmException
  {
    digestHelper.computeDigests(content);
  }


  /**
   * Set the input stream to read content from.
   * The whole stream is read into memory.
   * @param input The input stream to read from.
   */
  public void setInputStream(InputStream input) {
    // A null stream is stored but leaves the existing content unchanged; otherwise the whole
    // stream is buffered in memory.
    inputStream_ = input;
    if (inputStream_ != null) {
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        StreamCopier copier = new StreamCopier(inputStream_, output);
        copier.copyStream();
        content = output.toByteArray();
      } catch(Exception ex) {
        // Read failures surface as an unchecked InternalErrorException.
        throw new InternalErrorException("Error reading from stream!", ex);
      }
    }

  }


  /**
   * Get the input stream.
   * @return The input stream.
   */
  public InputStream getInputStream() {
    if (content == null) {
      return null;
    }
    // Each call returns a fresh stream over the same bytes, so the content can be read repeatedly.
    return new ByteArrayInputStream(content);
  }

  /**
   * Get the DER encoding of the SignedData.
   * @return The DER encoding of the SignedData.
   */
  public byte[] getEncoded()
    throws CMSException
  {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), output);
      return output.toByteArray();
    } catch(IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Return the content of this object.
   *
   * @return byte[] The content of this object or null if there is no content.
   */
  public byte[] getContent() {
    // Returns the field itself, so changes to the array change this object's content.
    return content;
  }

  public void decode(InputStream input)
    throws CMSParsingException, IOException
  {
    // An existing DerInputStream is used directly instead of being wrapped again.
    DerInputStream derIn = input instanceof DerInputStream ? (DerInputStream)input : new DerInputStream(input);
    DerInputStream contentInfo = derIn.readSequence();
    // tag 6: OBJECT IDENTIFIER, i.e. a ContentInfo wraps the SignedData
    if (contentInfo.nextTag() == 6) {
      if (!contentInfo.readObjectID().equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      // ContentInfo form: skip the [0] wrapper and parse the SignedData sequence inside it.
      thisObject_ = contentInfo.readContextSpecific().readSequence();
    } else {
      // Bare form: the outer sequence is the SignedData itself.
      thisObject_ = contentInfo;
    }

    version_ = thisObject_.readInteger().intValue();

    try {
      digestHelper.addAllIfAbsent((AlgorithmID[])
                    ASN.parseSequenceOf(DerCoder.decode(thisObject_), AlgorithmID.class));
    } catch(CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }

    // create EncapsulatedContentInfo
    encapsulatedContent = new EncapsulatedContentInfo(thisObject_);
    contentType_ = encapsulatedContent.getContentType();
    // Detached content: switch to EXPLICIT mode and return without computing digests.
    if (!encapsulatedContent.hasContent()) {
      mode_ = EXPLICIT;
      notifyEOF();
      return;
    }

    content = encapsulatedContent.getContent();

    try {
      // Digests are computed over the encapsulated content, using every algorithm collected above.
      setupMessageDigests();
    } catch(NoSuchAlgorithmException ex) {
      throw new CMSParsingException(ex.getMessage());
    }

    notifyEOF();
  }


  /**
   * Parse the SignedData contained in the given ASN1 structure.
   * @param object The ASN1 structure containing the SignedData.
   * @exception CMSParsingException If an error occurs while parsing the signed data.
   */
  public void decode(ASN1Object object)
    throws CMSParsingException
  {
    try {
      // Re-encodes to DER so the stream-based decoder can be reused.
      byte[] encoding = DerCoder.encode(object);
      ByteArrayInputStream input = new ByteArrayInputStream(encoding);
      decode(input);
    } catch(IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }


  /**
   * Add a SignerInfo to be used to sign.
   * @param si SignerInfo to add.
   * @exception NoSuchAlgorithmException If the digest algorithm of the SignerInfo is not
   * supported.
   */
  public void addSignerInfo(SignerInfo si) throws NoSuchAlgorithmException {
    si.digestProvider = this;
    AlgorithmID digAlg = si.getDigestAlgorithm();
    // A digest already present for this algorithm is reused, not recomputed.
    if (!digestHelper.contains(digAlg)) {
      MessageDigest dig = SecurityProvider.getSecurityProvider().getMessageDigest(digAlg);
      byte[] value = dig.digest(content);
      digestHelper.put(digAlg, value);
    }
    // Both the provider link and the digest entry must be in place before the signature is
    // calculated.
    try {
      si.calculateSignature(false);
    } catch(CMSException ex) {
      // A signing failure is reported as NoSuchAlgorithmException, and the signer is not added,
      // since the add comes after.
      throw new NoSuchAlgorithmException("Error computing signature value: " + ex.toString());
    }
    signerInfos_.addElement(si);
    // One version-3 signer raises the overall version to 3; nothing here lowers it again.
    if (si.getVersion() == 3) {
      version_ = 3;
    }
  }


  /**
   * Create a new SignedData object for the given content.
   * @param content The content to be signed.
   * @param digestAlgs The digest algorithms used for the signers.
   * @exception NoSuchAlgorithmException If a digest algorithm included in
   * the given algortihms is not supported.
   */
  public SignedData(byte[] content, AlgorithmID[] digestAlgs)
    throws NoSuchAlgorithmException
  {
    this();
    this.content = content;
    // EXPLICIT mode keeps the content out of the encoding; digests for all given algorithms are
    // computed immediately.
    mode_ = EXPLICIT;
    digestHelper.addAllIfAbsent(digestAlgs);
    setupMessageDigests();
  }


  /**
   * Create a new SignedData object for the given content.
   * @param content The content to be signed.
   * @param contentType The content type.
   * @param mode The mode.
   */
  public SignedData(byte[] content, ObjectID contentType, int mode) {
    this();
    this.content = content;
    mode_ = mode;
    contentType_ = contentType;
    // Any content type other than data sets version 3.
    if (!contentType_.equals(ObjectID.cms_data)) {
      // version 3
      version_ = 3;
    }
  }


  /**
   * Create a new SignedData object for the given content.
   * @param content The content to be signed.
   * @param mode The mode.
   */
  public SignedData(byte[] content, int mode) {
    this();
    this.content = content;
    mode_ = mode;
    contentType_ = ObjectID.cms_data;
  }


  /**
   * Create a new SignedData object with the contents read from
   * the given InputStream.
   * @param input The input stream to read from.
   */
  public SignedData(InputStream input)
    throws IOException, CMSParsingException
  {
    super(input);
  }

  /**
   * Create a new SignedData object with the given content type.
   * @param contentType The ContentInfo's content type.
   */
  public SignedData(ObjectID contentType) {
    super(contentType);
  }

  /**
   * Create a new SignedData object with the contents read from
   * the given ASN.1 structure.
   * @param asn The ASN.1 tree to parse the CMSdata from.
   * @exception CMSParsingException If an error occurs while parsing the signed data.
   */
  public SignedData(ASN1Object asn)
    throws CMSParsingException
  {
    this();
    decode(asn);
  }

  protected SignedData() {}

} // class SignedData
