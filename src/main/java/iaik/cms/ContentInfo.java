package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CMS object for cryptographically protecting information.
 */
public class ContentInfo
{

  /**
   * Write the DER-encoded form of this object to a
   * given OutputStream.
   *
   * @param out      The OutputStream to write to.
   *
   * @exception IOException Thrown if errors while writing occur.
   */
  public void writeTo (OutputStream out)
    throws CMSException, IOException
  {
    // toASN1Object is built completely before anything is written. If the type or content is
    // missing, the CMSException leaves the stream untouched.
    DerCoder.encodeTo (toASN1Object (), out);
  }

  /**
   * Returns a string representation of this object.
   * <p>
   * Returns a string representation of this object, including all
   * the components.
   *
   * @param verbose flag indicating whether to use a verbose output.
   *
   * @return a string representation of this ASN1 object.
   */
  public String toString (boolean verbose)
  {
    StringBuffer ret = new StringBuffer ();

    ret.append ("ContentType: " + contentType.getName () + " {\n");

    if (content == null) {
      ret.append ("No content!\n");
    }
    else {
      ret.append (content.toString (verbose) + "\n}");
    }
    return ret.toString ();
  }

  /**
   * Returns a string representation of this object.
   * <p>The same as calling
   * <code>toString(false)</code>
   * (see {@link iaik.cms.ContentInfo#toString(boolean)} ).
   * <p>
   * To get a more verbose output, using <code>toString(true)</code> is
   * recommended.
   *
   * @return a string representation of this ASN1 object.
   */
  public String toString ()
  {
    return this.toString (false);
  }

  /**
   * Returns the DER-encoded form of this object, i.e. the
   * ASN.1/DER encoding of type ContentInfo.
   *
   * @return a byte array containing the DER-encoded form of this
   *         object.
   *
   * @exception CMSException   Thrown if errors collecting or
   *                encoding the data occurred.
   */
  public byte[] toByteArray ()
    throws CMSException
  {
    try {
      ByteArrayOutputStream binary = new ByteArrayOutputStream ();
      DerCoder.encodeTo (toASN1Object (), binary);
      return binary.toByteArray ();
    }
    catch (IOException ex) {
      throw new CMSException (ex.getMessage ());
    }
  }

  /**
   * Returns the ASN.1/DER encoding of this object.
   *
   * @return the ASN.1/DER encoding of this object.
   *
   * @exception CMSException        Thrown if errors while coding occur.
   */
  public ASN1Object toASN1Object ()
    throws CMSException
  {
    // Without a content type no valid ContentInfo can be built.
    if (contentType == null) {
      throw new CMSException ("Cannot create ASN.1 object. At " +
                              "least the content type must be set!");
    }

    // check if we have to encode as indefinite length
    boolean useIndefinite = (content == null) ? false :
      (content.getBlockSize () > 0);
    
    // A positive block size on the content selects indefinite-length encoding for both the outer
    // SEQUENCE and the [0] wrapper. A null content is rejected further down.
    SEQUENCE retCI = new SEQUENCE (useIndefinite);

    retCI.addComponent (contentType);
    
    ASN1Object contASN1 = null;

    if (content != null) {
      // The content goes under context tag [0], after the content type.
      contASN1 = new CON_SPEC (0, content.toASN1Object ());
    }
    else {
      throw new CMSException ("CMS ContentInfo with empty " +
                              "content not allowed!");
    }

    contASN1.setIndefiniteLength(useIndefinite);
    retCI.addComponent (contASN1);
    return retCI;
  }
  
  /**
   * Registers a subclass of {@link Content} for a given
   * {@link iaik.asn1.ObjectID}.
   *
   * After a relation between a content type and a {@link Content}
   * subclass is defined, this class is used when decoding instances
   * from streams or generating new instances.
   *
   * @param objectID          the object identifier of the content
   *        type.
   * @param implClass      the {@link Content} subclass to be used
   *        for the given type.
   */
  public static void register(ObjectID objectID, Class implClass)
  {
    // This is called from this class's static initializer, so the registry field must be declared
    // above that block: static initializers run in textual order. The Content interface class is
    // resolved once and cached in contentClass.
    registry.register( (contentClass != null) ? contentClass :
      (contentClass = loadClass("iaik.cms.Content")), objectID, implClass);    
  }
  
