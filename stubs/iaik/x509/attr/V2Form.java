// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

/**
 * The v2Form of an attribute certificate issuer (RFC 5755); only issuerName is read.
 * <pre>
 * V2Form ::= SEQUENCE {
 *   issuerName            GeneralNames  OPTIONAL,
 *   baseCertificateID     [0] IssuerSerial  OPTIONAL,
 *   objectDigestInfo      [1] ObjectDigestInfo  OPTIONAL }
 * </pre>
 */
public class V2Form extends AttCertIssuer {

  /**
   * The issuer names, or null.
   */
  private GeneralNames issuerName;

  /**
   * Creates a v2Form issuer.
   * @param issuerName the issuer names, or null
   */
  public V2Form(GeneralNames issuerName) {
    this.issuerName = issuerName;
  }

  /**
   * Returns 2.
   * @return 2
   */
  public int getVForm() {
    return 2;
  }

  /**
   * Returns the issuer names.
   * @return the names, or null if absent
   */
  public GeneralNames getIssuerName() {
    return issuerName;
  }

  /**
   * Returns the issuer names as text.
   * @return the text
   */
  public String toString() {
    return String.valueOf(issuerName);
  }
}
