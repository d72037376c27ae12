package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface that must be implemented by all CMS content object
 * implementations.
 *
 */
public interface ContentStream {

    /**
     * Returns a string representation of this object. This string keeps
     * information about this object including all components.
     *
     * @param verbose flag indicating whether a verbose output is requested.
     *
     * @return a string representation of this object.
     */
    String toString(boolean verbose);

    /**
     * Decodes the content of the object from it's encoded form.
     *
     * @param in          the InputStream containing the encoded data.
     *
     * @exception CMSParsingException   Thrown if content
     *                type of stream doesn't match
     * the content type of the object being decoded.
     *
     * @exception IOException   Thrown if errors while reading occur.
     */
    void decode(InputStream in)
        throws CMSParsingException, IOException;

    /**
     * Returns the ASN.1/DER encoding of this object.
     *
     * @return the ASN.1/DER encoding of this object.
     *
     * @exception CMSException        Thrown if errors while coding occur.
     */
    ASN1Object toASN1Object()
        throws CMSException;

    /**
     * Sets the block size this object is encoded with.
     *
     * @param blockSize the block size to use.
     *
     * @see iaik.asn1.BaseInputStream
     */
    void setBlockSize(int blockSize);

    /**
     * Returns the object identifier for the content type of this
     * data object.
     *
     * @return the object identifier for the content type of this
     *         data object.
     */
    public ObjectID getContentType();

    /**
     * Returns the block size objects of this class get encoded with.
     *
     * @return the block size objects of this class get encoded with. A
     *         value greater than 0 means encoding with indefinite length.
     *
     * @see iaik.asn1.BaseInputStream
     */
    public int getBlockSize();

}
