package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * CertificateIdentifier is used to identify an X.509 certificate.
 *
 */
public interface CertificateIdentifier extends KeyIdentifier {
    /**
     * Checks if this identifier identifies the passed
     * public X.509 key certificate.
     *
     * @param cert    the X.509 certificate in question.
     */
    boolean identifiesCert(X509Certificate cert);

}// CertificateIdentifier interface
