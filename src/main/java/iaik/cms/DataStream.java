package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the CMS Data object in a streamed fashion.
 */
public class DataStream implements ContentStream {

    private static boolean debug = DebugCMS.getDebugMode();

    InputStream content;
    /**
     * -1 means no block size is set; toASN1Object only uses the block-size form of OCTET_STRING
     * when this is positive.
     */
    int blockSize = -1;

    /**
     *  Creates a DataStream.
     *
     *  @param content the content
     *  @param blockSize the blocksize
     */
    public DataStream(InputStream content, int blockSize) {
        this();
        this.content = content;
        // Zero or negative values leave the -1 default in place. setBlockSize, by contrast, stores
        // any value.
        if (blockSize > 0)
            this.blockSize = blockSize;
    }

    /**
     * Creates and decodes a DataStream.
     *
     * @param inStream the input stream containing the data to be parsed
     * @exception CMSParsingException if the DER-encoding is not according to the rules of a Data object
     * @exception IOException if the input cannot be read
     */
    public DataStream(InputStream inStream) throws CMSParsingException, IOException {
        this();
        decode(inStream);
    }

    /**
     * Leaves content null and blockSize at -1 for the other constructors to fill in or for a later
     * decode.
     */
    protected DataStream() {}

    /**
     *  Method from ContentStream interface for retrieving the
     *  content type.
     */
    public ObjectID getContentType() {
        // Always Data, whatever the stream holds.
        return ObjectID.cms_data;
    }

    /**
     * @return the BlockSize for writing data
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Gets the encapsulated content.
     *
     * @return the encapsulated data
     */
    public InputStream getInputStream() {
        return content;
    }

    /**
     * Sets a suggested block size for writing data blocks.
     *
     * @param blockSize the block size
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Generates a DER-encoding for this Data object.
     *
     * @return the read DER-encoded data
     */
    public ASN1Object toASN1Object() throws CMSException {
        ASN1Object ber;
        // Zero or negative, including the -1 default, selects the plain OCTET_STRING form. The
        // DigestedDataStream class notes that a block size helps avoid OutOfMemoryErrors when
        // encoding large content.
        if (blockSize > 0) {
            ber = new OCTET_STRING(content, blockSize);
        }
        else
            ber = new OCTET_STRING(content);
        return ber;
    }

    /**
     * Outputs this Data object in a DER encoding to the given output stream.
     *
     * @param outStream the output stream for the DER-encoding
     * @exception IOException if this Data object cannot be written to the given output stream
     */
    public void writeTo(OutputStream outStream) throws IOException, CMSException {
        DerCoder.encodeTo(toASN1Object(), outStream);
    }
    /**
     * Decodes the given DER-encoded OCTET STRING.
     *
     * @param ber the DER-encoded data
     * @exception CMSParsingException if the given DER-encoding does not represent a Data object
     */
    public void decode(InputStream ber) throws CMSParsingException, IOException {
        if (ber == null)
            throw new IOException("Cannot decode a null object!");

        DerInputStream derInpS;
        if (ber instanceof DerInputStream)
            derInpS = (DerInputStream) ber;
        else
            derInpS = new DerInputStream(ber);
        DerInputStream derContentInfo = null;
        // Accepts either a ContentInfo SEQUENCE wrapping Data or a bare OCTET STRING. Any other
        // tag is rejected with an IOException rather than a CMSParsingException.
        int tag = derInpS.nextTag();
        // 16 = SEQUENCE (ContentInfo), 4 = OCTET STRING (plain content)
        if (tag == 16) {
            DerInputStream derSeq = derInpS.readSequence();

            // read contentType of contentInfo:
            ObjectID contentType = derSeq.readObjectID();
            // Only Data is accepted as the wrapped content type.
            if (!contentType.equals(ObjectID.cms_data))
                    throw new CMSParsingException("Content type not Data!");

            // The content sits inside the [0] context-specific field that follows the contentType.
            derContentInfo = derSeq.readContextSpecific();
        }
        else
            if (tag == 4)
                derContentInfo = derInpS;
            else
                throw new IOException("Next tag no OCTET STRING!");
        // Replaces any earlier content with a stream over the OCTET STRING value. blockSize is not
        // changed by decoding.
        content = derContentInfo.readOctetString();
    }

    /**
     * @return a string representation of this object
     */
    public String toString() {
        return toString(false);
    }

    /**
     * @return a string representation of this object
     */
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();
        if (content != null) {
            try {
                // available() counts only the bytes readable without blocking, which need not be
                // the total length, and it consumes nothing. If it fails, the count is left out of
                // the string.
                buffer.append(content.available() + " bytes available from input stream ");
            }
            catch (IOException ex) {
                // ignore
            }
            // Verbose output appends the stream object's own toString, not its bytes.
            if (verbose)
                buffer.append(content);
        } else
            buffer.append("no content!");
        return buffer.toString();
    }
}
