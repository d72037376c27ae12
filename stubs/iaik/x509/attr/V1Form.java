// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

/**
 * The v1Form of an attribute certificate issuer: the issuer's GeneralNames.
 */
public class V1Form extends AttCertIssuer {

  /**
   * The issuer names.
   */
  private GeneralNames generalNames;

  /**
   * Creates a v1Form issuer.
   * @param generalNames the issuer names
   */
  public V1Form(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  /**
   * Returns 1.
   * @return 1
   */
  public int getVForm() {
    return 1;
  }

  /**
   * Returns the issuer names.
   * @return the names
   */
  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  /**
   * Returns the issuer names as text.
   * @return the text
   */
  public String toString() {
    return String.valueOf(generalNames);
  }
}
