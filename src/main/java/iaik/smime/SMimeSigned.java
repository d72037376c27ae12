package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * The SMimeSigned class extends the SignedDataStream to implement the
 * SMIME capabilities needed for S/MIME signed messages.
 *
 * @see iaik.cms.SignedDataStream
 */
public class SMimeSigned extends SignedDataStream {

  int index;
  /**
   * sha1 is used by the short addSigner variant and whenever a null digest algorithm is given.
   */
  AlgorithmID digestAlgorithm = AlgorithmID.sha1;

  /**
   * Setup debugging?
   */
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
    // Same block size rule as SMimeEncrypted.writeTo: the value persists in the field, and 0 means
    // definite length.
    this.blockSize_ = blocksize;
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), out);
    } catch (Exception e){
      // Catches every exception, unlike SMimeEncrypted, which catches only CMSException. Only the
      // text is kept.
      throw new IOException(e.toString());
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
    writeTo(out, 2048);        // default block size is 2048 bytes
  }


  /**
   * Verifies the first signer info (index 0) with the given public key.
   *
   * @exception SignatureException
   */
  public void verify(PublicKey signerPK) throws SignatureException {
    // Only the signer at index 0 is checked. Any further signer infos are not verified here.
    super.verify(signerPK, 0);
  }


  /**
   * Verifies the first signer info (index 0) by searching
   * the certificates for the certificate of the signer.
   *
   * @return Certificate of signer
   *
   * @exception SignatureException
   */
  public X509Certificate verify() throws SignatureException {
    return super.verify(0);
  }


  /**
   * The String representation of this SMimeSigned object.
   *
   * @return This SMimeSigned objects String representation as a string.
   */
  public String toString() {

    StringBuffer buffer = new StringBuffer();

    buffer.append("mode: ");
    // Any mode other than IMPLICIT is reported as explicit.
    if (mode_ == IMPLICIT) {
      buffer.append("implicit\n");
    } else {
      buffer.append("explicit\n");
    }

    buffer.append(super.toString() + "\n\n");
    return buffer.toString();
  }


  /**
   * Returns DER encoded version of this Object as ASN1Object.
   *
   * @exception CMSException If errors with the underlying encryption occur.
   */
  public ASN1Object toASN1Object() throws CMSException {
    // A negative size becomes 2048 and is stored. 0 is kept.
    if (blockSize_ < 0) {
      blockSize_ = 2048;
    }
    return toASN1Object(blockSize_);
  }


  /**
   * Set the standard SIGNED OR ENCRYPTED SMIME attributes.
   */
  private static void setStandardAttributes(SignerInfo signerinfo,
    CertificateIdentifier certId, boolean msoeCompatible) {

    try {
      // A failure becomes the unchecked InternalErrorException, so the addSigner methods declare
      // only NoSuchAlgorithmException.
      signerinfo.setSignedAttributes(SMimeUtil.createStandardAttributes(certId,
        msoeCompatible));
    } catch (Exception e) {
      throw new InternalErrorException("Error adding attribute: " +
        e.getMessage(), e);
    }
  }


  /**
   * Returns the explicit/implicit bit.
   *
   * @return Returns the mode, i.e. if it's a signature over attached data
   *         or without data.
   */
  public int getMode() {
    return mode_;
  }


  /**
   * Decode a DER encoded ContentInfo holding a SignedData from the
   * underlying InputStream.
   *
   * @param stream   The InputStream where to read the data from.
   * @exception IOException Will be thrown, if an error ocurrs reading and
   *             decoding the data from the InputStream.
   */
  public void decode(InputStream stream) throws IOException {

    if (!(stream instanceof DerInputStream)) {
      stream = new DerInputStream(stream);
    }

    DerInputStream seq = ((DerInputStream) stream).readSequence();
    // The outer ContentInfo must name SignedData, or decoding stops before the content is read.
    if (!seq.readObjectID().equals(ObjectID.cms_signedData)) {
      throw new IOException("Content type not SignedData!");
    }

    // get "explicit [0] ... " part
    DerInputStream explicitTag = seq.readContextSpecific();

    try {
      super.decode(explicitTag);
    } catch (CMSParsingException cpe) {
      // The parsing message is dropped, and only this fixed text is kept.
      throw new IOException("Unable to parse SignedData!");
    }
  }


  /**
   * Adding a signer via issuer and serial number.
   * Uses the default digest algorithm.
   *
   * @param signerKey the signer's key to use
   * @param signerCertificate the signer's issuer and serial number
   * @param certId the certificate identifier for the encryption key preference
   * @param msoeCompatible whether to add the MSOE encryption key preference attribute
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber
    signerCertificate, CertificateIdentifier certId, boolean msoeCompatible)
    throws NoSuchAlgorithmException {

    // Uses the digestAlgorithm field, which is sha1 unless changed.
    SignerInfo signer = new SignerInfo(signerCertificate,
      digestAlgorithm, signerKey);
    // Signed attributes are set before the signer info is added.
    setStandardAttributes(signer, certId, msoeCompatible);
    super.addSignerInfo(signer);
  }


  /**
   * General, extended method to add a signer to SignedData.
   * This is necessary to use other than standard signature algorithms.
   *
   * @param signerKey the signer's key to use
   * @param issuerAndSerialNumber the signer's issuer and serial number
   * @param digestAlgorithm digest algorithm to used
   * @param keyEncAlgorithm key encryption algorithm algorithm to use
   * @param signedAttributes signed attribute set to use
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber
    issuerAndSerialNumber, AlgorithmID digestAlgorithm, AlgorithmID
    keyEncAlgorithm, Attribute[] signedAttributes)
    throws NoSuchAlgorithmException {

    // A null digest falls back to the digestAlgorithm field, and a null key encryption algorithm
    // falls back to rsaEncryption.
    SignerInfo signer = new SignerInfo(issuerAndSerialNumber,
      digestAlgorithm != null ? digestAlgorithm : this.digestAlgorithm,
      keyEncAlgorithm !=
      null ? keyEncAlgorithm : AlgorithmID.rsaEncryption, signerKey);
    // The given attributes are used as they are. No standard S/MIME attributes are added.
    signer.setSignedAttributes(signedAttributes);
    super.addSignerInfo(signer);
  }


  /**
   * General, extended method to add a signer to SignedData.
   * This is necessary to use other than standard signature algorithms.
   *
   * @param signerKey the signer's key to use
   * @param issuerAndSerialNumber the signer's issuer and serial number
   * @param digestAlgorithm digest algorithm to used
   * @param keyEncAlgorithm key encryption algorithm to used
   * @param certId the certificate identifier for the encryption key preference
   * @param msoeCompatible whether to add the MSOE encryption key preference attribute
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber
    issuerAndSerialNumber, AlgorithmID digestAlgorithm, AlgorithmID
    keyEncAlgorithm, CertificateIdentifier certId, boolean msoeCompatible)
    throws NoSuchAlgorithmException {
    SignerInfo signer = new SignerInfo(issuerAndSerialNumber,
      digestAlgorithm != null ? digestAlgorithm : this.digestAlgorithm,
      keyEncAlgorithm !=
      null ? keyEncAlgorithm : AlgorithmID.rsaEncryption, signerKey);
    setStandardAttributes(signer, certId, msoeCompatible);
    super.addSignerInfo(signer);
  }


  /**
   * Adding a signer via issuer and serial number.
   *
   * @param signerKey the signer's key to use
   * @param issuerAndSerialNumber the signer's issuer and serial number
   * @param digestAlgorithm digest algorithm to used
   * @param keyEncAlgorithm key encryption algorithm algorithm to use
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber
    issuerAndSerialNumber, AlgorithmID digestAlgorithm, AlgorithmID
    keyEncAlgorithm) throws NoSuchAlgorithmException {
    // A null certId yields only the three attributes without an encryption key preference, and
    // false leaves out the MSOE one.
    addSigner(signerKey, issuerAndSerialNumber, digestAlgorithm, keyEncAlgorithm,
      null, false);
  }


  /**
   * Adding a signer via issuer and serial number.
   *
   * @param signerKey the signer's key to use
   * @param signerCertificate the signer's issuer and serial number
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber
    signerCertificate) throws NoSuchAlgorithmException {
    // Uses the default digest and no encryption key preference.
    addSigner(signerKey, signerCertificate, null, false);
  }


  /**
   * Constructs a new SMimeSigned object for the given digest algorithms.
   *
   * @param is      The InputStream to be signed.
   * @param digestAlgs The used digest algorithms.
   * @exception IOException If an IO error occured.
   */
  public SMimeSigned(InputStream is, AlgorithmID[] digestAlgs)
    throws IOException {
    super(is, digestAlgs);
  }


  /**
   * Constructs a new SMimeSigned object.
   *
   * @param mode One of EXPLICIT or IMPLICIT
   */
  public SMimeSigned(InputStream is, int mode) {
    super(is, mode);
  }


  /**
   * Constructs a new SMimeSigned object for content of the given type.
   *
   * @param is The InputStream to be signed.
   * @param contentType The content type of the data.
   * @param mode One of EXPLICIT or IMPLICIT
   */
  public SMimeSigned(InputStream is, ObjectID contentType, int mode) {
    super(is, contentType, mode);
  }


  /**
   * Reads out the DER encoded SMimeSigned from the underlying InputStream.
   *
   * @param is     The InputStream to read from.
   * @exception IOException If an IO error occured.
   */
  public SMimeSigned(InputStream is) throws IOException {
    decode(is);
  }

}
