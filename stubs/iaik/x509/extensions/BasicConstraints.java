// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The BasicConstraints extension (RFC 5280).
 * <pre>
 * BasicConstraints ::= SEQUENCE {
 *   cA                 BOOLEAN DEFAULT FALSE,
 *   pathLenConstraint  INTEGER (0..MAX) OPTIONAL }
 * </pre>
 */
public class BasicConstraints extends V3Extension {

  /**
   * The extension OID 2.5.29.19.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  /**
   * The cA flag.
   */
  private boolean ca;

  /**
   * Creates an empty extension (cA false), to be read by init.
   */
  public BasicConstraints() {
  }

  /**
   * Reads the BasicConstraints SEQUENCE.
   * @param obj the decoded extension value
   * @exception X509ExtensionException if obj is no BasicConstraints
   */
  protected void init(ASN1Object obj) throws X509ExtensionException {
    try {
      ca = false;
      // This stub does not read pathLenConstraint, unlike IAIK's class, which returns it from
      // getPathLenConstraint.
      if (obj.countComponents() > 0 && obj.getComponentAt(0).isA(ASN.BOOLEAN)) {
        ca = ((Boolean)obj.getComponentAt(0).getValue()).booleanValue();
      }
    } catch (CodingException ex) {
      throw new X509ExtensionException(ex.getMessage());
    }
  }

  /**
   * Returns whether the subject is a CA.
   * @return the cA flag
   */
  public boolean ca() {
    return ca;
  }

  /**
   * Returns the extension as text.
   * @return the text
   */
  public String toString() {
    return "BasicConstraints: cA=" + ca;
  }
}
