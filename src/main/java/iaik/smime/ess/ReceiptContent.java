package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeSigned;
import iaik.smime.SMimeUtil;
import iaik.utils.InternalErrorException;
import iaik.utils.StreamCopier;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * This class represents an ESS Receipt content and maintains all required information
 * to create a DataSource to be used with JAF (Java Activation Framework) in a
 * S/MIME environment. The returned content is a signed message.
 */
public class ReceiptContent {
	
  /**
   * Receipt to create.
   */
  Receipt receipt;
	
  /**
   * Crypto content.
   */
  CryptoContent cryptoContent;
  
  /**
   * An eventually present number of headers.
   */
  Header[] headers;
  
  /**
   * The digest of the SignerInfo from the request.
   */
  MsgSigDigest msgSigDigest;
  
  /**
   * The Content-Type.
   */
  ContentType contentType;
    
  /**
   * Whether this data source already contains data.
   */
  boolean ready = true;
	
  /**
   * Signed data object used for signing the newly build data. 
   */
  SMimeSigned signedData; 
  
  /**
   * Data source for reading the data.
   */
  DataSource dataSource;

  /**
   * The S/MIME type.
   */
  private final String smimeType = "signed-receipt";

  /**
   * Debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * Writes the encoded Receipt to the specified output stream.
   * 
   * @param outStream the stream to write to.
   * @exception java.io.IOException if an I/O error occurs.
   * @exception javax.mail.MessagingException if a mail error occurs.
   */  
  public void writeTo(OutputStream outStream)
        throws MessagingException, IOException
  {
    // If a DataSource is set, copy its content
    if (dataSource != null) {
      // A set dataSource means this object was parsed from a message and not changed since. The
      // setters clear it, so any change forces the receipt to be signed and encoded again.
      InputStream inStream = dataSource.getInputStream();
      
      // A null stream falls through to building the signed receipt from the in-memory objects.
      if (inStream != null) {
        try {
          // Just copy the stream...
          StreamCopier copier = new StreamCopier(inStream, outStream);
          copier.copyStream();
        } finally {
          if (inStream != null) {
            try {
              inStream.close();
            } catch (IOException ex) {
            }
          }
        }
        // Returns so the original bytes are not followed by a newly signed copy.
        return;
      }
    }
    
    // The receipt is DER-encoded and becomes the signed content. The signature is computed while
    // signedData writes its output.
    byte[] encoded = DerCoder.encode(receipt.toASN1Object());
    InputStream input = new ByteArrayInputStream(encoded);
    try {
        // The content stream must be set before writeTo, which reads from it.
        signedData.setInputStream(input);
        signedData.writeTo(outStream);
    } catch (Exception ex) {
        // Every failure while signing or writing is reported as a MessagingException carrying only
        // the original exception's text.
        throw new MessagingException(ex.toString());
    } finally {
      if (input != null) {
        input.close();
      }
    }  
  }
  
  /**
   * Verifies the signature of this Receipt with the supplied public key.
   * 
   * @param key the public key to verify with.
   * @param index determines which SignerInfo to use
   * @exception java.security.SignatureException if verification failed.
   */
  public void verify(PublicKey key, int index)
    throws SignatureException
  {
    signedData.verify(key, index);
  }
  
  /**
   * Verifies the signature of this Receipt with the supplied public key.
   * 
   * @param key the public key to verify with.
   * @exception java.security.SignatureException if verification failed.
   */
  public void verify(PublicKey key)
    throws SignatureException
  {
    // Index 0 selects the first SignerInfo.
    verify(key, 0);
  }
  
  /**
   * Verifies the signature of this Receipt with the supplied certificate.
   * 
   * @param certificate the certificate to verify with.
   * @return the SignerInfo of the signer matching the certificate.
   * @exception java.security.SignatureException if verification failed.
   */
  public SignerInfo verify(X509Certificate certificate)
    throws SignatureException
  {
    return signedData.verify(certificate);
  }
  
  /**
   * Verifies the signature of this Receipt with the within the signed data
   * included certificate. (The default signer).
   * 
   * @param i determines which signer to verify
   * @return the signing certificate.
   * @exception java.security.SignatureException if verification failed.
   */
  public X509Certificate verify(int i)
    throws SignatureException
  {
    return signedData.verify(i);
  }

  /**
   * Verifies the signature of this Receipt with the within the signed data
   * included certificate. (The default signer).
   * 
   * @return the signing certificate.
   * @exception java.security.SignatureException if verification failed.
   */
  public X509Certificate verify() throws SignatureException
  {
    return verify(0);
  }
  
