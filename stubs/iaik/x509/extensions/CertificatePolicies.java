// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The CertificatePolicies extension (RFC 5280).
 * <pre>
 * certificatePolicies ::= SEQUENCE SIZE (1..MAX) OF PolicyInformation
 * </pre>
 */
public class CertificatePolicies extends V3Extension {

  /**
   * The extension OID 2.5.29.32.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

  /**
   * The policies.
   */
  private PolicyInformation[] policies;

  /**
   * Creates an empty extension, to be read by init.
   */
  public CertificatePolicies() {
  }

  /**
   * Reads the SEQUENCE OF PolicyInformation.
   * @param obj the decoded extension value
   * @exception X509ExtensionException if obj is no certificatePolicies
   */
  protected void init(ASN1Object obj) throws X509ExtensionException {
    try {
      PolicyInformation[] p = new PolicyInformation[obj.countComponents()];
      for (int i = 0; i < p.length; i++) {
        p[i] = new PolicyInformation(obj.getComponentAt(i));
      }
      policies = p;
    } catch (CodingException ex) {
      throw new X509ExtensionException(ex.getMessage());
    }
  }

  /**
   * Returns the policies.
   * @return the policies
   */
  public PolicyInformation[] getPolicyInformation() {
    return policies;
  }

  /**
   * Returns the extension as text.
   * @return the text
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("CertificatePolicies:");
    for (int i = 0; i < policies.length; i++) {
      sb.append(" ").append(policies[i]);
    }
    return sb.toString();
  }
}
