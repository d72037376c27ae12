package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class to represent the <code>EncapsulatedContentInfo</code> type.
 * Introduced in <a href="http://www.ietf.org/rfc/rfc5652.txt">CMS (RFC 5652)</a>.
 * The definition of the <code>EncapsulatedContentInfo</code> is given below according to RFC 5652.
 * <pre>
 * EncapsulatedContentInfo ::= SEQUENCE {
 *   eContentType ContentType,
 *   eContent [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 * 
 * @see EncapsulatedContentInfo
 */
public class EncapsulatedContentInfoStream {

  /**
   * Content type OID of the data.
   */
  protected  ObjectID contentType_;

  /**
   * If the data is given as a stream, the block size for writing
   * the data to an OutputStream is set to this value.
   */
  protected int blockSize_ = -1;

  /**
   * If the data is given as a stream, this variable is not null.
   */
  protected InputStream contentData_;

  /**
   * Write the encoded version of this <code>EncapsulatedContentInfo</code> 
   * to the given <code>OutputStream</code>.
   * 
   * @param out the <code>OutputStream</code> where to write the encoded description
   *                             to.
   * @exception IOException    If an I/O error occurs
   * @exception CMSException    If the ASN.1 object cannot be created due to erroneous
   *                           content of this object.
   */
  public void writeTo (OutputStream out) throws CMSException, IOException {
    // Encoding reads from contentData_ and never resets it, so a second write starts wherever the
    // first one stopped.
    iaik.asn1.DerCoder.encodeTo(toASN1Object(), out);
  }

  /**
   * Short description about this object.
   * If the verbose parameter is <code>true</code>, the content stream is also
   * printed.
   *
   * @param verbose If <code>true</code>, a more detailed description is created.
   */
  public String toString (boolean verbose) {
    StringBuffer buffer = new StringBuffer();

      buffer.append("ContentType: " + contentType_.getName() + " {\n");

      if (contentData_ != null) {
        try {          
          // available() gives only the number of bytes readable without blocking, not the total
          // content length. If it fails, the count is left out.
          buffer.append(contentData_.available() + " bytes available from input stream ");          
        } catch (IOException ex) {
          // do nothing
        }                
        if (verbose) {
          // The stream object itself is appended, not its bytes, so describing the object does not
          // consume the content.
          buffer.append(contentData_);          
        }
      }
      else {
        buffer.append("no content!");
      }

    return  buffer.toString();
  }

  /**
   * Short description about this object.
   */
  public String toString () {
    return  toString(false);
  }

  /**
   * Creates the DERcoded object from the values of this object.
   *  
   * @return The DERcoded ASN.1 object.
   * @exception CMSException If the creation of the ASN.1 object fails for some reason.
   */
  public ASN1Object toASN1Object ()
    throws CMSException
  {
    if (contentType_ == null) {
      throw new CMSException("Cannot create ASN.1 object. At least the content type must be set!");
    }
    
    // Length form is always indefinite here, since the length of a stream is not known before it
    // has been read.
    ConstructedType result = new SEQUENCE(true);
    result.addComponent(contentType_);
    if (contentData_ != null) {
      OCTET_STRING contentOctets;
      
      // The block size only chunks the OCTET STRING. At the default of -1, or any value <= 0, the
      // unchunked constructor is used.
      if (blockSize_ > 0) {
        contentOctets = new OCTET_STRING(contentData_, blockSize_);
      } else {
        contentOctets = new OCTET_STRING(contentData_);
      }          

      ASN1Object explicitContent = new CON_SPEC(0, contentOctets);
      
      // This matches the indefinite SEQUENCE above.
      explicitContent.setIndefiniteLength(true);
      result.addComponent(explicitContent);
    }

    return  result;
  }

  /**
   * Sets the block size for writing the data stream to an OutputStream.
   * This is only necessary, if the data is specified as an <code>InputStream</code>.
   * 
   * @param blocksize The block size in bytes to be used for the writing process.
   */
  public void setBlockSize (int blocksize) {
    // The value is not checked; zero or a negative value selects the unchunked encoding.
    blockSize_ = blocksize;
  }
  
  /**
   * Checks if this object has any binary content.
   * @return If this object has any binary content, then <code>true</code> is returned;
   * else <code>false</code> is returned.
   */
  public boolean hasContent () {
	  // True as soon as a stream is held, even one that is empty or already read.
	  if (contentData_ == null) return false;
	  return true;
  }


  /**
   * Returns the content type OID.
   * @return The content type OID.
   */
  public ObjectID getContentType () {
    return contentType_;
  }

  /**
   * Returns the content data as an <code>InputStream</code>.
   * 
   * @return The content as an <code>InputStream</code>. If no content is available,
   * then <code>null</code> is returned.
   */
  public InputStream getContentInputStream ()   {    
    // The stream held by this object is returned. Anything the caller reads from it is missing
    // from a later encoding.
    return contentData_;
  }
  
  /**
   * Decode a DERcoded object to this EncapsulatedContentInfo.
   * 
   * @param in The input stream where to read the encoded description from.
   *
   * @exception CMSParsingException If the decoding fails for some reason.
   * @exception IOException If an I/O error occurs.
   */
  protected void decode (DerInputStream in)
    throws CMSParsingException, IOException
  {
    // A SEQUENCE is expected at the current position of in.
    DerInputStream sequence = in.readSequence();

    contentType_ = sequence.readObjectID();

    // -1 means the sequence has no further component, so the optional eContent is absent.
    if (sequence.nextTag() == -1) {
      contentData_ = null;
      return;
    }
    
    // This steps into the [0] EXPLICIT wrapper, whose content must be an OCTET STRING.
    DerInputStream contentStream = sequence.readContextSpecific();
    
    // 4 is the universal tag of an OCTET STRING
    if (contentStream.nextTag() == 4) {
      contentData_ = contentStream.readOctetString();
      return;
    }
    
    // Anything other than an OCTET STRING inside [0] is rejected.
    throw new CMSParsingException("Next tag no OCTET STRING!");
  }

  /**
   * Constructor only to create from an ASN.1 object
   * or from an DerInputStream. 
   */
  protected EncapsulatedContentInfoStream () {
  }

  /**
   * Create a EncapsulatedContentInfo with the given content type and data. 
   * 
   * @param content A Stream from which the data can be read.
   * @param contentType The OID of the content type.
   */
  public EncapsulatedContentInfoStream (InputStream content, ObjectID contentType) {
    this();
    contentType_ = contentType;
    contentData_ = content;
  }

  /**
   * Decodes the given stream <code>in</code> into a binary
   * object representation.
   * @param in the stream to be decoded.
   */
  public EncapsulatedContentInfoStream (InputStream in)
    throws CMSParsingException, IOException
  {
    this();
    if (in instanceof DerInputStream) {
      decode((DerInputStream) in);
    } else {
      decode(new DerInputStream(in));
    }
  }

  /**
   * Create an <code>EncapsulatedContentInfo</code> without content.
   * 
   * @param contentType The OID of the content type.
   */
  public EncapsulatedContentInfoStream (ObjectID contentType) {
    this();
    contentType_ = contentType;
    contentData_ = null;
  }

}
