// Stand-in for the maker's X.509 extension supertype, written for this project from its callers
// (the project only needs a common supertype of the extensions that getExtension returns).
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectAltName;

/**
 * An X.509 extension read from a certificate (or attribute certificate).
 * <pre>
 * Extension ::= SEQUENCE {
 *   extnID     OBJECT IDENTIFIER,
 *   critical   BOOLEAN DEFAULT FALSE,
 *   extnValue  OCTET STRING }
 * </pre>
 */
public abstract class V3Extension {

  /**
   * Reads the extension from the decoded content of extnValue.
   * @param obj the decoded extension value
   * @exception X509ExtensionException if obj does not fit this extension
   */
  protected abstract void init(ASN1Object obj) throws X509ExtensionException;

  /**
   * Creates the extension of the given type from the DER encoding of its value
   * (the content of extnValue); BasicConstraints, SubjectAltName and
   * CertificatePolicies are known.
   * @param oid the extnID
   * @param value the DER encoded extension value
   * @return the extension, or null for an extension type that is not known
   * @exception X509ExtensionInitException if the value cannot be read
   */
  public static V3Extension create(ObjectID oid, byte[] value)
      throws X509ExtensionInitException {
    V3Extension ext;
    if (BasicConstraints.oid.equals(oid)) {
      ext = new BasicConstraints();
    } else if (SubjectAltName.oid.equals(oid)) {
      ext = new SubjectAltName();
    } else if (CertificatePolicies.oid.equals(oid)) {
      ext = new CertificatePolicies();
    } else {
      return null;
    }
    try {
      ext.init(DerCoder.decode(value));
    } catch (CodingException ex) {
      throw new X509ExtensionInitException("Cannot decode extension " + oid.getID() + ": "
          + ex.getMessage());
    } catch (X509ExtensionException ex) {
      throw new X509ExtensionInitException("Cannot read extension " + oid.getID() + ": "
          + ex.getMessage());
    }
    return ext;
  }
}
