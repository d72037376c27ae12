package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * Keeps certificates and CRLs in a SignedData. writeTo, toByteArray and Java serialization all
 * emit it wrapped in a ContentInfo.
 */
public class CMSCertList implements  Serializable {
    /**
     * Encodes this object into the given <code>OutputStream.</code>
     *
     * @param out            The output stream this object is encoded into.
     *
     * @exception IOException Thrown if errors while writing occur.
     */
    public void writeTo(OutputStream out)
        throws IOException
    {
        try {
            // Encoding errors are rethrown as IOException so that callers handle only stream
            // errors. Only the text of the original exception is kept.
            DerCoder.encodeTo(
                (new ContentInfo(signedData)).toASN1Object(), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }// writeTo()

    private void writeObject(ObjectOutputStream out)
        throws IOException {
        try {
            // The serialized form is the DER ContentInfo rather than the default field layout, and
            // readObject parses it back from the same stream.
            out.write(this.toByteArray());
        } catch (CMSException e) {
            throw new IOException(e.toString());
        }
    }

    
    /**
     * Returns a string representation of this object. This string keeps
     * information about this object but does not return the coded content
     * itself.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        return signedData.toString();
    }// toString()

    
    /**
     * Returns the DER-encoded form of this object, i.e. the
     * ASN.1/DER encoding of type {@link ContentInfo}.
     *
     * @return a byte array containing the DER-encoded form of this
     *         object.
     *
     * @exception CMSException   Thrown if errors collecting or
     *                encoding the data occurred.
     */
    public byte[] toByteArray() throws CMSException {
        return (new ContentInfo(signedData)).toByteArray();
    }// toByteArray()

    /**
     * Sets the certificates contained in this list.
     *
     * @param certs   An array of Certificates.
     */
    public void setCertificateList(Certificate[] certs) {
        signedData.setCertificates(certs);
    }
    
    
    /**
     * Sets the certificates contained in this list.
     *
     * @param certs   The certificate list.
     */
    public void setCertificateList(CertificateSet certs) {
        signedData.setCertificateSet(certs);
    }

    public void setCRLList(X509CRL[] crls) {
        signedData.setCRLs(crls);
    }    
    
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        try {
            // The cast succeeds only if the parsed content type is registered to SignedData. Any
            // other type ends in a ClassCastException rather than an IOException.
            this.signedData = (SignedData)(new ContentInfo(
                                  in)).getContent();
        }
        catch (CMSParsingException ex) {
            throw new IOException(ex.toString());
        }
    }

    
    /**
     * Get the list of X.509 certificates contained in this list.
     *
     * @return An array of the X.509 certificates contained in this list,
     *         or null if the list is empty.
     */
    public X509Certificate[] getX509Certificates()
    {
        return signedData.getX509Certificates();
    }
    
    /**
     * Get the list of certificates contained in this list.
     *
     * @return A set that contains all certificates of this list.
     */
    public CertificateSet getCertificateSet()
    {
        return signedData.getCertificateSet();
    }// getCertificateSet()
    
    
    /**
     * Get the list of certificates contained in this list.
     *
     * @return An array of the certificates contained in this list,
     * or null if the list is empty.
     */
    public Certificate[] getCertificateList()
    {
        return signedData.getCertificates();
    }// getCertificateList()

    public X509CRL[] getCRLList() {
        return signedData.getCRLs();
    }

    
    /**
     * Get the list of attribute certificates contained in this list.
     *
     * @return  An array of the attribute certificates contained in
     * this list, or null if the list is empty.
     */
    public AttributeCertificate[] getAttributeCertificates()
    {
        return signedData.getAttributeCertificates();
    }

    
    /**
     * Creates a CMS CertList from the given <code>InputStream.</code>
     *
     * @param in       An input stream containing
     * a CMS CertList object in DER-encoded form.
     *
     * @exception CMSParsingException  if the stream does not contain
     *       a valid CMS CertList object.
     * @exception IOException Thrown if errors while reading occur.
     */
    public CMSCertList(InputStream in)
        throws CMSParsingException, IOException {
        // As in readObject, the stream must hold a signedData ContentInfo, or the cast throws
        // ClassCastException.
        this.signedData = (SignedData)(new ContentInfo(
                              in)).getContent();
    }

    public CMSCertList()
       {
        // A new list wraps a SignedData created for the cms_data content type. Every setter and
        // getter delegates to it, and the list holds no other state.
        this.signedData = new SignedData(ObjectID.cms_data);
    }// CMSCertList()

    private SignedData signedData;
    
}
