// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The SubjectAltName extension (RFC 5280): SubjectAltName ::= GeneralNames.
 */
public class SubjectAltName extends V3Extension {

  /**
   * The extension OID 2.5.29.17.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

  /**
   * The alternative names.
   */
  private GeneralNames generalNames;

  /**
   * Creates an empty extension, to be read by init.
   */
  public SubjectAltName() {
  }

  /**
   * Reads the GeneralNames.
   * @param obj the decoded extension value
   * @exception X509ExtensionException if obj is no GeneralNames
   */
  protected void init(ASN1Object obj) throws X509ExtensionException {
    try {
      generalNames = new GeneralNames(obj);
    } catch (CodingException ex) {
      throw new X509ExtensionException(ex.getMessage());
    }
  }

  /**
   * Returns the alternative names.
   * @return the names
   */
  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  /**
   * Returns the extension as text.
   * @return the text
   */
  public String toString() {
    return "SubjectAltName: " + generalNames;
  }
}