  /**
   * Returns the object identifier of the content included in this message. 
   *
   * @return the object identifier of the content included in this message.
   */
  public ObjectID getContentType()
  {
      return contentType;
  }
  
  /**
   * Get an InputStream to read the encoded data from.
   *
   * @return the InputStream to read the encoded data from.
   */
  public InputStream getContentInputStream () {
      // encodedData is set only by decode. An instance built from a Content object returns null
      // here.
      if (encodedData == null)
          return null;
      // Each call returns a fresh stream over the same bytes captured during decode.
      return new ByteArrayInputStream(encodedData);
  }
  
  /**
   * Returns the {@link Content} this message contains.
   * <p>
   * The CMS message being decoded has to be fully parsed before this method
   * can return any values.
   *
   * @return the {@link Content} this message contains.
   */
  public Content getContent() 
  {
    return content;
  }

  /**
   * Decodes a ContentInfo from a DER input stream. The content is
   * parsed fully before this method returns.
   *
   * @param in                  a DER stream containing a ContentInfo.
   *
   * @exception CMSParsingException   if specified object is not a valid
   *                                  CMS ContentInfo object.
   * @exception IOException if an IO exception occurs.
   */
  protected void decode(DerInputStream in) 
      throws CMSParsingException, IOException
  {    
    // get the ContentInfo SEQUENCE
    DerInputStream ci = in.readSequence ();

    // first component: the ContentType
    contentType = ci.readObjectID ();
    
    // second component: the content [0]
    DerInputStream contentStream = ci.readContextSpecific ();

    try {
      // create the right subclass for the content type
      this.content = create (contentType);
    }
    catch (CMSException ex) {
      throw new CMSParsingException (ex.getMessage ());
    }
    // The bytes read by content.decode are traced and kept as encodedData for
    // getContentInputStream.
    TracedInputStream tracIn = new TracedInputStream (contentStream);
    this.content.decode (tracIn);
    this.encodedData = tracIn.getTracedData ();
    contentStream.nextTag ();
  }
  
  /**
   * Creates the right subclass for a given
   * {@link iaik.asn1.ObjectID} value from the passed 
   * {@link iaik.asn1.ASN1Object}.
   *
   * @param type          the OPTIONAL object identifier of the content
   *        type. This may be null.
   * @param ai      the {@link iaik.asn1.ASN1Object} containing the
   *        content of this object.
   */
  public static Content create(ObjectID type, ASN1Object ai) 
      throws CMSParsingException
  {
    Content content;
    try {
      // Failures from lookup and from decoding both surface as CMSParsingException, keeping only
      // the message.
      content = create (type);
      content.decode (ai);
    }
    catch (CMSException ex) {
      throw new CMSParsingException (ex.getMessage ());
    }
    return content;    
  }
  
  /**
   * Creates a new {@link Content} instance as registered for the
   * given content type.
   *
   * @param type                 the OPTIONAL object identifier of the content
   *        type. This may be null.
   *
   * @return the (not yet initialized) {@link Content} object of 
   *           the given type.
   *
   * @exception CMSException if no class is registered for the type.
   */
  public static Content create(ObjectID type) 
    throws CMSException
      {
    Content ret;
    try {
      ret = (Content) registry.create( (contentClass != null) ? contentClass :
        (contentClass = loadClass("iaik.cms.Content")), type, false);
    }
    catch (InstantiationException ex) {
      // An unregistered object ID is reported as an InstantiationException and turned into
      // CMSException.
      throw new CMSException ("No CMS type registered for the " +
        "given object ID!");
    }
    return ret;
  }