  /**
   * Sets the signer.
   * 
   * @param key the signer's key.
   * @param signerCert the certificate of the signer's public key.
   * @param digestAlgorithm the digest algorithm to use.
   * @param signatureAlgorithm the signature algorithm to use.
   * @param authenticatedAttributes an array containing attributes to be
   * authenticated with the signature.
   * @exception java.security.NoSuchAlgorithmException if the requested digest 
   * or signature algorithms are not implemented.
   */
  public void setSigner(PrivateKey key, X509Certificate signerCert,
    AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
    Attribute[] authenticatedAttributes)
    throws NoSuchAlgorithmException
  {
  	signedData.addSigner(key,
      new IssuerAndSerialNumber(signerCert), digestAlgorithm,
      signatureAlgorithm, authenticatedAttributes);    
    // The dataSource is cleared so writeTo re-encodes the receipt and includes the new signer
    // instead of copying the old bytes.
    dataSource = null;
  }

  /**
   * Sets the signer and standard attributes.
   * 
   * @param key the signer's key.
   * @param signerCert the certificate of the signer's public key.
   * @param digestAlgorithm the digest algorithm to use.
   * @param signatureAlgorithm the signature algorithm to use.
   * @param receiver the receiver of the encrypted message, or null if the
   * message is for publication
   * @param msoeCompatible whether to add the MSOE encryption key preference attribute
   * @exception java.security.NoSuchAlgorithmException if the requested digest 
   * or signature algorithms are not implemented.
   * @exception CMSException if the attributes cannot be created.
   */
  public void setSigner(PrivateKey key, X509Certificate signerCert,
    AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
    X509Certificate receiver, boolean msoeCompatible)
    throws CMSException, NoSuchAlgorithmException
  {
    // The signed attributes are the standard S/MIME set plus the msgSigDigest attribute, which
    // createAttributes places first.
    Attribute[] attributes = createAttributes(receiver, msoeCompatible);
    setSigner(key, signerCert, digestAlgorithm, signatureAlgorithm,
      attributes);
  }
    
