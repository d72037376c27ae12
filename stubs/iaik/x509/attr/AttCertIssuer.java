// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509.attr;

/**
 * The issuer of an attribute certificate (RFC 5755).
 * <pre>
 * AttCertIssuer ::= CHOICE {
 *   v1Form  GeneralNames,
 *   v2Form  [0] V2Form }
 * </pre>
 */
public abstract class AttCertIssuer {

  /**
   * Returns which form this issuer has.
   * @return 1 for {@link V1Form}, 2 for {@link V2Form}
   */
  public abstract int getVForm();
}
