package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents the CMS DigestedData object in a streamed fashion.
 * For a more detailed description see
 * {@link iaik.cms.DigestedData DigestedData}.
 * <p>
 * To compute a digest over the DigestedData object,
 * the content of the object (the data or any other object to be digested)
 * must be read from the EncapsulatedContentInfo (which is read from the input stream
 * given to the constructor). Thus if creating a DigestedDataStream, you
 * should always first write it to an output stream using the {@link iaik.cms.DigestedDataStream#writeTo(OutputStream, int) writeTo(outStream, blockSize)}
 * method!
 * Don't call {@link iaik.cms.DigestedDataStream#toASN1Object() toASN1Object()}
 * method before! Otherwise you might get a CMSException, or the computed digest may be empty!
 * <p>
 * In a similar way the digest value has to be read from the DER-encoding to verify
 * the digest, i.e. the DER-encoding has to be read before checking the digest.
 * Thus the digest can only be verified after reading all the data from the DER-encoding.
 * <p>
 * This class supports both content modes for DigestedData objects.
 * The explicit mode (content detached) and the implicit mode (content embedded).
 * In the explicit mode (content detached) the content is not embedded in the DigestedData,
 * but sent external to the DigestedData.
 * <p>
 * To specify the content mode for a newly created DigestedDataStream, you can use the {@link
 * #DigestedDataStream(ObjectID, InputStream, AlgorithmID, int) DigestedData(contentType,
 * inputStream, digestAlgorithm, mode)} constructor. The same is possible, if parsing
 * an existing DigestedDataStream by using the {@link iaik.cms.DigestedDataStream#getEncapsulatedContentType()
 * getEncapsulatedContentType()} method for
 * getting the type for the content and checking whether content exists using {@link
 * iaik.cms.EncapsulatedContentInfo#hasContent() EncapsulatedContentInfo.hasContent()} for
 * the returned {@link iaik.cms.EncapsulatedContentInfo EncapsulatedContentInfo}.
 * <p>
 * The digest values are not yet checked automatically when reading the content data, but you can trigger the
 * check by calling the method {@link iaik.cms.DigestedDataStream#verify()
 * DigestedDataStream.verify()}.
 * <p>
 * To prevent OutOfMemoryErrors when producing the DER-encoding, you can provide a
 * blocksize to the {@link
 * iaik.cms.DigestedDataStream#writeTo(OutputStream, int)
 * writeTo(OutputStream, int)} method.
 *
 * @see iaik.cms.DigestedData
 */
public class DigestedDataStream implements EOFListener, EncodeListener, ContentStream {

    private static boolean debug = DebugCMS.getDebugMode();

    /**
     * Mode value (IMPLICIT): the content is embedded in the DigestedData.
     */
    public static final int IMPLICIT = 0x0001;
    /**
     * Mode value (EXPLICIT): the content is detached and not contained in the DigestedData. The DigestedData object just contains a content type encoding, no content
     */
    public static final int EXPLICIT = 0x0002;

    /**
     * 0 for Data content. The constructors set 2 for any other content type.
     */
    protected int version_ = 0;

    /**
     * After setup this wraps the source in a DigestInputStream, and after decode also in a
     * NotifyEOFInputStream, so reading it feeds the digest.
     */
    protected InputStream inputStream_;

    /**
     * The DigestAlgorithm used for generating the digest for this DigestStream.
     */
    protected AlgorithmID digestAlgorithm_;

    /**
     * The ContentInfo of this DigestedData object.
     */
    protected EncapsulatedContentInfoStream encapContentInfo_;

    /**
     * content type id
     */
    protected ObjectID contentType_;

    /**
     * Indicates whether this DigestedData is in detached state or has content embedded.
     */
    protected int mode_;

    /**
     * The digest. This value can only be verified after reading the complete
     * DER-encoding of this DigestedDataStream.
     */
    byte[] digest;

    /**
     * This is a helper field for computing the digest.
     */
    MessageDigest messageDigest;

    /**
     * This is a helper field for computing the digest.
     */
    byte[] computedDigest;

    /**
     * This is a helper field for reading the digest.
     */
    DerInputStream derInput;

    /**
     * Suggested block size.
     */
    protected int blockSize_;

    /**
     * Creates and decodes a DigestedDataStream.
     *
     * @param inStream the input stream containing the DigestedData to be parsed
     * @exception CMSParsingException if the DER-encoding is not according to the rules of a DigestedData
     * @exception IOException if the input cannot be read
     */
    public DigestedDataStream(InputStream inStream) throws CMSParsingException, IOException {
        this();
        decode(inStream);
    }

    /**
     * Creates a new DigestedDataStream object with given InputStream and AlgorithmID.
     * If stream is null or digestAlgorithm is null, an IOException is thrown.
     *
     * @param inputStream the InputStream with the data to be digested. If null, an IOException is thrown
     * @param digestAlgorithm the digest algorithm used
     * @exception IOException if the inputStream is null or the digestAlgorithm is null
     */
    public DigestedDataStream(InputStream inputStream, AlgorithmID digestAlgorithm) throws IOException {
        this();

        // The algorithm is checked first, then the stream, both reported as IOException. The mode
        // constructors throw CMSException instead.
        if (digestAlgorithm == null)
            throw new IOException("No digestAlgorithm specified!");

        if (inputStream == null)
            throw new IOException("No input stream supplied!");

        this.inputStream_ = inputStream;
        // The digest is produced by reading getInputStream() to the end. The expected value must
        // be supplied through setDigest before verify().
        mode_ = EXPLICIT;
        digestAlgorithm_ = digestAlgorithm;
        try {
            // The verify flag is not consulted by this class's setupMessageDigest; the stream is
            // wrapped either way.
            setupMessageDigest(digestAlgorithm_, true);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Creates a new DigestedDataStream object with given AlgorithmID and InputStream.
     * If stream is null or digestAlgorithm is null, a CMSException is thrown.
     *
     * @param inputStream the InputStream with the data to be digested.If null, a CMSException is thrown
     * @param digestAlgorithm the digest algorithm used
     * @exception CMSException if the inputStream is null or the digestAlgorithm is not supported
     */
    public DigestedDataStream(InputStream inputStream, AlgorithmID digestAlgorithm, int mode) throws CMSException {
        this(ObjectID.cms_data, inputStream, digestAlgorithm, mode);
    }

    /**
     * Creates a new DigestedDataStream object with given content type, AlgorithmID, InputStream and mode.
     * If digestAlgorithm is null or the mode is invalid, a CMSException is thrown. If stream is null,
     * a CMSException is thrown. If mode is IMPLICIT, the content will be embedded in the resulting
     * DigestedData, if else mode is EXPLICIT the resulting DigestedData will not hold the content, but has
     * to sent separately.
     *
     * @param contentType Content type object id for the object represented by this DigestedData object
     * @param inputStream the InputStream with the data to be digested. If null, a CMSException is thrown
     * @param digestAlgorithm the digest algorithm used
     * @param mode the contentMode, must be EXPLICIT or IMPLICIT
     * @exception CMSException if the inputStream is null, the digestAlg is not supported or the given mode is invalid
     */
    public DigestedDataStream(ObjectID contentType, InputStream inputStream, AlgorithmID digestAlgorithm, int mode) throws CMSException {
        this();

        // The checks run in this order: algorithm, mode, stream.
        if (digestAlgorithm == null)
            throw new CMSException("No digestAlgorithm specified!");

        if ((mode != EXPLICIT) && (mode != IMPLICIT))
            throw new CMSException("Illegal mode specification: " + mode + "!");

        if (inputStream == null)
            throw new CMSException("No data input stream specified!");

        contentType_ = contentType;
        mode_ = mode;

        inputStream_ = inputStream;

        // The clone keeps later changes to the caller's AlgorithmID out of this object.
        digestAlgorithm_ = (AlgorithmID) digestAlgorithm.clone();

        // A non-Data content type gives version 2. A null contentType fails here with a
        // NullPointerException.
        if (!contentType_.equals(ObjectID.cms_data))
            version_ = 2;
        try {
            // This only wraps inputStream_. digest stays null until encodeCalled computes it after
            // the content has been written.
            setupMessageDigest(digestAlgorithm_, false);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new CMSException(ex.getMessage());
        }
    }

    /**
     * Creates a new DigestedDataStream object with given contentType, AlgorithmID
     * and computed digest. In this explicit mode (detached content), the encapsulatedContentInfo
     * field of the resulting DigestedData object just contains the OID of the eContentType,
     * while the content has to sent outside the CMS signature.
     *
     * @param contentType Content type object id for the object represented by this DigestedData object
     * @param digestAlgorithm the digest algorithm used
     * @param digest the computed digest value for the object represented by this DigestedData object
     */
    public DigestedDataStream(ObjectID contentType, AlgorithmID digestAlgorithm, byte[] digest) {
        this();

        mode_ = EXPLICIT;
        contentType_ = contentType;
        // Holds only the type. toASN1Object keeps it because the mode is EXPLICIT.
        encapContentInfo_ = new EncapsulatedContentInfoStream(contentType);
        digestAlgorithm_ = digestAlgorithm;
        this.digest = digest;
        if (!contentType_.equals(ObjectID.cms_data))
            version_ = 2;
    }

    /**
     * Creates a new empty DigestedDataStream object.
     */
    protected DigestedDataStream() {
        // -1 means no suggested block size. IMPLICIT is the default, and decode switches to
        // EXPLICIT when no content is embedded.
        blockSize_ = -1;
        mode_ = IMPLICIT;
    }

    /**
     * Gets the version of this DigestedDataStream object.
     *
     * @return the version
     */
    public int getVersion() {
        return version_;
    }

    /**
     * Gets an input stream containing the encoded content.
     *
     * @return the content input stream
     */
    public InputStream getInputStream() {
        return inputStream_;
    }

    /**
     * Gets the content type of the encapsulated content.
     *
     * @return the encapsulated content type
     */
    public ObjectID getEncapsulatedContentType() {
        return contentType_;
    }

    /**
     * Gets the digest algorithm used.
     *
     * @return the digest algorithm
     */
    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm_;
    }

    /**
     * Gets the digest
     *
     * @return the digest
     */
    public byte[] getDigest() {
        return digest;
    }

    /**
     * Creates the DER-encoded representation of this DigestedDataStream.
     */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        try {
            DerCoder.encodeTo(toASN1Object(blockSize), out);
        }
        catch (CMSException ex) {
            // A CMSException is reported as an IOException carrying its toString text.
            throw new IOException(ex.toString());
        }
    }

    /**
     * Creates the DER-encoded representation of this DigestedDataStream.
     */
    public void writeTo(OutputStream out) throws IOException {
        try {
            DerCoder.encodeTo(toASN1Object(), out);
        }
        catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Verifies the digest for this DigestedData object.
     *
     * @return true if the digest is ok, else false
     * @exception CMSException if the digest value was not parsed (i.e. the object
     *    was not parsed from a DER-enoding), or the verfication fails
     */
    public boolean verify() throws CMSException {
        // When decoding embedded content, digest is only set at EOF of the content stream, so
        // calling this earlier throws here.
        if (digest == null)
            throw new CMSException("digest value not parsed from encoding!");

        // MessageDigest.digest() resets the engine, so the first result is cached and reused. A
        // second digest() call would hash only the bytes read after the first.
        if (computedDigest != null)
            return CryptoUtils.equalsBlock(computedDigest, digest);

        if (messageDigest == null)
            throw new CMSException("MessageDigest not initialized for digest computation!");

        // Hashes whatever has passed through the stream so far, so the content must be read to EOF
        // first.
        computedDigest = messageDigest.digest();
        return CryptoUtils.equalsBlock(computedDigest, digest);
    }


    /**
     * Generates a DER-encoding for this DigestedDataStream object.
     *
     * @param blockSize the block size to be used in the DER-encoding
     * @return the DER-encoded data
     * @exception CMSException if the necessary informations for creating the DER-encoding (e.g. InputStream) were not specified
     */
    protected ASN1Object toASN1Object(int blockSize) throws CMSException {
        // A non-positive argument falls back to blockSize_, which may itself be -1 and is passed
        // on unchanged.
        if (blockSize <= 0)
            blockSize = blockSize_;

        if (digestAlgorithm_ == null)
            throw new CMSException("digestAlgorithm not set!");

        if (mode_ == IMPLICIT) {
            if (messageDigest == null)
                throw new CMSException("Message Digest not initialized for digest computation!");
            if (inputStream_ == null)
                throw new CMSException("InputStream not set!");
            // Built afresh from the digesting stream on each call, so the content is hashed as it
            // is written out.
            encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_, contentType_);
            encapContentInfo_.setBlockSize(blockSize);
        }
        else if (encapContentInfo_ == null)
            encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);

        // construct ASN1 representation:
        SEQUENCE seq = new SEQUENCE(true);
        // The order matches what decode reads: version, digestAlgorithm, encapContentInfo, digest.
        seq.addComponent(new INTEGER(version_));
        seq.addComponent(digestAlgorithm_.toASN1Object());
        seq.addComponent(encapContentInfo_.toASN1Object());
        if (digest != null)
            seq.addComponent(new OCTET_STRING(digest));
        else {
            // the digest value is filled in by encodeCalled once the content has been read
            OCTET_STRING octStr = new OCTET_STRING();
            // Components are encoded in order, so this listener runs after the content has been
            // streamed. The id 1 is passed back to encodeCalled, which does not use it.
            octStr.addEncodeListener(this, 1);
            seq.addComponent(octStr);
        }

        return seq;
    }

    /**
     * Generates a DER-encoding for this DigestedDataStream object. The default block size is used.
     *
     * @return the DER-encoded data
     * @exception CMSException if the necessary informations for creating the DER-encoding (e.g. InputStream) were not specified
     */
    public ASN1Object toASN1Object() throws CMSException {
        return toASN1Object(-1);
    }

    /**
     * This is a helper method for computing the digest.
     *
     * @param digestAlgorithm the digest algorithm used
     */
    void setupMessageDigest(AlgorithmID digestAlgorithm, boolean verify) throws NoSuchAlgorithmException {
        // Uses the digestAlgorithm_ field, not the parameter, and every caller assigns
        // digestAlgorithm_ first. Only bytes read through the wrapped inputStream_ are hashed.
        messageDigest = digestAlgorithm_.getMessageDigestInstance();
        inputStream_ = new DigestInputStream(inputStream_, messageDigest);
    }

    /**
     * Sets the digest value for this DigestedDataStream object.
     */
    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    /**
     * Sets the suggested block size for writing blocks of data.
     *
     * @param blockSize the block size for writing data
     */
    public void setBlockSize(int blockSize) {
        // Any value is stored. A non-positive value means no block size is suggested.
        blockSize_ = blockSize;
    }

    /**
     * Implementation of {@link iaik.utils.EOFListener EOFListener} interface. This method is
     * called when the input stream has returned EOF. By this time, we can
     * read the digest.
     *
     * @exception IOException if reading from input stream fails
     */
    public void notifyEOF() throws IOException {
        // derInput is left just after the encapsulated content, so the next element is the digest
        // OCTET STRING. It can only be read once the content has been consumed.
        digest = derInput.readOctetStringByteArray();
    }

    /**
     *  Method from ContentStream interface for retrieving the
     *  content type.
     */
    public ObjectID getContentType() {
        // This is the outer type of this object; the wrapped type comes from
        // getEncapsulatedContentType().
        return ObjectID.cms_digestedData;
    }

    /**
     * Method from {@link iaik.asn1.EncodeListener EncodeListener} interface.
     *
     * @param asn1object the ASN.1 object for which the listener is called
     */
    public void encodeCalled(ASN1Object asn1object, int id) throws CodingException {
        try {
            // A digest already present, whether given or computed in an earlier encoding, is
            // reused, because the engine was reset by its digest() call.
            if (digest != null) {
                asn1object.setValue(digest);
            }
            else {
                if (messageDigest == null) // this should not really happen
                    throw new CodingException("Message Digest not initialized!");
                // Taken once the content has been streamed, and stored so that later encodings and
                // verify() see the same value.
                digest = messageDigest.digest();
                asn1object.setValue(digest);
            }
        }
        catch (Exception ex) {
            // Any failure, including a missing engine, becomes a CodingException.
            throw new CodingException("Unable to encrypt digest: " + ex.getMessage());
        }
    }

    /**
     *  Gets the upper bound of a block size for writing data.
     *
     *  @return the block size
     */
    public int getBlockSize() {
        return blockSize_;
    }

    /**
     * Decodes the given DigestedDataStream.
     *
     * @param ber The DER-encoded input stream
     * @exception CMSParsingException if the given DigestedDataStream representation is not valid
     * @exception IOException if the input cannot be read
     */
    public void decode(InputStream ber) throws CMSParsingException, IOException {
        if (!(ber instanceof DerInputStream))
            ber = new DerInputStream(ber);
        DerInputStream derIn = ((DerInputStream) ber).readSequence();
        DerInputStream derContentInfo = null;
        // As in DigestedData.decode, an OID first means a ContentInfo wrapper; anything else is
        // the bare SEQUENCE.
        int tag = derIn.nextTag();
        // 6 = OBJECT IDENTIFIER
        if (tag == 6) {
            ObjectID contentType = derIn.readObjectID();
            if (!contentType.equals(ObjectID.cms_digestedData))
                throw new CMSParsingException("Content type not DigestedData!");
            derContentInfo = derIn.readContextSpecific();
            // Kept in a field because the digest is read from it later, in notifyEOF.
            derInput = derContentInfo.readSequence();
        }
        else
            derInput = derIn;

        version_ = derInput.readInteger().intValue();
        digestAlgorithm_ = new AlgorithmID(derInput);
        encapContentInfo_ = new EncapsulatedContentInfoStream(derInput);
        contentType_ = encapContentInfo_.getContentType();
        // Without content there is nothing to wait for, so the digest is read at once.
        if (!encapContentInfo_.hasContent()) {
            mode_ = EXPLICIT;
            notifyEOF();
        }
        else {
            inputStream_ = encapContentInfo_.getContentInputStream();
            try {
                setupMessageDigest(digestAlgorithm_, true);
                // NotifyEOFInputStream is the outermost layer, so EOF is reported only after the
                // DigestInputStream has hashed every byte. Reading getInputStream() to the end is
                // what makes digest available.
                inputStream_ = new NotifyEOFInputStream(inputStream_);
                ((NotifyEOFInputStream) inputStream_).addEOFListener(this);
            }
            catch (NoSuchAlgorithmException ex) {
                // A missing hash implementation is reported as IOException, not
                // CMSParsingException.
                throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
            }
        }
    }

    /**
     * @return a string representation of this object.
     */
    public String toString() {
        return toString(false);
    }

    /**
     * @return a string representation of this object.
     */
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version: " + version_ + "\n");
        if (digestAlgorithm_ != null)
            buffer.append("digestAlgorithm: " + digestAlgorithm_.getName());
        buffer.append("encapContentInfo: " + encapContentInfo_);
        buffer.append("\n");
        buffer.append("digest: " + Util.toString(digest));
        return buffer.toString();
    }
}