  /**
   * This method sets any headers on RFC822Part.
   * 
   * @param message the RFC822Part
   */
  public void setHeaders(Part message) {   
    try {
      // The signed receipt is binary CMS data, so it is sent as a base64-encoded attachment.
      message.setDisposition("attachment");
      message.addHeader("Content-Transfer-Encoding", "base64");
    } catch(MessagingException ex) {
      // The failure is rethrown unchecked, so callers of setHeaders need not declare
      // MessagingException.
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Sets the certificates to be used.
   * 
   * @param certificates the certificates to be used. May include attribute
   * certificates, too.
   */
  public void setCertificates(Certificate[] certificates)
  {
    signedData.setCertificates(certificates);
    dataSource = null;
  }
  
  /**
   * Sets the CRLs of the signed data.
   * 
   * @param crls the CRLs.
   */
  public void setCRLs(X509CRL[] crls)
  {
    signedData.setCRLs(crls);
    dataSource = null;
  }
    
  /**
   * Creates the standard attributes to be included in the SignerInfo.
   * 
   * @param receiver the X.509 public key certificate of the intended message
   * receiver
   * @param msoeCompatible whether to add the MSOE encryption key preference attribute.
   * @return the attributes.
   * @exception ESSException if the attributes cannot be created.
   */
  private Attribute[] createAttributes(X509Certificate receiver, boolean msoeCompatible)
    throws ESSException
  {
    try {
      Attribute[] attributes = null;
      
      IssuerAndSerialNumber certId = null;
      // A null receiver leaves certId null, which is the case for a message meant for publication.
      if (receiver != null) {
        certId = new IssuerAndSerialNumber(receiver);
      }
      // The content type attribute is set to the receipt OID, matching the implicit content of
      // signedData.
      attributes = SMimeUtil.createStandardAttributes(certId,
                                    msoeCompatible, ObjectID.receipt);
      
      // Create new attribute array by inserting new msgSigDigest attribute at position 0. 
      int numAttributes = attributes.length;
      // For example, 3 standard attributes give an array of 4, with msgSigDigest at index 0 and
      // the others shifted to indexes 1 to 3.
      Attribute[] temp = new Attribute[numAttributes + 1];
      System.arraycopy(attributes, 0, temp, 1, numAttributes);
      attributes = temp;
      // The msgSigDigest value is assigned by the SignerInfo constructor.
      attributes[0] = new Attribute(msgSigDigest);
      
      return attributes;
    } catch(Exception ex) {
      // Any failure is reported as an ESSException carrying only the original message.
      throw new ESSException("Error adding attributes: " + ex.getMessage());
    }
  }

  /**
   * Gets the signer infos object from rfc822 part.
   * 
   * @return the signer infos object.
   */
  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos();    
  }
 
  /**
   * Gets the S/MIME type of this content that shall be used in
   * the produced mail body part, if available. Otherwise, the S/MIME
   * type to be included in a Content-Type header may be given.
   * This is used when creating a new part for a multipart mime message
   * with JAF (Java Activation Framework).
   * 
   * @return the S/MIME type (for the signed receipt it is "signed-receipt").
   */
  public String getSMimeType() {
    return smimeType;
  }

  /**
   * Gets the contained receipt.
   *
   * @return the Receipt or null, if not available in memory.
   */
  public Receipt getReceipt()
  {
    return receipt;
  }

  /**
   * Gets the Content-Type of the receipt.
   *
   * @return the Content-Type of the receipt. 
   */
  public String getContentType()
  {
     // contentType is set by the no-argument constructor, which every public constructor calls
     // first.
     return contentType.toString();
  }
    
  /**
   * Returns the contained receipt.
   *
   * @return the receipt.
   */
  public Object getContent() 
  {
    return receipt;
  }
  
  /**
   * Returns the certificates containing in the S/MIME signed data or null
   * if there no or no valid signed data object exists.
   *  
   * @return the certificate chain.
   */
  public Certificate[] getCertificates()
  {
    // Both public constructors set signedData, so null only occurs for an object built with the
    // package-private constructor alone.
    if (signedData == null) {
      return null;
    } 
    
    return signedData.getCertificates();
  }
  
  /**
   * Returns the CRLs containing in the S/MIME signed data or null
   * if there no or no valid signed data object exists.
   *  
   * @return the CRL list.
   */
  public X509CRL[] getCRLs()
  {
    if (signedData == null) {
      return null;
    } 
    
    return signedData.getCRLs();
  }
  	
  /**
   * Constructs an ReceiptContent object with the given S/MIME parameters
   * 
   * @param input the DataSource to read from.
   * @exception IOException if an I/O error occurs.
   */
  public ReceiptContent(DataSource input) throws IOException {
    this();
    
    InputStream in = null;
    try {
      // The dataSource is kept, so writeTo later copies the original bytes unchanged, unless a
      // setter clears it.
      dataSource = input;
      ContentType type = new ContentType(dataSource.getContentType());
           
      String smType = type.getParameter("smime-type");
      
      // The smime-type parameter must be "signed-receipt", compared without regard to case. A
      // missing parameter is rejected below and the message shows null.
      if (smType != null && smimeType.equalsIgnoreCase(smType)) {
        // Only PKCS#7 MIME types are accepted
        if (type.match("application/x-pkcs7-mime") ||
              type.match("application/pkcs7-mime")) {
          in = dataSource.getInputStream();
          // The signed data is parsed from the stream. The content is read through signedData's
          // input stream, and the signer infos follow it in the encoding.
          signedData = new SMimeSigned(in);
          InputStream content = signedData.getInputStream();
          // The receipt is decoded from the signed content, which must hold exactly the DER
          // Receipt SEQUENCE.
          receipt = new Receipt(content);
          // read to the end, so that the signer infos behind the content are parsed
          while (content.read() != -1) {}
        } else {
          throw new IOException("Unknown mime type: " + type.toString()); 
        }
      } else {
        throw new IOException("Invalid smime type for signed receipt: " + smType);
      }
    } catch(MessagingException ex) {
      // Mail and CMS errors are both converted to IOException, keeping only their messages.
      throw new IOException("Error reading message content: " + ex.getMessage()); 
    } catch (CMSException ex) {
      throw new IOException("Error parsing content: " + ex.getMessage()); 
    } finally {
      if (in != null) {
        // The stream is closed after the loop above has drained it, so the signer infos are
        // already parsed.
        in.close();
      }
    }
  }
  
  /**
   * Constructs a Receipt from the given SignerInfo object. 
   * 
   * @param signerInfo the signer info.
   * @exception ESSException if receipt creation fails.
   */
  public ReceiptContent(SignerInfo signerInfo) throws ESSException
  {
    // Calls the no-argument constructor to set the Content-Type before the receipt and signed data
    // are built.
    this();
    
    // Create receipt object.
    receipt = new Receipt(signerInfo);
    
    // Create signed data object (implicit mode).
    signedData = new SMimeSigned(null, ObjectID.receipt, SignedDataStream.IMPLICIT);
    
    // Create message digest from SignerInfo.    
    try {
        // This digest becomes the msgSigDigest attribute value that createAttributes inserts when
        // a signer is set.
        byte[] digest = signerInfo.getDigest();
        
        // Create new message digest attribute.
        msgSigDigest = new MsgSigDigest(digest);
    } catch(Exception ex) {
      throw new ESSException("Error processing receipt: " + ex.getMessage());
    }
  }
  
  /**
   * Constructs an empty partial receipt
   */
  ReceiptContent()
  {
    // The subtype follows SMimeParameters.getNewContentTypes. Both pkcs7-mime and x-pkcs7-mime are
    // accepted when parsing from a DataSource.
    contentType = new ContentType("application", 
      (SMimeParameters.getNewContentTypes())
      ? "pkcs7-mime" : "x-pkcs7-mime", null);
    contentType.setParameter("smime-type", "signed-receipt");
     
  }
}
