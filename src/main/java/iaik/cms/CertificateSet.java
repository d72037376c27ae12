package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CertificateSet is base class for all certificate sets. This is not a set in
 * the mathematical sense: multiple occurrence of a certificate in this set is
 * possible.
 *
 */
public class CertificateSet {

    /**
     * Encodes this object into the given OutputStream. The encoded data is
     * the ASN.1 DER encoded SET of the contained certificates.
     *
     * @param out                  the output stream this object is encoded to.
     *
     * @exception IOException      if some I/O error occurs.
     */
    public void writeTo(OutputStream out)
            throws IOException 
    {
        try {
            DerCoder.encodeTo(toASN1Object(), out);
        } catch (CodingException ex) {
            throw new IOException(ex.toString());
        }
    } // writeTo()

    /**
     * Returns a string representation of this certificate list.
     *
     * @return a string representation of this certificate list.
     */
    public String toString() {
        // Only the total count and the attribute certificate count are printed, never the
        // certificates themselves.
        StringBuffer ret = new StringBuffer();

        ret.append("Certificates: " + entries.size());
        ret.append(" -- " + countAttributeCertificates()+ " attribute certificate(s)\n");

        return ret.toString();
    } // toString()


    /**
     * Returns the ASN1Object which represents this certificate set.
     *
     * @return the ASN1Object which represents this certificate set.
     */
    public ASN1Object toASN1Object() throws CodingException {
        ConstructedType certSet = new SET();
        Certificate currentCert;

        for (Enumeration enumt = entries.elements();
                enumt.hasMoreElements(); ) {
            currentCert = (Certificate) enumt.nextElement();

            // An entry with type "X.509" is encoded as a plain certificate. Any other entry is
            // cast to AttributeCertificate, which holds because addCertificate and decode only
            // ever store those two classes.
            if (currentCert.getType().equalsIgnoreCase("X.509")) {
                certSet.addComponent(((X509Certificate) currentCert).toASN1Object());
            } else {
                // attribute cert; context tag "[1] IMPLICIT AttributeCertificate"
                certSet.addComponent(
                    new CON_SPEC(1, (((AttributeCertificate)
                            currentCert).toASN1Object()), true));
            }
        }

        return certSet;
    } // toASN1Object()


    /**
     * Set the certificates contained in this list.
     * Substitutes all certificates currently being used in
     * this set.
     *
     * @param certs  An array of Certificates (X509Certificate or
     *               AttributeCertificate) which are set.
     */
    public void setCertificates(Certificate[] certs) {
        // Clearing first makes the array fully replace the old contents. If a later element is
        // rejected, the elements before it stay added and the rest are dropped.
        entries.removeAllElements();
        addCertificates(certs);
    } // setCertificates()

    /**
     * Removes all Certificates from this set so that its cardinality
     * is zero afterwards.
     *
     */
    public void removeAllCertificates() {
        entries.removeAllElements();
    }  //removeAllCertificates()

    /**
     * Checks whether this certificate set is empty (no certificates inside)
     *
     * @return true if this certificate set is empty, false otherewise.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Get the X.509 certificates contained in this certificate set.
     *
     * @return  An array of X.509 certificates which are part of
     *          this set, or null if there are no X.509 certificates.
     */
    public X509Certificate[] getX509Certificates() {
        Vector certVector = new Vector();
        Object curObj;

        for (Enumeration enumt = entries.elements();
                enumt.hasMoreElements(); ) {
            curObj = enumt.nextElement();
            if (curObj instanceof X509Certificate) {
                certVector.addElement(curObj);
            }
        }

        // With no X.509 certificates this returns null, not an empty array, so callers must check
        // for null.
        if (certVector.isEmpty()) {
            return null;
        }

        X509Certificate[] certs = new X509Certificate[certVector.size()];

        certVector.copyInto(certs);

        return certs;
    } // getX509Certificates()


    /**
     * Returns the first X.509 certificate matching the given certificate
     * identifier or null if such a certificate is not available.
     *
     * @param id  A certificate identifier.
     *
     * @return the X.509 certificate matching the given certificate
     *         identifier or null if such a certificate was not found.
     */
    public X509Certificate getX509Certificate(CertificateIdentifier id) {
        // Entries are scanned in insertion order, so when there are duplicates the first match
        // wins. Attribute certificates are skipped before the cast.
        for (Enumeration enumt = entries.elements(); enumt.hasMoreElements();) {
            Certificate currentCert = (Certificate) enumt.nextElement();
            // check only X.509 certificates
            if (currentCert.getType().equalsIgnoreCase("X.509") &&
                    id.identifiesCert((X509Certificate) currentCert)) {
                return (X509Certificate) currentCert;
            }
        }

        return null;
    } // getX509Certificate()

    /**
    * Get all certificates contained in this set.
    *
    * @return  An array of the certificates contained in this set,
    * or null if the set is empty.
    */
    public Certificate[] getCertificates() {
        int size = entries.size();
    
        // An empty set yields null, not a zero-length array.
        if (size <= 0) {
            return null;
        }
    
        Certificate[] certs = new Certificate[size];
    
        entries.copyInto(certs);
    
        return certs;
    } // getCertificates()