  /**
   * Creates a ContentInfo instance from an InputStream. The InputStream has to 
   * contain a single DER encoded ContentInfo.
   *
   * @param in InputStream containing a ContentInfo
   *
   * @exception CMSParsingException if the stream does not contain a valid CMS
   *                                object.
   * @exception IOException if some I/O error occurs.
   */
  public ContentInfo(InputStream in) 
      throws CMSParsingException, IOException
  {
    // An existing DerInputStream is reused so that reading continues from its current position.
    if (in instanceof DerInputStream) {
      decode ((DerInputStream)in);
    }
    else {
      decode (new DerInputStream (in));
    }
  }
  
  /**
   * Creates a ContentInfo instance from a passed {@link Content}
   * object.
   *
   * @param cont             the {@link Content}.
   */
  public ContentInfo(Content cont) 
  {
      // The type is captured once here, and toASN1Object uses this stored value.
      this.contentType = cont.getContentType ();
      this.content = cont;
  }
  
  /**
   * Creates a ContentInfo instance from an ANS.1 object. The ASN.1 object has to
   * be a single ContentInfo.
   *
   * @param object an ASN1 object representing a ContentInfo.
   *
   * @exception CMSParsingException        if the ASN1 object does not contain
   * a valid ContentInfo object.
   */
  public ContentInfo(ASN1Object object) 
      throws CMSParsingException
  { 
      // The ASN.1 object is re-encoded and parsed by the stream decoder, so both constructors
      // share one parsing path.
      ByteArrayInputStream in = new ByteArrayInputStream (DerCoder.encode (
          object));
      try {
          decode (new DerInputStream (in));        
      }
      catch (IOException ex) {
          throw new CMSParsingException ("Error parsing ContentInfo: " + 
              ex.getMessage ());
      }
  }
  
  static Class loadClass(String name)
  {
    try {
      return Class.forName (name);
    }
    catch (ClassNotFoundException ex) {
        // The ClassNotFoundException becomes an Error, so a missing default content class makes
        // class initialization fail.
        throw new NoClassDefFoundError (ex.getMessage ());
    }
  }
  
  private ContentInfo() {}
  
  /**
   * These cache loaded classes; each is filled on first use by the conditional expressions.
   */
  static Class contentClass, receiptClass, 
    signedDataClass, envelopedDataClass, encryptedDataClass,
    digestedDataClass, dataClass;
  
  byte[] encodedData;

  Content content;
  
  ObjectID contentType;
  
  /**
   * Registry of CMS content types the CMS handler implementation
   * can handle.
   */
  private static LocalFactory registry = new LocalFactory ();
  
  static {
    /** Register Data as default content type. */
    ContentInfo.register (ObjectID.cms_data, (dataClass != null) ?
      dataClass : (dataClass = loadClass ("iaik.cms.Data")));
    /** Register DigestedData as default content type. */
    ContentInfo.register (ObjectID.cms_digestedData,
      (digestedDataClass != null) ? digestedDataClass :
        (digestedDataClass = loadClass ("iaik.cms.DigestedData")));
    /** Register SignedData as default content type. */
    ContentInfo.register (ObjectID.cms_signedData,
      (signedDataClass != null) ? signedDataClass :
        (signedDataClass =  loadClass ("iaik.cms.SignedData")));
    /** Register EnvelopedData as default content type. */
    ContentInfo.register (ObjectID.cms_envelopedData,
      (envelopedDataClass != null) ? envelopedDataClass :
        (envelopedDataClass = loadClass ("iaik.cms.EnvelopedData")));
    /** Register EncryptedData as default content type. */
    ContentInfo.register (ObjectID.cms_encryptedData,
      (encryptedDataClass != null) ? encryptedDataClass :
        (encryptedDataClass = loadClass ("iaik.cms.EncryptedData")));
    /** Register Receipt as default content type. */
    ContentInfo.register (ObjectID.receipt, (receiptClass != null) ?
      receiptClass : (receiptClass =
        loadClass ("iaik.smime.ess.Receipt")));
  };

} // ContentInfo
