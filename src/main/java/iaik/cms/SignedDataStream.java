package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the implementation of the SignedData data type. The object can be
 * encoded by the writeTo method. It is also able to provide individual
 * structures of the SignedData object, such as the list of signerInfos or
 * certificates.
 * <p>
 * The content is provided over a stream, so it does not have to be in
 * memory at once.
 */
public class SignedDataStream implements MessageDigestProvider, EncodeListener,
                                         EOFListener, ContentStream {

  /**
   * Cached on first use by notifyEOF and getSignerInfos; loadClass fills it lazily.
   */
  static Class signerInfoClass;

  static Class algorithmIdClass;

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need not
   * declare ClassNotFoundException.
   */
  static Class loadClass(String className) {
    Class c;
    try {
      c = Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return c;
  }

  // the listener notified before and after the signatures are computed
  private SDSEncodeListener encodeListener;

  /**
   * The actual version of this SignedData object.
   */
  protected int version_ = 1;

  /**
   * Contains the certificates and attribute certificates of the
   * SignedData object.
   */
  protected CertificateSet certSet_;

  /**
   * The list of crls of this SignedData
   */
  protected X509CRL[] crls_;

  /**
   * The list of signer infos of this SignedData object.
   */
  protected Vector signerInfos_;

  /**
   * Represents on of the following modes:
   * {@link #IMPLICIT IMPLICIT} or {@link #EXPLICIT EXPLICIT}.
   */
  protected int mode_;

  /**
   * the signedData object.
   */
  protected DerInputStream thisObject_;

  /**
   * Represents the encapsulated message.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /**
   * Represents the digest helper. Contains the digests specified in the
   * encapsulated content info at parsing the object and stores the
   * user-defined digests at generating the object.
   */
  MessageDigestList digestHelper;

  /**
   * The signed data input stream.
   */
  protected InputStream inputStream_;

  /**
   * The type of the encapsulated data.
   */
  protected ObjectID contentType_;

  /**
   * The block size of the data contained in encapContentInfo
   */
  protected int blockSize_;

  protected SecurityProvider securityProvider_;

  /**
   * Represents the mode when the content is digested during the reading from
   * the input stream.
   */
  public static final int IMPLICIT = 1;

  /**
   * Represents the mode when the digests are set by the user
   * (detached content).
   */
  public static final int EXPLICIT = 2;

  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * Write the Object to an OutputStream.
   *
   * @param outStream the stream to write to.
   * @param blockSize the size of the buffer which should be used for reading
   * of the content.
   * @exception IOException if there is a problem with the underlying stream.
   */
  public void writeTo(OutputStream outStream, int blockSize)
    throws IOException {
    try {
      // A CMSException from building the structure is rethrown as IOException with only its
      // toString text, so the original exception type is lost.
      DerCoder.encodeTo(toASN1Object(blockSize), outStream);
    } catch(CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write the Object to an OutputStream.
   *
   * @param outStream the stream to write to.
   * @exception IOException if there is a problem with the underlying stream.
   */
  public void writeTo(OutputStream outStream)
    throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(), outStream);
    } catch(CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Verifies the signature of a specified signer info.
   *
   * @param publicKey the public key of the signer.
   * @param signerInfoIndex the index of the signer info.
   * @exception SignatureException if an error occurred during the verification
   * or the verification failed.
   */
  public void verify(PublicKey publicKey, int signerInfoIndex)
    throws SignatureException {
    // Both ends are checked so a bad index gives a SignatureException rather than an
    // ArrayIndexOutOfBoundsException from the Vector.
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new SignatureException("SignerInfo does not exist. Wrong index.");
    }
    SignerInfo signerInfo
      = (SignerInfo)signerInfos_.elementAt(signerInfoIndex);
    try {
      if (!signerInfo.verifySignature(publicKey)) {
        throw new SignatureException(
          "Signature verification error: wrong signature value!");
      }
    } catch(SignatureException se) {
      // A SignatureException is rethrown unchanged to keep its message; any other failure is
      // wrapped below.
      throw se;
    } catch(Exception ex) {
      throw new SignatureException("Error verifying the signature: "
                                   + ex.getMessage());
    }
  }

  /**
   * Verifies the signature of a specified signer info.
   *
   * @param signerCertificate the certificate of the signer whose signature
   * should be verified.
   * @return the SignerInfo belonging to the signer certificate.
   * @exception SignatureException if an error occurred during the verification
   * or the verification failed.
   */
  public SignerInfo verify(X509Certificate signerCertificate)
    throws SignatureException {
    // Only the first signer info that identifies this certificate is verified, even if several
    // match.
    int signerInfoIndex = getSignerInfoIndex(signerCertificate);
    if (signerInfoIndex == -1) {
      throw new SignatureException(
        "Cannot do verification. No signer for this certificate!");
    }
    verify(signerCertificate.getPublicKey(), signerInfoIndex);
    return (SignerInfo)signerInfos_.elementAt(signerInfoIndex);
  }

  /**
   * Verifies the signature of a specified signerInfo
   *
   * @param signerInfoIndex the index of the SignerInfo whose signature
   * should be verified.
   * @return the certificate of the signer whose signature has been
   * verified successfully.
   * @exception SignatureException if the signature cannot be verified, i.e.
   * the corresponding certificate does not exist in this
   * SignedDataStream or the signature is invalid.
   */
  public X509Certificate verify(int signerInfoIndex)
    throws SignatureException {

    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new SignatureException("SignerInfo does not exist. Wrong index.");
    }
    SignerInfo signerInfo = (SignerInfo)signerInfos_.elementAt(signerInfoIndex);

    // Any failure in this block, including a certificate that cannot be found, reaches the caller
    // as a SignatureException carrying only the cause's message.
    try {
      X509Certificate signerCertificate
        = getCertificate(signerInfo.getSignerIdentifier());
      if (signerCertificate == null) {
        throw new SignatureException(
          "Certificate for verifying the signature not found!");
      }
      verify(signerCertificate.getPublicKey(), signerInfoIndex);
      return signerCertificate;
    }
    catch (Exception ex) {
      throw new SignatureException(ex.getMessage());
    }
  }

  /**
   * toString method.
   *
   * @param verbose if true create a verbose string.
   * @return a string representation of the SignedDataStream object.
   */
  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();
    result.append("Version: " + version_ + "\n");

    AlgorithmID[] algIds = digestHelper.getAlgorithmIDs();
    if (algIds.length > 0) {
      result.append("digestAlgorithms: ");
      for (int i = 0; i < algIds.length; i++) {
        result.append(algIds[i].getName() + ",");
      }
      // Drops the trailing comma, e.g. "a,b," becomes "a,b". Safe only because the length check
      // above guarantees at least one name was appended.
      result.setLength(result.length() - 1);
      result.append("\n");
    }

    if (encapContentInfo_ != null) {
      result.append("ContentInfo: {\n" + encapContentInfo_.toString(verbose));
      result.append("\n}\n");
    }
    if (certSet_ != null) {
      result.append("certificates: \n" + certSet_);
    }
    if (crls_ != null) {
      result.append("crls: " + crls_.length + "\n");
    }

    int i = 1;
    if (verbose) {
      for (Enumeration en = signerInfos_.elements(); en.hasMoreElements();
           i++) {
        result.append("signerInfo " + i + ": {\n");
        result.append(((SignerInfo)en.nextElement()).toString(true) + "}");
      }
    }
    else {
      result.append("signerInfos: " + signerInfos_.size() + "\n");
    }
    return result.toString();
  }

  /**
   * toString method.
   *
   * @return a string representation of the SignedDataStream object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns an ASN1Object representation of the SignedData.
   * In order to output the encoded SignedData to a stream, the writeTo method
   * should be used.
   *
   * @param blockSize the block size to use; if negative, the set block size
   * is used.
   * @return a structured ASN1Object.
   * @exception CMSException if there is an error creating the ASN1Object
   * from this object.
   */
  protected ASN1Object toASN1Object(int blockSize)
    throws CMSException {
    // A negative argument means "use the configured block size", which is itself -1 until
    // setBlockSize is called.
    if (blockSize < 0) {
      blockSize = blockSize_;
    }

    // if implicit mode the inputStream has to be wrapped to digest the
    // content at reading
    if (mode_ == IMPLICIT) {
      try {
        inputStream_ = digestHelper.digestStream(inputStream_, false);
      } catch(NoSuchAlgorithmException ex) {
        throw new CMSException(
          "No implementation for hash algorithm: " + ex.getMessage());
      }
    }

    // recreate the encapsulated content info
    if ((mode_ == IMPLICIT) && (inputStream_ != null) ) {
      // Implicit mode with a stream embeds the content. Otherwise only the content type is
      // encoded, giving detached content.
      encapContentInfo_ = new EncapsulatedContentInfoStream(
        inputStream_, contentType_);
      encapContentInfo_.setBlockSize(blockSize);
    } else {
      encapContentInfo_ = new EncapsulatedContentInfoStream(
        contentType_);
    }

    // create the signedData ASN1Object
    SEQUENCE result = new SEQUENCE(true);
    try {
      result.addComponent(new INTEGER(version_));
      result.addComponent(ASN.createSetOf(
        digestHelper.getAlgorithmIDs()));
      result.addComponent(encapContentInfo_.toASN1Object());
      result.addEncodeListener(this, 1, 2);
    }
    catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return result;
  }

  /**
   * Returns an ASN1Object representation of the SignedData.
   * In order to output the encoded SignedData to a stream, the writeTo method
   * should be used.
   *
   * @return a structured ASN1Object.
   * @exception CMSException if there is an error creating the ASN1Object
   * from this object.
   */
  public ASN1Object toASN1Object()
    throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Sets the SignerInfos of the SignedData, replacing any present ones.
   *
   * @param signerInfos the signerInfos to set.
   */
  public void setSignerInfos(SignerInfo[] signerInfos)
    throws NoSuchAlgorithmException {
    // Only the signer infos are cleared. Digest algorithms registered for the replaced ones stay
    // in digestHelper and are still encoded.
    signerInfos_.removeAllElements();
    for(int i=0; i<signerInfos.length; i++) {
      addSignerInfo(signerInfos[i]);
    }
  }

  /**
   * Sets the encode listener.
   *
   * @param encodeListener the encodeListener to set.
   */
  public void setSDSEncodeListener(SDSEncodeListener encodeListener)
    throws NoSuchAlgorithmException {
    this.encodeListener = encodeListener;

    // Must be set before encoding starts. The wrapping streams below only see bytes read after
    // they are installed.
    if (encodeListener != null) {
      AlgorithmID[] algorithms = encodeListener.getDigestAlgorithms();
      if ((algorithms != null) && (algorithms.length != 0) ) {
        boolean createDigestStream = false;
        for (int i=0; i<algorithms.length; i++) {
          // The stream is re-wrapped only if at least one algorithm was new. The algorithms
          // already present are digested by the existing wrapper.
          if (digestHelper.addIfAbsent(algorithms[i])) {
            createDigestStream = true;
          }
        }
        if (createDigestStream) {
          inputStream_ = digestHelper.digestStream(inputStream_, false);
        }
      }

      OutputStream os = encodeListener.getOutputStream();
      if (os != null) {
        // Copies every content byte read during encoding to the listener's output stream.
        inputStream_ = new TeeInputStream(inputStream_, os);
      }
    }
  }

  /**
   * Explicitly sets the message digest for a specified algorithm.
   *
   * @param hashAlgorithm the message digest algorithm used.
   * @param messageDigest the message digest.
   * @exception NoSuchAlgorithmException if no implementation for the given
   * hashAlgorithm exists.
   */
  public void setMessageDigest(AlgorithmID hashAlgorithm,
                               byte[] messageDigest)
    throws NoSuchAlgorithmException{
    // Used for detached content, where the digest cannot be computed from embedded content.
    digestHelper.update(hashAlgorithm, messageDigest);
  }

  /**
   * Sets the input stream.
   *
   * @param inStream the input stream to set.
   * @exception InternalErrorException if a digest algorithm has no implementation
   */
  public void setInputStream(InputStream inStream) {
    try {
      // The new stream replaces the old one and is digested with every algorithm registered so
      // far.
      inputStream_ = digestHelper.digestStream(inStream, true);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new InternalErrorException("No implementation for hash algorithm: " + ex.getMessage(), ex);
    }
  }

  /**
   * Set the certificates to be included in the SignedData object.
   * A null or empty array removes all certificates.
   *
   * @param certificates the certificates to include in the
   * SignedData object.
   */
  public void setCertificates(Certificate[] certificates) {
    // Removes all certificates but leaves version_ unchanged. A version raised to 3 is never
    // lowered here.
    if ((certificates == null) || (certificates.length == 0)) {
      certSet_.removeAllCertificates();
      return;
    }
    certSet_.setCertificates(certificates);
    // Attribute certificates require syntax version 3.
    if (certSet_.containsAttributeCertificates()) {
      version_ = 3;
    }
  }

  /**
   * Set the certificates to be included in the SignedData object.
   *
   * @param certificates the certificates to include in the SignedData object.
   */
  public void setCertificateSet(CertificateSet certificates) {
    certSet_ = certificates;
    if (certSet_.containsAttributeCertificates()) {
      version_ = 3;
    }
  }

  /**
   * Set the certificate revocation lists to be included in the SignedData
   * object.
   *
   * @param crls the certificate revocation lists.
   */
  public void setCRLs(X509CRL[] crls) {
    crls_ = crls;
  }

  /**
   * Sets the size of the buffer which is being used when the content in
   * contentStream is being transfered to the encapsulated content info
   * during the encoding of this object.
   *
   * @param blockSize the size of the buffer.
   */
  public void setBlockSize(int blockSize) {
    // -1 means no block size was set.
    blockSize_ = blockSize;
  }

  /**
   * Called at the end of the content stream. Parses the remaining
   * certificates, crls and signerInfos.
   * Do not call this method on your own.
   */
  public void notifyEOF()
    throws IOException {
    try {
      while (thisObject_.nextIsContextSpecific()) {

        // 17 is the ASN.1 universal SET tag. The implicit [0] or [1] tag is read as a SET so
        // CertificateSet and readSet can parse the contents.
        int tag = thisObject_.readContextSpecific(17);
        switch (tag) {
          case 0:
            // certificates
            certSet_ = new CertificateSet(thisObject_);
            break;
          case 1:
            // crls
            DerInputStream crlDecoder = thisObject_.readSet();
            Vector crlList = new Vector();
            try {
              while (crlDecoder.nextTag() > -1) {
                crlList.addElement(new X509CRL(crlDecoder));
              }
            }
            catch (Exception ex) {
              throw new IOException(
                "Cannot parse crl: " + ex.getMessage());
            }
            // An empty crls field gives a zero-length array rather than null.
            crls_ = new X509CRL[crlList.size()];
            crlList.copyInto(crls_);
            break;
          default:
            throw new CMSParsingException("Invalid implicit tag "
              + tag + "!");
        }
      } // end while
      // The signer infos are required after the optional certificates and crls.
      signerInfos_ = Util.getVector(
        ASN.parseSequenceOf(DerCoder.decode(thisObject_),
          signerInfoClass != null ? signerInfoClass
                                  : (signerInfoClass
                                     = loadClass("iaik.cms.SignerInfo"))));
      Object[] siArray = Util.toArray(signerInfos_);
      // Each signer info gets this object as its digest source, so verification uses the digests
      // computed while the content was read or set by setMessageDigest.
      for (int i = 0; i < siArray.length; i++) {
        ((SignerInfo)siArray[i]).digestProvider = this;
      }
      // Anything after the signer infos is rejected.
      if (thisObject_.nextTag() > 0) {
        throw new IOException(
          "Invalid SignedData object. To may components!");
      }
    } catch (CodingException ex) {
      throw new IOException(
        "Error parsing Object! " + ex.getMessage());
    } catch (CMSParsingException ex) {
      throw new IOException(
        "Error parsing Object! " + ex.getMessage());
    }
  }

  /**
   * Returns the certificates from this SignedData object.
   *
   * @return the certificates from this SignedData object.
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }

  /**
   * Returns the version of the syntax of the signed data object.
   *
   * @return the syntax version.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns the signerinfos from this SignedData object.
   *
   * @return the signerinfos from this SignedData object.
   */
  public SignerInfo[] getSignerInfos() {
    return (SignerInfo[])Util.toArray(signerInfos_,
      signerInfoClass != null ? signerInfoClass
                              : (signerInfoClass
                                 = loadClass("iaik.cms.SignerInfo")));
  }

  /**
   * Performs a lookup for the index of the signer info belonging to the
   * specified signer certificate.
   *
   * @param signerCertificate the signer's certificate.
   * @return <code>-1</code> if the signer certificate is not used for
   * signing of this SignedDataStream, i.e. no SignerInfo containing the
   * specified signerCertificate's identifier exists; otherwise the index of
   * the first found SignerInfo.
   */
  public int getSignerInfoIndex(X509Certificate signerCertificate) {
    // Returns the first match only; later signer infos with the same identifier are never found
    // here.
    int i = 0;
    for (Enumeration en = signerInfos_.elements(); en.hasMoreElements(); i++) {
      if (((SignerInfo)en.nextElement()).getSignerIdentifier()
          .identifiesCert(signerCertificate)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the signed message digest of a decoded message of this
   * SignedDataStream.
   *
   * @param signerInfoIndex the index of the signerInfo.
   * @exception CMSException if the signed digest cannot be obtained.
   * @see SignerInfo#getSignedDigest
   */
  public byte[] getSignedDigest(int signerInfoIndex)
    throws CMSException {
    SignerInfo signerInfo
      = (SignerInfo)signerInfos_.elementAt(signerInfoIndex);

    if (signerInfo == null) {
      throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: "
                                               + signerInfoIndex);
    }
    return signerInfo.getSignedDigest();
  }

  /**
   * Returns the mode this object operates in.
   *
   * @return one of the following modes: {@link #IMPLICIT IMPLICIT} or
   * {@link #EXPLICIT EXPLICIT}.
   */
  public int getMode() {
    return mode_;
  }

  /**
   * Returns the message digest for the specified algorithm.
   *
   * @param hashAlgorithm the digest algorithm to get the message digest for.
   * @return the message digest of the specified algorithm.
   * @exception NoSuchAlgorithmException if the algorithm does not exist.
   */
  public byte[] getMessageDigest(AlgorithmID hashAlgorithm)
    throws NoSuchAlgorithmException{
    return digestHelper.getDigest(hashAlgorithm);
  }

  /**
   * Returns the underlying input stream.
   * Returns null, if the content is detached or no stream was specified
   * by the caller.
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Returns the type of the encapsulated content.
   *
   * @return an ObjectID representing the type of the encapsulated
   * content.
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  /**
   * Returns the digest algorithms present in the SignedData structure.
   *
   * @return an array containing the AlgorithmIDs showing the digest
   * algorithms.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digestHelper.getAlgorithmIDs();
  }

  /**
   * Returns signedData object identifier.
   *
   * @return an ObjectID representing the signedData type.
   */
  public ObjectID getContentType() {
    // Always the signedData type, regardless of the encapsulated content type.
    return ObjectID.cms_signedData;
  }

 /**
  * Returns the certificates and possible attribute certificates from this
  * SignedData object.
  *
  * @return the certificates from this SignedData object.
  */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }

  /**
   * Returns the certificate set from this SignedData object.
   *
   * @return the certificate set from this SignedData object.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }

 /**
  * Searches a certificate identified by certificateIdentifier.
  *
  * @param certificateIdentifier the identifier of the certificate to
  * search.
  * @return the desired certificate.
  * @exception CMSException if the certificate is not found.
  */
  public X509Certificate getCertificate(CertificateIdentifier
                                        certificateIdentifier)
    throws CMSException {
    // Both a missing set and an unknown identifier are reported as CMSException, never as null.
    if (certSet_ == null) {
      throw new CMSException("Certificate not found!");
    }
    X509Certificate result = certSet_.getX509Certificate(certificateIdentifier);
    if (result == null) {
      throw new CMSException("Certificate not found!");
    }
    return result;
  }

 /**
  * Returns the crls for this SignedData object.
  *
  * @return the X509CRL[] for this SignedData object.
  */
  public X509CRL[] getCRLs() {
    return crls_;
  }

  /**
   * Returns the current used block size.
   *
   * @return the block size. -1 if no block size was set.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Returns the attribute certificates from this
   * SignedData object.
   *
   * @return the attribute certificates from this SignedData object.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }

  /**
   * Do not call this method on your own. Adds the certificates, crls and
   * signerInfos to the ASN1Object.
   *
   * @see iaik.asn1.EncodeListener
   */
  public void encodeCalled(ASN1Object data, int id)
    throws CodingException {
    // The listener runs before any signature is computed, so it can still change signer infos or
    // digests.
    try {
      if (encodeListener != null) {
        encodeListener.beforeComputeSignature(this);
      }
      // A message with no signer infos is accepted only if it carries certificates or crls, as a
      // certificates-only message.
      if ((signerInfos_ == null) || (signerInfos_.isEmpty() && certSet_.isEmpty() && (crls_ == null))) {
        throw new CodingException("No SignerInfo specified!");
      }
      for (Enumeration en = signerInfos_.elements(); en.hasMoreElements(); ) {
        ((SignerInfo) en.nextElement()).calculateSignature(false);
      }

      if (encodeListener != null) {
        encodeListener.afterComputeSignature(this);
      }

      // An empty certificate set is omitted entirely. A non-null crls array is always written,
      // even when it has no entries.
      if ((certSet_ != null) && (!certSet_.isEmpty()) ) {
        data.addComponent(
          new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      if (crls_ != null) {
        ASN1Object crlSet = ASN.createSetOf(crls_);
        data.addComponent(
          new CON_SPEC(1, crlSet, true));
      }
      // The signer infos come last, as the SignedData syntax requires. With no signer infos this
      // is an empty SET.
      data.addComponent(ASN.createSetOf(signerInfos_));
    } catch (CMSException ex) {
      throw new CodingException(
        "Error encoding SignedData: " + ex.getMessage());
    }
  }

  /**
   * Decodes a SignedDataStream from an InputStream.
   *
   * @param in the InputStream that contains the SignedData object to decode.
   * @exception java.io.IOException if there is a problem with the underlying
   * stream.
   * @exception CMSParsingException if the SignedData structure does not
   * represent a SignedData or does not conform to the DER-syntax.
   */
  public void decode(InputStream in)
    throws CMSParsingException, IOException {
    // The outer structure may be a full ContentInfo or a bare SignedData. Tag 6 (OBJECT
    // IDENTIFIER) first means a ContentInfo, whose [0] content holds the SignedData.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream decoder = ((DerInputStream)in).readSequence();

    // tag 6: OBJECT IDENTIFIER
    if (decoder.nextTag() == 6) {
      ObjectID cType = decoder.readObjectID();
      if (!cType.equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      // contentType ok
      thisObject_ = decoder.readContextSpecific().readSequence();
    }
    // no contentType
    else {
      thisObject_ = decoder;
    }
    version_ = thisObject_.readInteger().intValue();
    try {
      // The declared digest algorithms are registered before the content is read, so the content
      // is digested with all of them as it streams.
      digestHelper.addAllIfAbsent((AlgorithmID[])
        ASN.parseSequenceOf(DerCoder.decode(thisObject_),
          algorithmIdClass != null ? algorithmIdClass
                                   : (algorithmIdClass
                                      = loadClass("iaik.asn1.structures.AlgorithmID"))));
    }
    catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }
    encapContentInfo_ = new EncapsulatedContentInfoStream(thisObject_);
    contentType_ = encapContentInfo_.getContentType();
    // if the EncapsulatedContent is detached, decode does not continue
    if (!encapContentInfo_.hasContent()) {
      mode_ = EXPLICIT;
      notifyEOF();
      return;
    }

    inputStream_ = encapContentInfo_.getContentInputStream();
    try {
      // Digest first, EOF notifier outside it. When the caller reaches the end, every byte has
      // already passed through the digests before notifyEOF parses the signer infos.
      inputStream_ = digestHelper.digestStream(inputStream_, true);

    }
    catch(NoSuchAlgorithmException ex) {
      throw new IOException("No implementation for hash algorithm: "
                            + ex.getMessage());
    }
    // The caller must read the content stream to its end. Otherwise certificates, crls and signer
    // infos are never parsed.
    inputStream_ = new NotifyEOFInputStream(inputStream_);
    ((NotifyEOFInputStream)inputStream_).addEOFListener(this);
  }

  /**
   * Adds a SignerInfo to the SignedData.
   *
   * @param signerInfo the SignerInfo to add.
   */
  public void addSignerInfo(SignerInfo signerInfo)
    throws NoSuchAlgorithmException {
    // The signer info pulls its content digest from this object when its signature is calculated
    // or verified.
    signerInfo.digestProvider = this;
    // add signerInfo to signedData object
    AlgorithmID hashAI = signerInfo.getDigestAlgorithm();
    boolean dhAdded = digestHelper.addIfAbsent(hashAI);
    // In explicit mode the content is digested as it is read, so a new algorithm needs another
    // wrapping layer. In implicit mode toASN1Object wraps the stream at encoding time with all
    // algorithms registered by then.
    if ((mode_ == EXPLICIT) && dhAdded) {
      inputStream_ = digestHelper.digestStream(inputStream_, false);
    }
    signerInfos_.addElement(signerInfo);
    // A version 3 signer info raises the SignedData version to 3. Adding a lower-version one never
    // lowers it.
    if (signerInfo.getVersion() == 3) {
      version_ = 3;
    }
  }

  /**
   * Adds certificates to the SignedData.
   *
   * @param certificates the certificates to add.
   */
  public void addCertificates(Certificate[] certificates) {
    if ((certificates == null) || (certificates.length == 0)) {
      return;
    }
    certSet_.addCertificates(certificates);
    if (certSet_.containsAttributeCertificates()) {
      version_ = 3;
    }
  }

  /**
   * Adds crl to this SignedData object.
   *
   * @param crls the crls to add.
   */
  public void addCRLs(X509CRL[] crls) {
    // Null or empty input leaves the current crls unchanged.
    if ((crls == null) || (crls.length == 0)) {
      return;
    }
    // The first call stores the caller's array itself without copying, so later changes to that
    // array show up here.
    if ((crls_ == null) || (crls_.length == 0)) {
      crls_ = crls;
      return;
    }
    // Appends after the existing entries. For example, 2 present and 3 added gives a new array of
    // 5 in that order.
    X509CRL[] newCRLs = new X509CRL[crls_.length + crls.length];
    System.arraycopy(crls_, 0, newCRLs, 0, crls_.length);
    System.arraycopy(crls, 0, newCRLs, crls_.length, crls.length);
    crls_ = newCRLs;
  }

  /**
   * Creates a new detached (explicit mode) SignedData object.
   *
   * @param in the input stream with the data to calculate the message
   * digest(s) from.
   * @param digestAIDs the algorithm ids for which the corresponding digests
   * should be calculated.
   * @exception IOException if the message digest of
   * the specified content could not be created.
   */
  public SignedDataStream(InputStream in, AlgorithmID[] digestAIDs)
    throws IOException {
    // Detached signing: the content is digested while the caller reads it through getInputStream
    // and is not embedded on encoding.
    this();
    inputStream_ = in;
    mode_ = EXPLICIT;
    digestHelper = new MessageDigestList(this, digestAIDs);
    try {
      inputStream_ = digestHelper.digestStream(inputStream_, true);
    }
    catch(NoSuchAlgorithmException ex) {
      throw new IOException("No implementation for hash algorithm: "
                            + ex.getMessage());
    }
  }

  /**
   * Creates a new SignedData object.
   *
   * @param in the input stream where to read the content from.
   * @param contentType the content type of the data.
   * @param mode indicates whether the message digests should be calculated
   * from the content inputStream (IMPLICIT) or set by the user
   * (EXPLICIT).
   */
  public SignedDataStream(InputStream in, ObjectID contentType,
                          int mode) {
    this();
    contentType_ = contentType;
    inputStream_ = in;
    mode_ = mode;
    // Any content type other than data requires syntax version 3.
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Creates a new SignedData object with content type data.
   *
   * @param in the input stream where to read the content from.
   * @param mode indicates whether the message digests should be calculated
   * from the content inputStream (IMPLICIT) or set by the user
   * (EXPLICIT).
   */
  public SignedDataStream(InputStream in, int mode) {
    this();
    contentType_ = ObjectID.cms_data;
    inputStream_ = in;
    mode_ = mode;
  }

  /**
   * Creates a new SignedDataStream from an encoded SignedData.
   *
   * @param in the InputStream that contains the SignedData object.
   * @exception IOException if there is a problem with the underlying stream.
   * @exception CMSParsingException if the SignedData structure does not
   * comply to the DER syntax.
   */
  public SignedDataStream(InputStream in)
    throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Create a new SignedDataStream with the specified content type and
   * no input stream.
   *
   * @param contentType the content type for the new SignedData.
   */
  public SignedDataStream(ObjectID contentType) {
    this();
    mode_ = EXPLICIT;
    contentType_ = contentType;
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Creates a new SignedDataStream.
   */
  protected SignedDataStream() {
    // Defaults: implicit mode, no signer infos, an empty certificate set, block size -1 and no
    // crls.
    digestHelper = new MessageDigestList(this);
    signerInfos_ = new Vector();
    mode_ = IMPLICIT;
    certSet_ = new CertificateSet();
    blockSize_ = -1;
    securityProvider_ = SecurityProvider.getSecurityProvider();
  }
}
