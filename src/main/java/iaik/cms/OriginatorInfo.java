/*
 * Holds the certificates and CRLs of a CMS originator info and converts them to and from DER.
 * Encoding builds a SEQUENCE that has an implicitly tagged [0] certificate set when certificates
 * exist and an implicitly tagged [1] SET OF CRLs when a CRL array is set. Decoding reads that
 * SEQUENCE and picks the branch by context-specific tag number. The ASN1Object route re-encodes
 * its input to bytes and feeds them to the stream decoder, so both decode paths share one parser.
 * The field initializer gives every instance an empty certificate set before any setter or decode
 * runs.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Vector;

public class OriginatorInfo {


    /**
     * A null array means no crls component is written. A zero-length array still writes an empty
     * [1] SET, although isEmpty and containsCRLs treat it as having no CRLs.
     */
    X509CRL[] crls;
    /**
     * Starts out empty, so isEmpty, containsCertificates and the getters work without any setter
     * call. setCertificateSet replaces the instance, while setCertificates fills this one.
     */
    CertificateSet certificateSet = new CertificateSet();

    /**
     * Encoding failures reach the caller as an IOException carrying the CMSException text.
     */
    public void writeTo(OutputStream out) throws IOException {
        try {
            DerCoder.encodeTo(toASN1Object(), out);
        } catch(CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Both components are optional, so an info with no certificates and null crls encodes as an
     * empty SEQUENCE. The true flag on CON_SPEC makes the tag implicit, so [0] or [1] replaces the
     * inner SET tag.
     */
    public ASN1Object toASN1Object() throws CMSException {
        SEQUENCE sequence = new SEQUENCE();
        try {
            if (certificateSet != null && !certificateSet.isEmpty()) {
                sequence.addComponent(new CON_SPEC(0, certificateSet.toASN1Object(), true));
            }
            if (crls != null) {
                ASN1Object crlSet = ASN.createSetOf(crls);
                sequence.addComponent(new CON_SPEC(1, crlSet, true));
            }
        } catch(CodingException ex) {
            throw new CMSException(ex.toString());
        }
        return sequence;
    }

    public boolean isEmpty() {
        // Null and zero-length CRL arrays both count as having no CRLs here.
        return certificateSet.isEmpty() && (crls == null || crls.length == 0);
    }

    /**
     * Sets the Certificates in this OriginatorInfo.
     */
    public void setCertificates(Certificate[] certificates) {
        certificateSet.setCertificates(certificates);
    }

    public void setCertificateSet(CertificateSet certificateSet) {
        this.certificateSet = certificateSet;
    }

    /**
     * Sets the CRLs in this OriginatorInfo.
     */
    public void setCRLs(X509CRL[] crls) {
        this.crls = crls;
    }

    /**
     * Get the X.509 Certificates.
     *
     * @return The X.509 Certificates.
     */
    public X509Certificate[] getX509Certificates() {
        return certificateSet.getX509Certificates();
    }

    public Certificate[] getCertificates() {
        return certificateSet.getCertificates();
    }

    public CertificateSet getCertificateSet() {
        return certificateSet;
    }

    public X509Certificate getCertificate(CertificateIdentifier certIdentifier) throws CMSException {
        if (certificateSet == null) {
            throw new CMSException("Certificate not found!");
        }
        X509Certificate x509Cert = certificateSet.getX509Certificate(certIdentifier);
        if (x509Cert == null) {
            throw new CMSException("Certificate not found!");
        }
        return x509Cert;
    }

    public X509CRL[] getCRLs() {
        return crls;
    }

    public AttributeCertificate[] getAttributeCertificates() {
        return certificateSet.getAttributeCertificates();
    }

    /**
     * An existing DerInputStream is reused, so reading continues at the caller's position. Any
     * other stream is wrapped.
     */
    public void decode(InputStream inputStream) throws CMSParsingException, IOException {
        DerInputStream in;

        if (inputStream instanceof DerInputStream) {
            in = (DerInputStream) inputStream;
        } else {
            in = new DerInputStream(inputStream);
        }

        DerInputStream content = in.readSequence();

        int implicitTag;

        try {
            // Stops at the end of the sequence or at the first item that is not context-specific.
            // Tags may come in any order, and a repeated tag overwrites the earlier value.
            while (content.nextIsContextSpecific()) {
                // both components are implicitly tagged SETs (tag 17)
                switch (implicitTag = content.readContextSpecific(17)) {
                    case 0:
                        // certificates
                        certificateSet = new CertificateSet(content);
                        break;

                    case 1:
                        // crls
                        DerInputStream crlStream = content.readSet();
                        Vector crlVector = new Vector();
                        try {
                            // Reads CRLs until the SET has no more tags. Each X509CRL constructor
                            // consumes one CRL from the stream.
                            while (crlStream.nextTag() > -1) {
                                crlVector.addElement(new X509CRL(crlStream));
                            }
                        } catch (Exception ex) {
                            // Any failure while parsing a CRL, including runtime exceptions,
                            // becomes an IOException carrying the original message.
                            throw new IOException("Cannot parse crl: " + ex.getMessage());
                        }
                        // The array is sized exactly to the parsed count. An empty SET yields a
                        // zero-length array, not null.
                        crls = new X509CRL[crlVector.size()];
                        crlVector.copyInto(crls);
                        break;

                    default:
                        throw new CMSParsingException("Invalid implicit tag " + implicitTag + "!");
                }
            }
        } catch (CMSParsingException ex) {
            // An unknown tag, for example [2], surfaces as an IOException wrapping the parsing
            // message.
            throw new IOException("Error parsing Object! " + ex.getMessage());
        }
    }

    public void decode(ASN1Object asn1Object) throws CMSParsingException {
        // Re-encoding lets this path reuse the stream parser above. A null encoding is rejected
        // before any parsing starts.
        byte[] encoded = DerCoder.encode(asn1Object);
        if (encoded == null) {
            throw new CMSParsingException("Cannot decode OriginatorInfo!");
        } else {
            try {
                decode(new ByteArrayInputStream(encoded));
            } catch (Exception ex) {
                // Both IO and parsing failures are rewrapped as CMSParsingException, keeping only
                // the message.
                throw new CMSParsingException(ex.getMessage());
            }
        }
    }

    public boolean containsCertificates() {
        if (certificateSet.isEmpty()){
            return false;
        }
        return true;
    }

    public boolean containsCRLs() {
        if (crls != null && crls.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Decodes immediately. Bad input throws from the constructor instead of leaving a half-filled
     * object.
     */
    public OriginatorInfo(InputStream inputStream) throws IOException, CMSParsingException {
        this();
        decode(inputStream);
    }

    public OriginatorInfo(ASN1Object asn1) throws CMSParsingException {
        this();
        decode(asn1);
    }

    public OriginatorInfo() {
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        if (certificateSet != null) {
            buffer.append("certificates: \n" + certificateSet);
        }

        // Only the number of CRLs is printed, not their contents.
        if (crls != null) {
            buffer.append("crls: " + crls.length + "\n");
        }

        return buffer.toString();
    }

}
