package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Use this helper class to check for trusted certificates and the validity of a certificate chain.
 */
public class TrustVerifier {

    /**
     * We store all trusted certificates here, either under the IssuerAndSerialNumber
     * as key, or under the DN of the cert.
     */
    protected Hashtable trustedCerts = new Hashtable();

    /**
     * Debug Flag.
     */
    private static boolean debug = DebugCMS.getDebugMode() && false;

    /**
     * Verifies the signer's certificate chain for validity.
     * Checks, whether a certificate of the chain matches one of the trusted certs and
     * verifies the certificates in the chain by checking the date, the signature and that the issuer is a CA.
     * @param chain the certificate chain
     * @return true, if a trusted cert was found in the chain, or if the chain is valid and there are no
     * trusted certs at all; false on any error and if no trusted cert found
     */
    public boolean verifyChain(X509Certificate[] chain) {
        // An empty chain makes the lookup of the last certificate throw, which the catch turns
        // into false.
        if (chain == null) {
            throw new NullPointerException("Cannot verify null cert chain!");
        }

        try {
            int length = chain.length;
            // Returns at the first trusted certificate. Otherwise every certificate's dates are
            // checked, and its signature is checked against the next one, which must be a CA. Any
            // failure ends in false through the catch.
            for (int i = 0; i < length - 1; i++) {
                if (verifyCertificate(chain[i], chain[i + 1]) == true) {
                    if (debug) {
                        System.out.println("TrustVerifier: Found a trusted certificate, returning true");
                    }

                    return true;
                }
            }

            X509Certificate lastCert = chain[length - 1];

            // A self-signed last certificate is checked against its own key.
            if (lastCert.getSubjectDN().equals(lastCert.getIssuerDN())) {
                // root cert
                if (verifyCertificate(lastCert, lastCert) == true) {
                    if (debug) {
                        System.out.println("TrustVerifier: Found a trusted certificate, returning true");
                    }
                    return true;
                }
            }
            else {
                // With no trusted issuer found by DN, rootCert is null and only the dates of
                // lastCert are checked.
                X509Certificate rootCert = getTrustedIssuerCert(lastCert);

                // check for trust anchor match; signature and date is verified by this
                if (verifyCertificate(lastCert, rootCert) == true) {
                    if (debug) {
                        System.out.println("TrustVerifier: Found a trusted certificate, returning true");
                    }
                    return true;
                }

                // the chain may not be complete, but we might trust the issuer
                if ((rootCert != null) && (isTrustedCertificate(rootCert) == true)) {
                    if (debug) {
                        System.out.println("TrustVerifier: Found a trusted certificate, returning true");
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            if (debug) {
                System.out.println("TrustVerifier: Error verifying certificate chain: " + ex);
            }
            return false;
        }

        // With an empty store, a chain that passed every check is accepted.
        if (size() == 0) {
            if (debug) {
                System.out.println("TrustVerifier: No trusted certificate found, OK anyway.");
            }
            return true;
        }

        if (debug) {
            System.out.println("TrustVerifier: No trusted certificate found, rejected.");
        }

        return false;
    }

    /* returns true if the cert is trusted; otherwise checks certificate period, signature and issuer's CA rights */
    private boolean verifyCertificate(X509Certificate cert, X509Certificate issuerCert) throws Exception {
        if (debug) {
            System.out.println("Processing " + cert.getSubjectDN());
        }

        if (isTrustedCertificate(cert) == true) {
            if (debug) {
                System.out.println("Cert is trusted, done.");
            }
            return true;
        }

        // Check validity of cert to verify, only
        cert.checkValidity();

        // A null issuer means no signature check. false means "checked, not trusted", and failures
        // throw.
        if (issuerCert != null) {
            if (isCaOrSelfSigned(issuerCert) == false) {
                throw new CertificateException("Issuer " + issuerCert.getSubjectDN() + " is no CA!");
            }
            cert.verify( issuerCert.getPublicKey());
        }
        return false;
    }

    /**
     * Returns the number of trusted certificates contained in this trust verifier.
     * @return the number of trusted certificates
     */
    public int size() {
        return trustedCerts.size();
    }

    /**
     * Remove certificates from the set of trusted certificates.
     * The method returns <code>true</code> if and only if a certificate has been removed.
     *
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     * @param  cert The certificate to remove
     */
    public boolean removeTrustedCertificate(X509Certificate cert) {
        if (cert == null) {
            return false;
        }

        try {
            // The subject DN key is tried first. It removes whatever certificate is stored under
            // that DN.
            Object subject = trustedCerts.remove(cert.getSubjectDN());
            if (subject != null) {
                return true;
            }

            Object issuer = trustedCerts.remove(new IssuerAndSerialNumber(cert));
            if (issuer != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Pick the address from the friendly name.
     * String: Jane Sample <jane.sample@mail.example>
     */
    private static String extractAddress(String s) {
        int from = s.indexOf('<');
        int to = s.indexOf('>');
        if (to == -1) {
            to = s.length();
        }

        return s.substring(from + 1, to);
    }

    /**
     * Checks whether the given certificate matches any of the provided trusted certificates.
     * The trusted certificate is looked up by the subject DN of the given certificate or (if not found)
     * by its issuer and serial number, and then compared with the given certificate.
     * @param cert the certificate to match against the trusted ones
     * @return true if it matches, otherwise false.
     */
    public boolean isTrustedCertificate(X509Certificate cert) {
        if (cert == null) {
            throw new NullPointerException("Cannot check null certificate!");
        }

        Object trustedCert = null;

        // first try with DN
        trustedCert = (X509Certificate) trustedCerts.get(cert.getSubjectDN());
        // A different certificate under the same DN gives false, and the issuer-and-serial key is
        // then not tried.
        if (trustedCert != null) {
            if (trustedCert.equals(cert) == true) {
                return true;
            }
            return false;
        }

        // try with issuerandserialnumber, the entity cert may have been signed by another CA
        trustedCert = (X509Certificate) trustedCerts.get(new IssuerAndSerialNumber(cert));
        if (trustedCert == null) {
            return false;
        }

        if (trustedCert.equals(cert) == true) {
            return true;
        }
        return false;
    }

    private static boolean isCaOrSelfSigned(X509Certificate cert) {
        // self signed cert or CA cert
        try {
            BasicConstraints constraints = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
            // ca=true is enough whatever the path length. An extension decoding error falls
            // through to the self-signed test.
            if ((constraints != null) && (constraints.ca() == true)) {
                return true;
                // we accept any constraints object with ca = true
            }
        } catch (X509ExtensionInitException ex) {
            // ignore
        }

        // test whether it is self signed
        if (cert.getSubjectDN().equals(cert.getIssuerDN()) == true) {
            // Equal DNs alone are not enough, because the certificate must also verify with its
            // own key.
            try {
                cert.verify();
            }

            catch (Exception ex) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns that certificate from the trusted certificates which is the issuer of the given
     * one (calculated by matching it with the DN only). If there is no such cert, null is returned.
     * @param cert the certificate for which we request the root cert
     * @return null if no trusted cert has been found.
     */
    public X509Certificate getTrustedIssuerCert(X509Certificate cert) {
        // Only CA or self-signed certificates are stored under a DN, so only they can be found
        // here.
        X509Certificate rootCert = (X509Certificate) trustedCerts.get(cert.getIssuerDN());

        if (debug) {
            System.out.println("Found trusted issuer cert.");
        }
        return rootCert;
    }

    /**
     * Returns an enumeration of the certificates contained in this trust verifier.
     * @return enumeration of trusted certificates
     */
    public Enumeration getTrustedCertificates() {
        return trustedCerts.elements();
    }

    /**
     * Check if sender email address matches that of the certificate. Sender address may not be null and
     * the certificate may not be null in this method. Looks in the subject DN and SubjectAltName extension for
     * a matching email address.
     * @return true if they do match or the certificate may be a ca certificate, otherwise false.
     */
    public boolean checkEMail(String email, X509Certificate cert) {
        // get pure email address without 'friendly name' prefix and suffix

        String pureEmail = extractAddress(email);
        // The cast requires the provider to return a Name for the subject DN.
        String certEmail = ((Name) cert.getSubjectDN()).getRDN(ObjectID.emailAddress);
        SubjectAltName alt = null;

        // A subject DN email takes precedence. If it does not match, SubjectAltName is not
        // consulted.
        if (certEmail != null) {
            if (pureEmail.equalsIgnoreCase(certEmail) == true) {
                if (debug) {
                    System.out.println("Email addresses correct!");
                }
                return true;
            }

            if (debug) {
                System.out.println("Email addresses do not match!");
            }
            return false;
        }
        else {
            // we have no SubjectDN email; check for alternative name

            try {
                alt = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
            } catch (Exception ex) {
                alt = null;
            }

            if (alt != null) {
                // check it
                GeneralNames altNames = alt.getGeneralNames();
                if (altNames != null) {
                    Enumeration en = altNames.getNames();
                    while (en.hasMoreElements()) {
                        GeneralName name = (GeneralName) en.nextElement();
                        // Only rfc822 names are compared, ignoring case. certEmail keeps the last
                        // one seen.
                        if ((name.getType() == GeneralName.rfc822Name) == true) {
                            certEmail = (String) name.getName();
                            if (pureEmail.equalsIgnoreCase(certEmail) == true) {
                                if (debug) {
                                    System.out.println("Email addresses correct!");
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            // we have really none in there
            if (certEmail == null) {
                // is it a CA or self signed certificate?
                if (isCaOrSelfSigned(cert) == true) {
                    // certEmail is still null here only if no rfc822 name exists. A CA or
                    // self-signed certificate is accepted without any email.
                    if (debug) {
                        System.out.println("Ca cert must not contain an email!");
                    }
                    return true;
                }

                if (debug) {
                    System.out.println("Missing email in certificate!");
                }
                return false;
            }

            if (debug) {
                System.out.println("Email addresses do not match!");
            }
            return false;
        }
    }

    /**
     * Add trusted certificate (trust anchors like Thawte, Verisign, etc.)
     */
    public void addTrustedCertificate(X509Certificate cert) {
        if (cert == null) {
            throw new NullPointerException("Cannot add a null certificate!");
        }

        // CA and self-signed certificates are keyed by subject DN so getTrustedIssuerCert finds
        // them. A second certificate with the same key replaces the first.
        if (isCaOrSelfSigned(cert) == true) {
            // we create key for root CA certs from the DN
            trustedCerts.put(cert.getSubjectDN(), cert);
        }
        else {
            trustedCerts.put(new IssuerAndSerialNumber(cert), cert);
        }
    }
}