    /**
     * Get all attribute certificates contained in this certificate set.
     *
     * @return  An array of the attribute certificates contained in this
     *          set, or null if there are no attribute certificates.
     */
    public AttributeCertificate[] getAttributeCertificates() {
        Vector attrCertVector = new Vector();
        Object curObj;

        for (Enumeration enumt = entries.elements();
                enumt.hasMoreElements(); ) {
            curObj = enumt.nextElement();
            if (curObj instanceof AttributeCertificate) {
                attrCertVector.addElement(curObj);
            }
        }

        if (attrCertVector.isEmpty()) {
            return null;
        }

        AttributeCertificate[] attrCerts =
            new AttributeCertificate[attrCertVector.size()];

        attrCertVector.copyInto(attrCerts);

        return attrCerts;
    } // getAttributeCertificates()

    
    /**
     * Decodes the certificates of an ASN.1 SET of CertificateChoices from
     * the given stream and adds them to this set.
     *
     * @param in       an ASN.1 stream containing a SET of certificates.
     *
     * @exception IOException Exception thrown if an I/O error occurs.
     * @exception CMSParsingException specified object is not a valid
     *                CMS CertificateSet object.
     */
    public void decode(InputStream in) 
         throws CMSParsingException, IOException 
    {

        // A plain stream is wrapped to get the DER reading methods. An existing DerInputStream is
        // reused so that its current position is kept.
        if (!(in instanceof DerInputStream)) {
            in = new DerInputStream(in);
        }

        // The loop reads only the elements inside the SET and stops when nextTag returns -1.
        DerInputStream set = ((DerInputStream)in).readSet();

        try {
            while (set.nextTag() > -1) {
                if (set.nextIsContextSpecific()) {
                    int contextSpecific = set.readContextSpecific(16);
                    // Only tag [1] (attribute certificate) is accepted. Tag [0] and any other tag
                    // abort the whole decode.
                    switch (contextSpecific) {
                    case 0 :
                        // PKCS#6 extended certificate
                        throw new CMSParsingException(
                        "PKCS#6 extended certificates are " +
                        "obsolete and therefore not supported!");

                    case 1 :
                        // attribute certificate
                        entries.addElement(
                        new AttributeCertificate(set));
                        break;
                    default :
                        throw new CMSParsingException(
                        "Invalid implicit tag " +
                        contextSpecific + " for CertificateChoices!");
                    }
                } else {
                    // Untagged elements are decoded as X.509 certificates.
                    entries.addElement(new X509Certificate(set));
                }
            } // while()
        } catch (CertificateException ex) {
            // Certificates decoded before a failure remain in the set; nothing is rolled back.
            throw new CMSParsingException(ex.getMessage());
        }
    } // decode()

    /**
     * Get the number of X.509 certificates currently being contained in this
     * list.
     *
     * @return  The number of X.509 certificates currently being contained
     *          in this list.
     */
    private int countX509Certificates() 
    {
        int ret = 0;
        for (Enumeration enumt = entries.elements();
                enumt.hasMoreElements(); ) {
            if (enumt.nextElement() instanceof X509Certificate) {
                ret++;
            }
        }
        return ret;
    } // countX509Certificates()

    /**
     * Get the number of attribute certificates currently being contained in
     * this list.
     *
     * @return  The number of attribute certificates currently being
     *          contained in this list.
     */
    private int countAttributeCertificates() 
    {
        int ret = 0;
        for (Enumeration enumt = entries.elements();
                enumt.hasMoreElements(); ) {
            if (enumt.nextElement() instanceof AttributeCertificate) {
                ret++;
            }
        }      
        return ret;
    } // countAttributeCertificates()


    /**
     * Check whether this list has at least one X.509 certificate.
     *
     * @return true if there is at least one X.509 certificate in
     *         this list, false otherwise.
     */
    public boolean containsX509Certificates() 
    {
        for (Enumeration enumt = entries.elements();
                enumt.hasMoreElements(); ) {
            if (enumt.nextElement() instanceof X509Certificate) {
                return true;
            }
        }        
        return false;
    }


   /**
     * Check whether this list has at least one attribute certificate.
     *
     * @return  true if there is at least one attribute certificate
     *         in this list, false otherwise.
     */
    public boolean containsAttributeCertificates() 
    {
        for (Enumeration enumt = entries.elements();
                enumt.hasMoreElements(); ) {
            if (enumt.nextElement() instanceof AttributeCertificate) {
                return true;
            }
        }        
        return false;
    } // containsAttributeCertificates()


    /**
    * Add additional certificates.
    *
    * @param certs  An array of Certificates (X509Certificates or
    *               AttributeCertificates) which are added.
    */
    public void addCertificates(Certificate[] certs) {
       // A null array throws NullPointerException. Each element goes through addCertificate's type
       // check, so a null element is rejected with IllegalArgumentException.
       for (int i = 0 ; i < certs.length ; i++) {
           addCertificate(certs[i]);
       }
    } // addCerificates()

    /**
    * Add an additional certificate.
    *
    * @param certificate  A certificate (X509Certificate or
    *                     AttributeCertificate) which is added.
    */
    public void addCertificate(Certificate certificate) {
        // A null certificate fails both instanceof tests and is rejected. Duplicates are accepted.
        if (! (certificate instanceof X509Certificate) &&
            ! (certificate instanceof AttributeCertificate))
            throw new IllegalArgumentException(
                "Only iaik.x509.X509Certificates or iaik.x509.attr.AttributeCertificates " +
                "are allowed!");
        entries.addElement(certificate);
    } // addCertificate()


    /**
     * Creates an instance of this class from an ASN.1 stream containing
     * a SET of certificates.
     *
     * @param in       the input stream containing
     * a CertificateSet object in DER-encoded form.
     *
     * @exception CMSParsingException if the stream does not contain
     * a valid CMS CertificateSet object.
     * @exception IOException Thrown if errors while reading occur.
     */
    public CertificateSet(InputStream in)
         throws IOException, CMSParsingException {
        // Runs first so that entries exists before decode adds to it.
        this();
        decode(in);
    } // CertificateSet()

    public CertificateSet() 
    {
        entries = new Vector();
    } // CertificateSet()


    /**
     * Vector containing the certificates.
     */
    private Vector entries;
    
}
