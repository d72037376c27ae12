package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.utils.StreamCopier;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

  /**
   * The binary content.
   */
  byte[] content;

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
    // toASN1Object rebuilds the content stream from the byte array on each call, so this can be
    // called more than once.
    DerCoder.encodeTo(toASN1Object(), out);
  }

  /**
   * Short description about this object.
   * If the verbose parameter is <code>true</code>, the first bytes of the
   * content are also printed.
   *
   * @param verbose If <code>true</code>, a more detailed description is created.
   */
  public String toString (boolean verbose) {
    StringBuffer buffer = new StringBuffer();

      // contentType_ must be set, or this throws a NullPointerException.
      buffer.append("ContentType: " + contentType_.getName() + " {\n");

      if (content != null) {
        buffer.append(content.length + " bytes");
        if (verbose) {
          // Only the first 15 bytes are printed; "..." marks content longer than that.
          buffer.append(": " + Util.toString(content, 0, 15));
          if (content.length > 15) buffer.append("...");
        }
      }
      else {
        buffer.append("No content!");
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
   * Returns the encoded version of this <code>EncapsulatedContentInfo</code> type.
   * 
   * @return a byte array containing the encoded description of this <code>EncapsulatedContentInfo</code>.
   *
   * @exception CMSException    If the ASN.1 object cannot be created due to erroneous
   *                           content of this object.
   * @see #toASN1Object()
   */
  public byte[] toByteArray()
    throws CMSException
  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);

      return  bos.toByteArray();
    }
    catch(IOException ex) {
      throw new CMSException(ex.getMessage());
    }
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

    if (content != null) {
      // A new stream is made over the byte array on every call. Each encoding then starts at the
      // first byte instead of where an earlier encoding left a shared stream.
      contentData_ = new ByteArrayInputStream(content);
    }
    
    // The same block-size test drives both this SEQUENCE and the [0] wrapper below, so the two
    // always agree on their length form.
    ConstructedType result = new SEQUENCE(blockSize_ > 0);
    result.addComponent(contentType_);
    // eContent is OPTIONAL. With neither bytes nor a stream, only the content type is encoded.
    if (contentData_ != null) {
      OCTET_STRING contentOctets;
      
      if (blockSize_ > 0) {
        // The octets are split into blocks of blockSize_ bytes. For example, 2500 bytes at block
        // size 1024 give blocks of 1024, 1024 and 452.
        contentOctets = new OCTET_STRING(contentData_, blockSize_);
      } else {
        contentOctets = new OCTET_STRING(contentData_);
      }          

      // The [0] EXPLICIT tag wraps the complete OCTET STRING, as in the definition above.
      ASN1Object explicitContent = new CON_SPEC(0, contentOctets);
      
      explicitContent.setIndefiniteLength(blockSize_ > 0);
      result.addComponent(explicitContent);
    }

    return  result;
  }

  /**
   * Checks if this object has any binary content.
   * @return If this object has any binary content, then <code>true</code> is returned;
   * else <code>false</code> is returned.
   */
  public boolean hasContent () {
	  // Only the byte array is checked, not the inherited stream field.
	  if (content == null) return false;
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
    if (content == null) return null;
    
    // Each call returns an independent reader over the same array, starting at byte 0.
    return new ByteArrayInputStream(content);
  }
  
  /**
   * Returns the BINARY content data.
   * 
   * @return The binary content data. If no content is available,
   *         then <code>null</code> is returned.
   */
  public byte[] getContent () {
    // The internal array is returned directly, so changes made by the caller show up in later
    // encodings.
    return content;    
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
    // The base decode leaves contentData_ reading the octets. They are drained into memory here,
    // so afterwards the stream is used up and content holds the bytes.
    super.decode(in);

    if (contentData_ != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      
      StreamCopier copier = new StreamCopier(contentData_, out);
      copier.copyStream();
      // content stays null when eContent is absent.
      content = out.toByteArray();
    }
  }
  
  /**
   * Constructor only to create a new structure from an ASN.1 object
   * or from an DerInputStream. 
   */
  protected EncapsulatedContentInfo () {
  }

  /**
   * Creates a new EncapsulatedContentInfo with the given content type and a data block. 
   * 
   * @param content The binary content data.
   * @param contentType The OID of the content type.
   */
  public EncapsulatedContentInfo (byte[] content, ObjectID contentType) {    
  	// The array is kept by reference, not copied.
  	this.content = content;
    contentType_ = contentType;
  }

  /**
   * Constructor.
   * 
   * @param in The <code>InputStream</code> to read the DERcoded object from.
   * @exception CMSParsingException If the decoding fails for some reason.
   * @exception IOException If an I/O error occurs.
   */
  public EncapsulatedContentInfo (InputStream in)
    throws CMSParsingException, IOException
  {
    // An existing DerInputStream is used as is instead of being wrapped again.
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
  public EncapsulatedContentInfo (ObjectID contentType) {
    contentType_ = contentType;
    this.content = null;
  }

  /**
   * Creates a new EncapsulatedContentInfo out of given ASN.1 structure.
   * 
   * @param rawEncCI a ASN.1 representation of a EncapsulatedContentInfo object.
   * 
   * @exception CMSParsingException if the ASN1-object does not contain meaningful data
   */
  public EncapsulatedContentInfo (ASN1Object rawEncCI)
      throws CMSParsingException {

    // The tree is re-encoded to DER and parsed by the stream decoder, so every constructor shares
    // a single decode path.
    byte[] rawEncoding = DerCoder.encode(rawEncCI);
    ByteArrayInputStream in = new ByteArrayInputStream(rawEncoding);
    try {
      decode(new DerInputStream(in));
    } catch (IOException ex) {
      // An IOException here is rethrown unchecked as InternalErrorException, not as
      // CMSParsingException.
      throw new InternalErrorException("Error form ByteArrayInputStream!", ex);
    }
  }

}
