package iaik.cms;

import iaik.asn1.ASN1Object;

/**
 * Interface that must be implemented by all CMS content object
 * implementations.
 *
 */
public interface Content extends ContentStream
{
    /**
     * Creates a Content object from an ASN1Object.
     *
     * @param obj  An ASN1Object containing the DER-encoded form
     *             of a Content object.
     *
     * @exception CMSParsingException   Thrown if content
     *                type of stream doesn't match
     * the content type of this object.
     */
    void decode(ASN1Object obj)
        throws CMSParsingException;

}
