package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.StreamCopier;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Signed S/MIME entity, either opaque (pkcs7-mime with the content inside the SignedData) or
 * clear-signed (multipart/signed with a content part and a detached signature part). An instance
 * parsed from a DataSource keeps that source in ds until a setter or addSigner changes something.
 */
public class SignedContent extends MimeMultipart implements CryptoContent {

    CryptoContent cryptoContent;
    Header[] headers;
    String contentTransferEncoding;
    MimeMessage message;

    public static final String CERTS_ONLY = "certs-only";
    public static final String SIGNED_DATA = "signed-data";

    String smimeType;
    boolean opaque = true;
    DataHandler dataHandler;
    SMimeSigned signedData;
    private static boolean debug = DebugCMS.getDebugMode() && false;

    /**
     * Write the content to an OutputStream.
     */

    public void writeTo(OutputStream os) throws MessagingException, IOException {
        // ds is non-null only for an instance parsed from a DataSource and not changed since. Its
        // bytes are copied unchanged, so an existing signature is written out exactly as it was
        // read.
        if (ds != null) {
            InputStream in = ds.getInputStream();

            if (in != null) {
                try {
                    StreamCopier st = new StreamCopier(in, os);
                    st.copyStream();
                    return;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioex) {
                            // ignore
                        }
                    }
                }
            }
        }

        if ( opaque) {
            // opaque signing: all parts (multiparts, body part, etc.) are signed

            InputStream sigin = null;
            
            try {
                boolean partial = false;

                // A certs-only message carries no content, so it needs at least one certificate or
                // CRL. With neither, writing fails before any bytes are written.
                if (CERTS_ONLY.equals(smimeType)) { // write partial
                    partial =
                        ((signedData.getCertificates() == null) ||
                         (signedData.getCertificates().length == 0)) &&
                         ((signedData.getCRLs() == null) ||
                         (signedData.getCRLs().length == 0));

                   if (partial) {
                        throw new IOException("Whether certificates nor crls are specified for certs-only message!");
                   }
                }

                else {
                    if ( dataHandler == null) {
                        throw new MessagingException("Cannot send message! No data handler available!");
                    }
    
                    String contentType = dataHandler.getContentType();
                    
                    boolean messageContent = false;
    
                    if ( contentType.startsWith( "message")) {
                        Object content = dataHandler.getContent();
                        if ( content instanceof MimeMessage) {
                            messageContent = true;
                            message = (MimeMessage) content;
                            message.saveChanges();
                        }
                    }
                
                    if ( !messageContent) {
                        // Other content is wrapped in a header-less MimeMessage, so only the
                        // content headers set below end up in the signed entity.
                        message = new MimeMessage((Session) null);
                        message.setDataHandler(dataHandler);
                        
                        if (headers != null) {
                            for (int i = 0; i < headers.length; i++) {
                                message.setHeader(headers[i].getName(), headers[i].getValue());
                            }
                        }
                        
                        if (contentTransferEncoding != null) {
                            message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                        }

                        if (cryptoContent != null) {
                            cryptoContent.setHeaders(message);
                        }
                        
                        // saveChanges adds Message-ID and MIME-Version. They are removed again
                        // because the inner entity is a body part, not a mail.
                        message.saveChanges();
                        message.removeHeader("Message-ID");
                        message.removeHeader("Mime-Version");
                    }

                    // pipe readable end
                    PipedOutputStream pout = new PipedOutputStream();
                    sigin = new PipedInputStream(pout);
    
                    // input end must be read from a thread
                    PartWriter writer = new PartWriter(message, pout);
                    // The PartWriter thread fills the pipe while signedData.writeTo reads it on
                    // this thread. Doing both on one thread would block as soon as the pipe buffer
                    // is full.
                    writer.start();
    
                    signedData.setInputStream(sigin);
                }

                // For certs-only no input stream was set, so only certificates and CRLs are
                // written.
                signedData.writeTo(os);

            } catch (Exception ex) {
                // Every failure, including the certs-only IOException, leaves as a
                // MessagingException that keeps only the text of the cause.
                throw new MessagingException(ex.toString());
            } finally {
                // Closing the read end makes further writes by the PartWriter thread fail instead
                // of blocking when signing stopped early.
                if (sigin != null) sigin.close();
            }

            return;
        } // if (opaque)


        // now, create BodyParts from the signature encoding and the content
        MimeBodyPart sigbp = new MimeBodyPart();
        ContentType ct = new ContentType(SMimeParameters.signatureContentType);
        ct.setParameter("name", "smime.p7s");
        sigbp.setDisposition("attachment");
        sigbp.setFileName("smime.p7s");
        // the signature is written directly into a MimeBodyPart
        sigbp.setContent(signedData, ct.toString());
    
        // The cast holds for the clear-signing constructor, which always creates a
        // JMailSMimeSigned.
        SMimeBodyPart cbp = new SMimeBodyPart(dataHandler, (JMailSMimeSigned)signedData);
        if (cryptoContent != null) {
            cryptoContent.setHeaders(cbp);
        }

        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                cbp.setHeader(headers[i].getName(), headers[i].getValue());
            }
        }
        
        if (contentTransferEncoding != null) {
            cbp.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
        
        String contentType = dataHandler.getContentType();
        // nested multiparts (other than multipart/signed) must be SMimeMultipart
        if ( contentType.startsWith( "multipart") && !contentType.startsWith( "multipart/signed")) {
            Object content = dataHandler.getContent();
            if ( content instanceof SMimeMultipart) {
                SMimeMultipart multiPart = (SMimeMultipart) content;
                multiPart.checkBodyParts();
            }
            else {
                throw new MessagingException( "Please use SMimeMultipart instead of MimeMultipart!");
            }
        }
        
        ((JMailSMimeSigned)signedData).contentPart = cbp;
        
        // and put these body parts into my Multipart object, in place of those of an earlier writeTo
        parts.removeAllElements();
        // Part order is fixed: content first, signature second. super.addBodyPart is used because
        // this class's own addBodyPart always throws. Old parts were removed above, so repeated
        // writeTo calls do not pile up parts.
        super.addBodyPart(cbp, 0);
        super.addBodyPart(sigbp, 1);
    
        updateHeaders();

        // done
        super.writeTo(os);
    }

    /**
     * Verifies the signature of the signer with the given index using the given public key.
     */
    public void verify(PublicKey vkey, int signerNumber) throws SignatureException {
        // Certs-only messages have no signer, so this check comes before the null check.
        if (CERTS_ONLY.equals(smimeType)) {
            throw new SignatureException("S/MIME message contains only certificates!");
        }

        if (signedData == null) {
            throw new NullPointerException("Cannot verify signature; no SignedData set!");
        }

        signedData.verify(vkey, signerNumber);
    }

    /**
     * Verifies the signature of the first signer using the given public key.
     */
    public void verify(PublicKey vkey) throws SignatureException {
        verify(vkey, 0);
    }

    /**
     * Verifies the signature of the signer identified by the given certificate.
     * @return the signer info
     */
    public SignerInfo verify(X509Certificate verifier) throws SignatureException {
        if (CERTS_ONLY.equals(smimeType)) {
            throw new SignatureException( "S/MIME message contains only certificates!");
        }

        if ( signedData == null) {
            throw new NullPointerException( "Cannot verify signature; no SignedData set!");
        }

        return signedData.verify(verifier);
    }

    /**
     * Verifies the signature of the signer with the given index.
     * Return the certificate that signed the content.
     * @return the signer's certificate
     */
    public X509Certificate verify(int signerIndex) throws SignatureException {
        if (CERTS_ONLY.equals(smimeType)) {
            throw new SignatureException("S/MIME message contains only certificates!");
        }

        if (signedData == null) {
            throw new NullPointerException("Cannot verify signature; no SignedData set!");
        }

        return signedData.verify(signerIndex);
    }

    /**
     * Verifies the signature of the first signer.
     * @return the signer's certificate
     */
    public X509Certificate verify() throws SignatureException {
        return verify(0);
    }

    /**
     * Sets the given text as plain text content.
     */
    public void setText(String text) {
        setDataHandler(new DataHandler(text, "text/plain"));
    }

    /**
     * Sets the standard headers of opaque signed data. Does nothing for clear-signed content.
     */

    public void setHeaders(Part p) {
        try {
            // Clear-signed content gets its headers from the multipart itself, so the part is left
            // untouched.
            if (opaque == false) {
                return;
            }

            p.setDisposition("attachment");
            if (CERTS_ONLY.equals(smimeType)) {
                p.setFileName("smime.p7c");
            }
            else {
                p.setFileName("smime.p7m");
            }
            // The SignedData is binary DER, hence base64 for mail transport.
            p.addHeader("Content-Transfer-Encoding", "base64");
        } catch (MessagingException ex) {
            // Rethrown unchecked so callers need not handle MessagingException.
            throw new InternalErrorException(ex);
        }

    }

    /**
     * Sets the data handler for the content of this MIME content.
     *
     * @param   dh  The DataHandler object.
     */

    public void setDataHandler(DataHandler dh) {
        dataHandler = dh;
        // Clearing ds makes writeTo encode the new content instead of copying the parsed source.
        ds = null;
        // setContent sets cryptoContent again after this call when the object is a CryptoContent.
        cryptoContent = null;
    }

    /**
     * Set the Content-Transfer-Encoding header of the content which is encapsulated in this SignedContent.
     * Callers have to take care, that the data really is encoded that way!
     */
    public void setContentContentTransferEncoding(String encoding) {
        // Clearing ds so writeTo re-encodes with the new header.
        contentTransferEncoding = encoding;
        ds = null;
    }

    /**
     * Set the Content-* headers of the content which is encapsulated in this SignedContent.
     * The Content-Transfer-Encoding header must not be set here; set it with setContentContentTransferEncoding above!
     */
    public void setContentContentHeaders(Header[] headers) {
        this.headers = headers;
        ds = null;
    }

    /**
     * Set the content to be signed from the given MimeMultipart.
     * @param mp the MimeMultipart
     */
    public void setContent(Multipart mp) {
        setDataHandler(new DataHandler(mp, mp.getContentType()));
    }

    /**
     * Set the content to be signed, using the specified String type.
     *
     * @param obj
     *      the Object
     * @param type
     *      the content type
     */
    public void setContent(Object obj, String type) {
        boolean set = false;

        if ( obj instanceof Part) {
            try {
                Part p = (Part) obj;

                DataHandler dh = p.getDataHandler();
                if ( dh != null) {
                    String contentType = dh.getContentType();
                    // Only leaf content is taken over with its data handler and all its headers.
                    // Message and multipart parts are wrapped whole below, and any exception here
                    // also falls back to wrapping.
                    if ( !(contentType.startsWith( "message") || contentType.startsWith( "multipart"))) {
                        setDataHandler(dh);
                        Enumeration en = p.getAllHeaders();
                        Vector vec = new Vector();
                        while (en.hasMoreElements()) {
                            vec.addElement(en.nextElement());
                        }
                        Header[] headers = new  Header[vec.size()];
                        vec.copyInto(headers);
                        setContentContentHeaders( headers);

                        set = true;
                    }
                }
            } catch (Exception ignore) {
            }
        }

        if  ( !set) {
            setDataHandler(new DataHandler(obj, type));
        }

        // Must follow setDataHandler, which clears cryptoContent.
        if ( obj instanceof CryptoContent) {
            cryptoContent = (CryptoContent) obj;
        }
    }

    /**
     * Add Certificates to this SignedData.
     * The first Certificate in the set should certify the signer's public key.
     */

    public void setCertificates(Certificate[] certificates) {
        // Clearing ds so the new certificates are written instead of the parsed source.
        signedData.setCertificates(certificates);
        ds = null;
    }

    /**
     * Add an array of CRLs to this signed data structure.
     */
    public void setCRLs(X509CRL[] crls) {
        signedData.setCRLs(crls);
        ds = null;
    }

    /**
     * Get an array of SignerInfo of all signers.
     */

    public SignerInfo[] getSignerInfos() {
        return signedData.getSignerInfos();
    }

    /**
     * Return the mail type of this SignedContent. It can be "signed-data" or "certs-only".
     */

    public String getSMimeType() {
        return smimeType;
    }

    /**
     * Returns an input stream to the content data of this SignedContent.
     */

    public InputStream getInputStream() throws MessagingException, IOException {
        return getDataHandler().getInputStream();
    }

    /**
     * Read the content of the SignedContent MPU wrapped in an DataHandler.
     */

    public DataHandler getDataHandler() throws MessagingException {
        // The content is parsed lazily from the SignedData into a MimeMessage. Returns null if
        // neither a handler nor signed data exists.
        if ((dataHandler == null) && (signedData != null)) {
            message = new MimeMessage((Session)null, signedData.getInputStream());
            dataHandler = message.getDataHandler();
        }

        return dataHandler;
    }

    /**
     * Get a stream to the content of this signed data object.
     */

    public InputStream getContentInputStream() throws IOException {
        try {
            if (dataHandler == null) {
                dataHandler = getDataHandler();
            }

            // message is only set by parsing above or by an opaque writeTo. Content set through
            // setDataHandler alone, with no opaque writeTo since, therefore gives this
            // IOException.
            if (message == null) {
                throw new IOException("No message to read!");
            }
            
            // pipe readable end
            PipedOutputStream pout = new PipedOutputStream();
            InputStream contentIn = new PipedInputStream(pout);
            
            // input end must be read from a thread
            PartWriter writer = new PartWriter(message, pout);
            // The pipe is filled by a background thread, so the caller must read the returned
            // stream to let the writer finish.
            writer.start();

            return contentIn;
        } catch (Exception ex) {
            // Only the message text of the cause is kept.
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Get the content of this SignedContent as java object.
     */

    public Object getContent() throws MessagingException, IOException {
        return getDataHandler().getContent();
    }

    /**
     * Get the Certificates of the SignedData.
     */

    public Certificate[] getCertificates() {
        if ( signedData == null) {
            return null;
        }
        return signedData.getCertificates();
    }

    /**
     * Get the CRLs of the SignedData.
     */

    public X509CRL[] getCRLs() {
        if ( signedData == null) {
            return null;
        }
        return signedData.getCRLs();
    }

    /**
     * Adds signer to SignedData object to generate a PKCS#7 SignedData signature.
     *
     * @param signerKey
     *      The private key to sign the content with.
     * @param signingCert
     *      The certificate to sign the content with.
     * @param encryptionCert
     *      the signer's encryption certificate, named in the encryption key preference attribute; may be null
     * @param msoeCompatible
     *      whether to add the MSOE encryption key preference attribute as well
     */
    public void addSigner(PrivateKey signerKey, X509Certificate signingCert, X509Certificate encryptionCert, boolean msoeCompatible) throws NoSuchAlgorithmException {
        // Without an encryption certificate the plain overload is used and no encryption key
        // preference attribute is added.
        if (encryptionCert == null) {
            signedData.addSigner(signerKey, new IssuerAndSerialNumber(signingCert));
        }
        else {
            signedData.addSigner(signerKey, new IssuerAndSerialNumber(signingCert), new IssuerAndSerialNumber(encryptionCert), msoeCompatible);
        }
        ds = null;
        // Called after every signer so micalg covers all digest algorithms added so far.
        setMicAlgs();
    }

    /**
     * Add signer to SignedData object to generate a PKCS#7 SignedData signature for the file that is to be signed.
     *
     * @param signerKey
     *      The sigers private key to sign the content with.
     * @param signingCert
     *      The signers certificate.
     * @param digestAlgorithm
     *      algorithm ID of digest algorithm.
     * @param sigEncAlgorithm
     *      algorithm ID of signature encryption algorithm.
     * @param protectedAttributes
     *      attributes to be signed
     */
    public void addSigner(PrivateKey signerKey, X509Certificate signingCert, AlgorithmID digestAlgorithm, AlgorithmID
                          sigEncAlgorithm, Attribute[] protectedAttributes) throws NoSuchAlgorithmException {

        signedData.addSigner(signerKey, new IssuerAndSerialNumber(signingCert), digestAlgorithm, sigEncAlgorithm,
                             protectedAttributes);
        ds = null;
        setMicAlgs();
    }

    /**
     * Add signer to SignedData object to generate a PKCS#7 SignedData signature for the file that is to be signed.
     *
     * @param signerKey
     *      The sigers private key to sign the content with.
     * @param signingCert
     *      The signers certificate.
     * @param digestAlgorithm
     *      algorithm ID of digest algorithm.
     * @param sigEncAlgorithm
     *      algorithm ID of signature encryption algorithm.
     * @param encryptionCert
     *      the signer's encryption certificate, named in the encryption key preference attribute; may be null
     * @param msoeCompatible
     *      whether to add the MSOE encryption key preference attribute as well
     */
    public void addSigner(PrivateKey signerKey, X509Certificate signingCert, AlgorithmID digestAlgorithm, AlgorithmID
                          sigEncAlgorithm, X509Certificate encryptionCert, boolean msoeCompatible) throws NoSuchAlgorithmException {

        if (encryptionCert == null) {
            signedData.addSigner(signerKey, new IssuerAndSerialNumber(signingCert), digestAlgorithm, sigEncAlgorithm);
        }
        else {
            signedData.addSigner(signerKey, new IssuerAndSerialNumber(signingCert), digestAlgorithm, sigEncAlgorithm,
                                 new IssuerAndSerialNumber(encryptionCert), msoeCompatible);
        }
        ds = null;
        setMicAlgs();
    }

    /**
     * Add signer to SignedData object to generate a PKCS#7 SignedData signature for the file that is to be signed.
     *
     * @param signerKey
     *      The sigers private key to sign the content with.
     * @param signingCert
     *      The signers certificate.
     * @param digestAlgorithm
     *      algorithm ID of digest algorithm.
     * @param sigEncAlgorithm
     *      algorithm ID of signature encryption algorithm.
     */
    public void addSigner(PrivateKey signerKey, X509Certificate signingCert, AlgorithmID digestAlgorithm, AlgorithmID
                          sigEncAlgorithm) throws NoSuchAlgorithmException {
        signedData.addSigner(signerKey, new IssuerAndSerialNumber(signingCert), digestAlgorithm, sigEncAlgorithm);
        ds = null;
        setMicAlgs();
    }

    /**
     * Add signer to SignedData object to generate a PKCS#7 SignedData signature for the file that is to be signed.
     *
     * @param signerKey
     *      The sigers private key to sign the content with.
     * @param signingCert
     *      The signers certificate.
     */
    public void addSigner(PrivateKey signerKey, X509Certificate signingCert) throws NoSuchAlgorithmException {
        signedData.addSigner(signerKey, new IssuerAndSerialNumber(signingCert));
        ds = null;
        setMicAlgs();
    }

    /**
     * Writes the MIC algorithms of the signers into the content type of clear-signed content.
     */
    private void setMicAlgs() {
        // Opaque content has no multipart/signed header to carry micalg.
        if (opaque) {
            return;
        }

        // Now to some ugly transformation hacks...
        try {
            AlgorithmID[] digestAlgorithms = signedData.getDigestAlgorithms();
    
            if (digestAlgorithms != null) {
                // The constructor already set micalg=sha1, so the header is only rewritten when
                // the set differs from exactly one SHA-1. Two algorithms X and Y give micalg=X,Y
                // in the order returned.
                if ( !(digestAlgorithms.length == 1 && digestAlgorithms[0].equals(AlgorithmID.sha1))) {
                    // not only sha1 used for signing
                    String micAlg = "";
                    // set the MIC algorithms of all digest algorithms for multipart/signed
                    for (int i = 0; i < digestAlgorithms.length; i++) {
                        if (i > 0) {
                            micAlg += ",";
                        }
                        
                        try {
                        micAlg += digestAlgorithms[i].getImplementationName();
                        } catch (NoSuchAlgorithmException ex) {
                            // Falls back to the OID's name when no implementation name is known.
                            micAlg += digestAlgorithms[i].getAlgorithm().getName();
                        }
                    }
                             
                    ContentType type = new ContentType(contentType);
                    type.setParameter("micalg", micAlg);
                    contentType = type.toString();
                }
            }
                
        } catch (ParseException pex) {
            throw new InternalErrorException(pex);
        }
    }

    /**
     * Adds a BodyPart at the specified location.
     * This method is not supported and throws a MessagingException.
     */

    public void addBodyPart(BodyPart part, int index) throws MessagingException {
        throw new MessagingException("No supported for SignedContent!");
    }

    /**
     * Adds a BodyPart at the end of this MultiPart.
     * This method is not supported and throws a MessagingException.
     */

    public void addBodyPart(BodyPart part) throws MessagingException {
        throw new MessagingException("No supported for SignedContent!");
    }

    /**
     * Creates a new SignedContent object with opaque or detached (clear-signed) signature.
     * Use SignedContent.SIGNED_DATA for a regular signature
     * and SignedContent.CERTS_ONLY for a S/MIME transport of certificates (and crls). Content itself is set below,
     * addSigner for signing.
     */

    public SignedContent(boolean opaque, String type) {
        // super("signed") yields multipart/signed, which the clear-signing branch extends. The
        // opaque branch replaces it.
        super("signed");
        this.opaque = opaque;
        if (type != null) {
            smimeType = type.trim();
            if (smimeType.length() > 0) {
                // Certs-only forces opaque whatever was passed. An empty or blank type leaves
                // smimeType empty, and no smime-type parameter is set.
                if (smimeType.equals(CERTS_ONLY)) {
                    this.opaque = true;
                }
            }
        }

        if (this.opaque == true) {
            // IMPLICIT: the content is embedded in the SignedData.
            signedData = new SMimeSigned((InputStream)null, SignedDataStream.IMPLICIT);
            ContentType ct = new ContentType("application", SMimeParameters.mimeContentType, null);
            ct.setParameter("name", "smime.p7m");
            if ((smimeType != null) && (smimeType.length() > 0)) {
                ct.setParameter("smime-type", smimeType);
                if (smimeType.equals(CERTS_ONLY)) {
                    ct.setParameter("name", "smime.p7c");
                }
            }
            contentType = ct.toString();
        }
        else { //create content for clear signed MPU
            // EXPLICIT: the signature is detached, and the content travels as its own MIME part.
            signedData = new JMailSMimeSigned((InputStream)null, SignedDataStream.EXPLICIT);
            try {
                ContentType ct = new ContentType(contentType);
                ct.setParameter("protocol", SMimeParameters.signatureContentType);
                // Default micalg. setMicAlgs replaces it once signers use other digests.
                ct.setParameter("micalg", "sha1");
                contentType = ct.toString();
            } catch (ParseException pex) {
                throw new InternalErrorException(pex);
            }
        }
    }

    /**
     * Creates a new SignedContent object with opaque or detached signature.
     * Content itself is set below, addSigner for signing.
     */

    public SignedContent(boolean opaque) {
        this(opaque, null);
    }

    /**
     * Creates a new SignedContent object based on the data from the datasource. Throws an IOException if the
     * specified DataSource does not contain signature data or if the signature cannot be parsed.
     */

    public SignedContent(DataSource ds) throws IOException {
        try {
            // Kept so that writeTo reproduces the source bytes while nothing is changed.
            this.ds = ds;
            ContentType ct = new ContentType(ds.getContentType());
            contentType = ct.toString();
            smimeType = ct.getParameter("smime-type");
            if (smimeType == null) {
                // A missing smime-type parameter is treated as signed-data.
                smimeType = SIGNED_DATA;
            }

            if (ct.match("multipart/signed") == true) {
                opaque = false;

                String boundary = ct.getParameter("boundary");
                String micalg = ct.getParameter("micalg");
                // micalg must be resolved before the content is read, because SMimeSigned is built
                // with these digest algorithms to hash the content as it streams.
                AlgorithmID[] digestAlgorithms = SecurityProvider.getSecurityProvider().getMicAlgs(micalg);
                if ((digestAlgorithms == null) || (digestAlgorithms.length == 0)) {
                    throw new IOException("Unknown MIC algorithm: " + micalg);
                }

                LineInputStream lis = new LineInputStream(ds.getInputStream());
                // Skips the preamble up to the first boundary.
                SMimeUtil.skipToBoundary(lis, boundary); // skip up to preamble...

                // The hashed input is the canonicalized first part, up to the next boundary.
                signedData = new SMimeSigned( SMimeParameters.canonicalizer.canonicalizeInputStream( lis, boundary), digestAlgorithms);

                // Reading the content here consumes the first part from lis. The header loop below
                // therefore starts at the signature part's headers.
                dataHandler = getDataHandler();

                String line;
                String encodingType = "7bit";

                // read the headers of the signature part up to the empty line
                do {
                    line = lis.readLine();
                    if (line == null) {
                        throw new IOException("Unexpected end of multipart/signed message!");
                    }
                    String lower = line.toLowerCase();
                    // The encoding is matched by substring in the lower-cased line. Without such a
                    // header the signature is decoded as 7bit.
                    if (lower.indexOf("content-transfer-encoding") != -1) {
                        if (lower.indexOf("binary") != -1) {
                            encodingType = "binary";
                        }
                        else if (lower.indexOf("base64") != -1) {
                            encodingType = "base64";
                        }
                        else if (lower.indexOf("8bit") != -1) {
                            encodingType = "8bit";
                        }
                        else if (lower.indexOf("quoted-printable") != -1) {
                            encodingType = "quoted-printable";
                        }
                    }

                    if (debug) { // for debugging purpose only
                        System.out.println(line);
                    }
                } while (line.length() > 0);

                // The rest of the stream after the empty line is the encoded signature.
                signedData.decode(MimeUtility.decode(lis, encodingType));
            }
            else if (ct.match("application/x-pkcs7-mime") || ct.match("application/pkcs7-mime")) {
                signedData = new SMimeSigned(ds.getInputStream());
                // Certs-only carries no content, so no data handler is built.
                if (smimeType.equals(CERTS_ONLY)) {
                    dataHandler = null;
                }
                else {
                    dataHandler = getDataHandler();
                }
            }
            else {
                throw new IOException("Unknown mime type: " + contentType);
            }
        } catch (MessagingException mex) {
            // The cause and its text are dropped.
            throw new IOException("Error reading message content.");
        }

    }

    /**
     * Creates a new SignedContent object for opaque or detached signing.
     * The given CryptoContent is set as content which is then signed.
     * addSigner must be called to actually sign the content. Instead of this constructor
     * you may use SignedContent( boolean) and call setDataHandler to wrap the data by a newly generated content.
     */

    public SignedContent(CryptoContent content, boolean opaque) {
        // Clear-signed content gets no smime-type. Opaque content is marked signed-data.
        this(opaque, (opaque == true) ? SIGNED_DATA : null);
        setContent(content, content.getContentType());
    }
}
