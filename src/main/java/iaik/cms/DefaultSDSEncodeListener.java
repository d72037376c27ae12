package iaik.cms;

import iaik.x509.X509CRL;

import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * A default implementation for encoding listener of a SignedDataStream.
 * For more details see {@link iaik.cms.SignedDataStream SignedDataStream}.
 *
 */
public class DefaultSDSEncodeListener extends SDSEncodeListener {

    /**
     * Arrays are kept as given, so changes the caller makes before encoding are seen at encoding
     * time.
     */
    protected SignerInfo[] signerInfos_;
    protected X509CRL[] crls_;
    protected Certificate[] certificates_;

    /**
     * Sets the signer infos to be added to the SignedData object.
     *
     * @param signerInfos the signer infos
     */
    public void setSignerInfos(SignerInfo[] signerInfos) {
        signerInfos_ = signerInfos;
    }

    /**
     * Sets the CRLs to be added to the SignedData object.
     *
     * @param crls the crls
     */
    public void setCrls(X509CRL[] crls) {
        crls_ = crls;
    }

    /**
     * Sets the Certificates to be added to the SignedData object.
     *
     * @param certificates the certificates
     */
    public void setCertificates(Certificate[] certificates) {
        certificates_ = certificates;
    }

    /**
     * Gets the Signer infos, which should be added.
     *
     * @return the signer infos
     */
    public SignerInfo[] getSignerInfos() {
        return signerInfos_;
    }

    /**
     * Gets the CRLs, which should be added.
     *
     * @return the crls
     */
    public X509CRL[] getCrls() {
        return crls_;
    }

    /**
     * Gets the certificates, which should be added.
     *
     * @return the certificates
     */
    public Certificate[] getCertificates() {
        return certificates_;
    }

    /**
     * The default implementation adds the certificates, CRLs and signer infos.
     *
     * @param sds the SignedDataStream being encoded
     */
    protected void beforeComputeSignature(SignedDataStream sds) throws CMSException {
        // Certificates and CRLs are passed on even when null. Signer infos are only added when the
        // array is non-null.
        sds.addCertificates(certificates_);
        sds.addCRLs(crls_);
        if (signerInfos_ != null) {
            try {
                // Signer infos are added in array order. The first failure stops the loop and is
                // rethrown as a CMSException, with the earlier signer infos already added.
                for (int i = 0; i < signerInfos_.length; i++)
                    sds.addSignerInfo(signerInfos_[i]);
            }
            catch (Exception ex) {
                throw new CMSException("Error adding signer info: " + ex.toString());
            }
        }
    }

    /**
     * The default implementation verifies the signatures of the signed data.
     *
     * @param sds the SignedData just encoded
     */
    protected void afterComputeSignature(SignedDataStream sds) throws CMSException {
        SignerInfo[] signerInfos = sds.getSignerInfos();
        for (int i = 0; i < signerInfos.length; i++) {
            try {
                // Index i matches the position in getSignerInfos(). Only a SignatureException is
                // turned into a CMSException naming the signer's subject DN, and the first failing
                // signer ends the check.
                sds.verify(i);
            }
            catch (SignatureException ex) {
                throw new CMSException("Signature ERROR from signer: " + sds.getCertificate(signerInfos[i].getSignerIdentifier()).getSubjectDN() + ex.getMessage());
            }
        }
    }

}
