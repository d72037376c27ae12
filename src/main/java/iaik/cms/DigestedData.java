package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents the CMS DigestedData object. For more details see
 * {@link iaik.cms.DigestedDataStream DigestedDataStream}.
 * This class supports both content modes for DigestedData objects.
 * The explicit mode (content detached) and the implicit mode (content embedded).
 * In the explicit mode (content detached) the content is not embedded in the DigestedData,
 * but sent external to the DigestedData. The methods <CODE>decode()</CODE> and <CODE>toASN1Object()</CODE>
 * of this class only work with DigestedData in the implicit mode (content embedded).
 * <p>
 * <b>Note:</b> As this class extends {@link iaik.cms.DigestedDataStream DigestedDataStream},
 * if you change the DER-coding of the object (by calling {@link iaik.cms.DigestedDataStream#toASN1Object()} etc.),
 * the data will be read from the stream and encoded for later reuse. If you do so for
 * too much large content, this might cause an OutOfMemoryError!
 *
 *
 * @see iaik.cms.DigestedDataStream
 */
public class DigestedData extends DigestedDataStream implements Content {

    /**
     * Holds the whole content in memory. It stays null for parsed EXPLICIT objects and for the
     * precomputed-digest constructor.
     */
    byte[] content;

    /**
     * Creates and decodes the DigestedData.
     *
     * @param ber the input stream containing the DigestedData to be parsed
     * @exception CMSParsingException if the DER-encoding is not according to the rules of a DigestedData
     * @exception IOException if the input cannot be read
     */
    public DigestedData(InputStream ber) throws CMSParsingException, IOException {
        this();
        decode(ber);
    }

    /**
     * Creates and decodes the DigestedData.
     *
     * @param ber the ASN.1 object
     * @exception CMSParsingException if the DER-encoding is not according to the rules of a DigestedData
     */
    public DigestedData(ASN1Object ber) throws CMSParsingException {
        this();
        decode(ber);
    }

    /**
     * Create a DigestedData from a DER encoding. This method should only be used with DigestedData in the implicit mode (content embedded).
     *
     * @param ber read DER-encoded data
     * @exception CMSParsingException if the input does not represent a DigestedData
     *            in the implicit mode, e.g. is <code>null</code>
     */
    public void decode(ASN1Object ber) throws CMSParsingException {
        try {
            // Re-encodes the ASN.1 object and parses it through the stream variant, so both decode
            // methods share one parser. Read errors become CMSParsingException.
            decode(new ByteArrayInputStream(DerCoder.encode(ber)));

        }
        catch (IOException ex) {
            throw new CMSParsingException(ex.getMessage());
        }
    }

    /**
     * Create a DigestedData from a DER encoding. This method should only be used with DigestedData in the implicit mode (content embedded).
     *
     * @param inStream read DER-encoded data
     * @exception CMSParsingException if the input does not represent a DigestedData
     *            in the implicit mode, e.g. is <code>null</code>
     */
    public void decode(InputStream inStream) throws CMSParsingException, IOException {
        if (!(inStream instanceof DerInputStream))
            inStream = new DerInputStream(inStream);
        // The input may be a full ContentInfo, which is a SEQUENCE starting with the contentType
        // OID. It may also be the bare DigestedData SEQUENCE, whose first element is the version
        // INTEGER.
        DerInputStream derIn = ((DerInputStream) inStream).readSequence();
        DerInputStream derSeq = null;
        // read content type and content:
        int tag = derIn.nextTag();
        // 6 = OBJECT IDENTIFIER
        if (tag == 6) {
            // enc with content type and content
            ObjectID contentType = derIn.readObjectID();
            if (!contentType.equals(ObjectID.cms_digestedData))
                throw new CMSParsingException("Content type not DigestedData!");
            // Unwraps the [0] field to reach the inner DigestedData SEQUENCE.
            derSeq = derIn.readContextSpecific().readSequence();
        }
        else
            derSeq = derIn;

        // Fields are read in their encoded order: version, digestAlgorithm, encapContentInfo,
        // digest.
        version_ = derSeq.readInteger().intValue();
        digestAlgorithm_ = new AlgorithmID(derSeq);
        encapContentInfo_ = new EncapsulatedContentInfo(derSeq);
        contentType_ = encapContentInfo_.getContentType();
        // With no embedded content the object is EXPLICIT, content stays null and nothing is
        // digested here.
        if (!encapContentInfo_.hasContent())
            mode_ = EXPLICIT;
        else {
            content = ((EncapsulatedContentInfo) encapContentInfo_).getContent();
            try {
                // verify=true puts the hash of the embedded content into computedDigest. That
                // leaves digest free for the value parsed next, and verify() compares the two.
                setupMessageDigest(digestAlgorithm_, true);
            }
            catch (NoSuchAlgorithmException ex) {
                throw new CMSParsingException(ex.getMessage());
            }
        }
        digest = derSeq.readOctetStringByteArray();
    }

    /**
     * Creates a new empty DigestedData object.
     */
    protected DigestedData() {
    }


    /**
     * Creates a new DigestedData object with given AlgorithmID, content and mode.
     * If mode is IMPLICIT the content is embedded in the EncapsulatedContentInfo,
     * if else mode is EXPLICIT the content is omitted and has to been send separately.
     *
     * @param content the content byte array
     * @param digestAlgorithm the digest algorithm used
     * @param mode either IMPLICIT (embed the content) or EXPLICIT (detach the content)
     * @exception CMSException if the given mode is invalid or the digest algorithm is not supported
     */
    public DigestedData(byte[] content, AlgorithmID digestAlgorithm, int mode) throws CMSException {
        // Data content type, so version stays 0.
        this(ObjectID.cms_data, content, digestAlgorithm, mode);
    }

    /**
     * Creates a new DigestedData object with given AlgorithmID
     * and content. In this explicit mode (detached content), the encapsulatedContentInfo
     * field of the resulting DigestedData object just contains the OID of the eContentType,
     * while the content has to be send outside the CMS signature.
     *
     * @param content the content byte array
     * @param digestAlgorithm the digest algorithm used
     */
    public DigestedData(byte[] content, AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
        this();
        this.content = content;
        // Unlike the other constructors, this one takes no clone of the AlgorithmID and leaves
        // encapContentInfo_ and contentType_ null. verify=true fills only computedDigest, so
        // digest must be set with setDigest before verify() can compare.
        mode_ = EXPLICIT;
        digestAlgorithm_ = digestAlgorithm;
        setupMessageDigest(digestAlgorithm, true);
    }

    /**
     * Creates a new DigestedData object with given AlgorithmID, content, content type and mode.
     * If mode is IMPLICIT the content is embedded in the EncapsulatedContentInfo, if else mode is
     * EXPLICIT the content is omitted and has to been send separately.
     *
     * @param contentType Content type object id for the object represented by this DigestedData object
     * @param content the content byte array
     * @param digestAlgorithm the digest algorithm used
     * @param mode either IMPLICIT (embed the content) or EXPLICIT (detach the content)
     * @exception CMSException if the given digestAlgorithm is not supported or the mode is invalid
     */
    public DigestedData(ObjectID contentType, byte[] content, AlgorithmID digestAlgorithm, int mode) throws CMSException {
        this();
        // Algorithm and mode are checked before any field is set.
        if (digestAlgorithm == null)
            throw new CMSException("No digestAlgorithm specified!");

        if ((mode != EXPLICIT) && (mode != IMPLICIT))
            throw new CMSException("Illegal mode specification: " + mode + "!");

        contentType_ = contentType;
        mode_ = mode;
        this.content = content;

        // Any content type other than Data gives version 2, while Data keeps 0. A null contentType
        // fails here with a NullPointerException.
        if (!contentType_.equals(ObjectID.cms_data))
            version_ = 2;
        if (mode == IMPLICIT)
            encapContentInfo_ = new EncapsulatedContentInfo(content, contentType_);
        else
            encapContentInfo_ = new EncapsulatedContentInfo(contentType_);

        // The clone keeps later changes to the caller's AlgorithmID out of this object.
        digestAlgorithm_ = (AlgorithmID) digestAlgorithm.clone();
        try {
            // verify=false writes the hash straight into digest, ready for encoding. A null
            // content arrives here as NoSuchAlgorithmException and leaves as CMSException.
            setupMessageDigest(digestAlgorithm_, false);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new CMSException(ex.getMessage());
        }
    }

    /**
     * Creates a new DigestedData object with given contentType, AlgorithmID
     * and computed digest. In this explicit mode (detached content), the encapsulatedContentInfo
     * field of the resulting DigestedData object just contains the OID of the eContentType,
     * while the content has to be send outside the CMS signature.
     *
     * @param contentType Content type object id for the object represented by this DigestedData object
     * @param digestAlgorithm the digest algorithm used
     * @param digest the computed digest value for the object represented by this DigestedData object
     */
    public DigestedData(ObjectID contentType, AlgorithmID digestAlgorithm, byte[] digest) {
        this();

        // Nothing is hashed here: the given digest is encoded as is and content stays null.
        mode_ = EXPLICIT;
        contentType_ = contentType;
        encapContentInfo_ = new EncapsulatedContentInfo(contentType);
        digestAlgorithm_ = digestAlgorithm;
        this.digest = digest;
        if (!contentType_.equals(ObjectID.cms_data))
            version_ = 2;
    }

    /**
     * Gets the content.
     *
     * @return the content
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Gets an input stream containing the encoded content.
     *
     * @return the content input stream
     */
    public InputStream getInputStream() {
        // Returns a new stream on each call, so every reader starts at the first byte.
        return (content == null) ? null : new ByteArrayInputStream(content);
    }

    /**
     * Creates the DER-encoded representation of this DigestedData.
     *
     * @param blockSize blocksize to be used for the content in the EncapsulatedContentInfo object
     * @return the encoded ASN.1 object
     * @exception CMSException if some of the informations necessary for DER-encoding are missing
     */
    protected ASN1Object toASN1Object(int blockSize) throws CMSException {
        if (digestAlgorithm_ == null)
            throw new CMSException("No digest algorithm set!");
        if (encapContentInfo_ == null)
            throw new CMSException("No content info set!");

        // A non-positive argument falls back to the suggested size, which defaults to -1.
        if (blockSize <= 0)
            blockSize = blockSize_;

        if (blockSize > 0)
            encapContentInfo_.setBlockSize(blockSize);

        // construct ASN1 representation:
        SEQUENCE seq = new SEQUENCE(blockSize > 0);
        seq.addComponent(new INTEGER(version_));
        seq.addComponent(digestAlgorithm_.toASN1Object());
        seq.addComponent(encapContentInfo_.toASN1Object());
        // These components must stay in this order to match what decode reads.
        seq.addComponent(new OCTET_STRING(digest));
        return seq;
    }

    /**
     * This is a helper method for computing the digest.
     *
     * @param digestAlgorithm the digest algorithm used
     */
    protected void setupMessageDigest(AlgorithmID digestAlgorithm, boolean verify) throws NoSuchAlgorithmException {
        // This byte-array variant hashes the content with a single update and wraps no stream,
        // unlike the streaming base class.
        messageDigest = digestAlgorithm.getMessageDigestInstance();

        if (content == null)
            throw new NoSuchAlgorithmException("No content to digest!");

        messageDigest.update(content);
        // digest() resets the engine, so each call yields one value for the whole content.
        if (verify)
            computedDigest = messageDigest.digest();
        else
            digest = messageDigest.digest();
    }

    /**
     * Gets the DER-encoded representation of this DigestedData object.
     *
     * @exception CMSException if some of the informations necessary for DER-encoding are missing
     */
    public byte[] getEncoded() throws CMSException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // toASN1Object() passes -1 to toASN1Object(int), which this class overrides, so the
            // byte-array layout is what gets encoded.
            DerCoder.encodeTo(toASN1Object(), out);
            return out.toByteArray();
        }
        catch (IOException ex) {
            throw new CMSException(ex.getMessage());
        }
    }

    /**
     * @return a string representation of this object.
     */
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version: " + version_ + "\n");
        if (digestAlgorithm_ != null)
            buffer.append("digestAlgorithm: " + digestAlgorithm_.getName());
        buffer.append("ContentInfo: " + encapContentInfo_);
        buffer.append("\n");
        buffer.append("digest: " + Util.toString(digest));
        return buffer.toString();
    }
}
