package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream-based CMS object for cryptographically protecting information.
 *
 */
public class ContentInfoStream {

    /**
     * Write the DER-encoded form of this object to a
     * given OutputStream.
     *
     * @param out      The OutputStream to write to.
     *
     * @exception IOException Thrown if errors while writing occur.
     */
    public void writeTo(OutputStream out)
        throws CMSException, IOException {
        DerCoder.encodeTo(toASN1Object(), out);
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
    public String toString(boolean verbose) {
        StringBuffer ret = new StringBuffer();

        ret.append("ContentType: " + contentType.getName() + " {\n");

        if (content == null) {
            ret.append("No content!\n");
        } else {
            ret.append(content.toString(verbose) + "\n}");
        }

        return ret.toString();
    }

    /**
    * Returns a string representation of this object.
    * <p>The same as calling
    * <code>toString(false)</code>
    * (see {@link iaik.cms.ContentInfoStream#toString(boolean)} ).
    * <p>
    * To get a more verbose output, using <code>toString(true)</code> is
    * recommended.
    *
    * @return a string representation of this ASN1 object.
    */
    public String toString() {
        return this.toString(false);
    }

    /**
     * Returns the ASN.1/DER encoding of this object.
     *
     * @return the ASN.1/DER encoding of this object.
     *
     * @exception CMSException        Thrown if errors while coding occur.
     */
    public ASN1Object toASN1Object()
        throws CMSException {
        if (contentType == null) {
            throw new CMSException("Cannot create ASN.1 object. At " +
                                   "least the content type must be set!");
        }

        // The outer SEQUENCE is always indefinite-length here, unlike ContentInfo, which decides
        // by block size.
        SEQUENCE retCI = new SEQUENCE(true);

        retCI.addComponent(contentType);

        ASN1Object contASN1 = null;

        // getContentInputStream also sets contentRead. After the raw stream has been handed out,
        // the content is not decoded here; if it is still null, the empty-content exception below
        // is thrown.
        if (!contentRead) {
            try {
                decodeContent();
            } catch (IOException e) {
                throw new CMSException(e.getMessage());
            }
        }

        if (content != null) {
            contASN1 = new CON_SPEC(0, content.toASN1Object());
        } else {
            throw new CMSException("CMS ContentInfo with empty " +
                                   "content not allowed!");
        }

        // The [0] wrapper is also always indefinite-length.
        contASN1.setIndefiniteLength(true);
        retCI.addComponent(contASN1);
        return retCI;
    }

    /**
     * Registers a subclass of {@link ContentStream} for a given
     * {@link iaik.asn1.ObjectID}.
     * <p>
     * After a relation between a content type and a
     * {@link ContentStream} subclass is defined, this class is used
     * when decoding instances from streams or generating new instances.
     *
     * @param objectID          the object identifier of the content
     *               type.
     * @param implClass      the {@link ContentStream} subclass to be
     *                           used for the given type.
     */
    public static void register(ObjectID objectID, Class implClass) {
        // This is called from the static initializer, so the registry field must stay declared
        // before that block.
        registry.register( (contentStreamClass != null) ?
                          contentStreamClass : (contentStreamClass =
                          loadClass("iaik.cms.ContentStream")), objectID,
                          implClass);
    }

    /**
     * Sets the content of this message with the given content.
     *
     * @param content      The content this message contains.
     *
     */
    public void setContent(ContentStream content) {
        // The content type is taken from the content, keeping the two consistent.
        this.contentType = content.getContentType();
        this.content = content;
    }

    /**
     * Returns the object identifier of the content included in this message.
     *
     * @return the object identifier of the content included in this message.
     */
    public ObjectID getContentType() {
        return contentType;
    }

    /**
     * Get an InputStream to read the encoded data from.
     *
     * @return the InputStream to read the encoded data from.
     */
    public InputStream getContentInputStream() {
        // The caller now owns the raw content stream. This is the same instance decodeContent
        // would read, so at most one of the two can consume it. It is null unless this object was
        // built from a stream.
        contentRead = true;
        return contentStream;
    }

    /**
     * Returns the {@link ContentStream} this message contains.
     * <p>
     * If not yet done, the content is decoded from the underlying stream.
     *
     * @return the {@link ContentStream} this message contains.
     */
    public ContentStream getContent()
        throws CMSParsingException, IOException {
        // The content is cached after the first decode. Content passed to a constructor or setter
        // is returned as is.
        if (content != null) {
            return content;
        }

        // If there is no underlying stream, content stays null and null is returned.
        decodeContent();
        return content;
    }

    /**
     * Decodes the content encapsulated within this message from the
     * underlying stream, if there is one.
     */
    private void decodeContent() throws CMSParsingException, IOException {
        // An object built from a ContentStream has no stream and nothing to decode.
        if (this.contentStream != null) {
            try {
                content = create(contentType);
            } catch (CMSException ex) {
                throw new CMSParsingException(ex.getMessage());
            }

            // Reads the content from the same [0] stream that getContentInputStream hands out.
            content.decode(contentStream);
            contentRead = true;
        }
    }

    /**
     * Decodes a ContentInfo from a DER input stream. Only the content type
     * is read; the content itself is decoded later on demand.
     *
     * @param in                  a DER stream containing a ContentInfo.
     *
     * @exception CMSParsingException   if specified object is not a valid
     *                                  CMS ContentInfo object.
     * @exception IOException if an IO exception occurs.
     */
    protected void decode(DerInputStream in)
        throws CMSParsingException, IOException {

        // get the SEQUENCE
        DerInputStream ci = in.readSequence();

        // first component: the ContentType
        contentType = ci.readObjectID();

        // second component: the content [0]
        contentStream = ci.readContextSpecific();
    }

    /**
     * Creates the right subclass for a given content type and decodes
     * it from the passed input stream.
     *
     * @param type          the OPTIONAL object identifier of the content
     *               type. This may be null.
     * @param in                  the input stream containing
     *                            the content of this object.
     *
     * @exception CMSParsingException   if specified object is not a valid
     *                                  CMS ContentInfo object.
     * @exception IOException if an I/O error occurs.
     */
    public static ContentStream create(ObjectID type, InputStream in)
        throws CMSParsingException, IOException {
        ContentStream content;

        try {
            // Failures from lookup and from decoding both surface as CMSParsingException, keeping
            // only the message.
            content = create(type);
            content.decode(in);
        } catch (CMSException ex) {
            throw new CMSParsingException(ex.getMessage());
        }

        return content;
    }

    /**
     * Creates a new {@link ContentStream} instance as registered for the
     * given content type.
     *
     * @param type                 the OPTIONAL object identifier of the content
     *               type. This may be null.
     *
     * @return the (not yet initialized) {@link ContentStream} object of
     *           the given type.
     *
     * @exception CMSException if no class was registered for the type.
     */
    public static ContentStream create(ObjectID type)
        throws CMSException {
        ContentStream ret;

        try {
            ret = (ContentStream) registry.create( (contentStreamClass != null) ?
                                                  contentStreamClass : (contentStreamClass =
                                                  loadClass("iaik.cms.ContentStream")), type,
                                                  false);
        } catch (InstantiationException ex) {
            // An unregistered object ID is reported as an InstantiationException and turned into
            // CMSException.
            throw new CMSException("No CMS type registered for the " +
                                   "given object ID!");
        }

        return ret;
    }

    /**
     * Creates a ContentInfoStream instance from an InputStream. The
     * InputStream has to contain a single DER encoded ContentInfo.
     *
     * @param in InputStream containing a ContentInfo
     *
     * @exception CMSParsingException if the stream does not contain a valid CMS
     *                                object.
     * @exception IOException if some I/O error occurs.
     */
    public ContentInfoStream(InputStream in)
        throws CMSParsingException, IOException {
        this();

        // An existing DerInputStream is reused so that reading continues from its current
        // position.
        if (in instanceof DerInputStream) {
            decode((DerInputStream) in);
        } else {
            decode(new DerInputStream(in));
        }
    }

    /**
     * Creates a ContentInfoStream instance from a passed {@link ContentStream}
     * object.
     *
     * @param cont             the {@link ContentStream}.
     *
     */
    public ContentInfoStream(ContentStream cont) {
        this();

        this.contentType = cont.getContentType();
        this.content = cont;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // The ClassNotFoundException becomes an Error, so a missing default stream class makes
            // class initialization fail.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    private ContentInfoStream() {
    }

    /**
     * This becomes true after decodeContent or after the raw stream has been handed out. From then
     * on toASN1Object no longer decodes.
     */
    boolean contentRead = false;
    static Class contentStreamClass, dataStreamClass, signedDataStreamClass,
    receiptClass, encryptedDataStreamClass, envelopedDataStreamClass,
    digestedDataStreamClass;
    DerInputStream contentStream;
    ContentStream content;
    ObjectID contentType;
    /**
     * Must stay declared before the static block below, because register uses it during class
     * initialization.
     */
    private static LocalFactory registry = new LocalFactory();

    /** Registers the default content types. */
    static {
        ContentInfoStream.register(ObjectID.cms_data,
                                   (dataStreamClass != null) ? dataStreamClass :
                                   (dataStreamClass = loadClass("iaik.cms.DataStream")));
        ContentInfoStream.register(ObjectID.cms_digestedData,
                                   (digestedDataStreamClass != null) ?
                                   digestedDataStreamClass : (digestedDataStreamClass =
                                   loadClass("iaik.cms.DigestedDataStream")));
        ContentInfoStream.register(ObjectID.cms_signedData,
                                   (signedDataStreamClass != null) ?
                                   signedDataStreamClass : (signedDataStreamClass =
                                   loadClass("iaik.cms.SignedDataStream")));
        ContentInfoStream.register(ObjectID.cms_envelopedData,
                                   (envelopedDataStreamClass != null) ?
                                   envelopedDataStreamClass :
                                   (envelopedDataStreamClass =
                                   loadClass("iaik.cms.EnvelopedDataStream")));
        ContentInfoStream.register(ObjectID.cms_encryptedData,
                                   (encryptedDataStreamClass != null) ?
                                   encryptedDataStreamClass :
                                   (encryptedDataStreamClass =
                                   loadClass("iaik.cms.EncryptedDataStream")));

        // The same Receipt class is registered here and in ContentInfo. It must implement
        // ContentStream for the cast in create to succeed.
        ContentInfoStream.register(ObjectID.receipt,
                                   (receiptClass != null) ?
                                   receiptClass : (receiptClass =
                                   loadClass("iaik.smime.ess.Receipt")));
    };
}
