/*
 * Carries the ESS signing-certificate attribute: an ordered array of ESSCertIDs, where index 0
 * names the signer's certificate and later entries name further certificates, plus an optional
 * list of policies. It is built either from certificates, each turned into an ESSCertID, or by
 * decoding an ASN.1 SEQUENCE of one or two inner sequences. The query methods use the two arrays
 * to pick certificates: isSignerCertificate checks only the first ID, getAuthorizedCertificates
 * keeps certificates matched by the later IDs, and getPolicyInformationCerts filters first by IDs
 * and then by policies shared with each certificate's policies extension. Several of these return
 * null rather than an empty array when nothing matches.
 */
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

public class SigningCertificate
  extends AttributeValue
{
  /**
   * Index 0 identifies the signer certificate; null on an instance made by the no-argument
   * constructor until decode runs.
   */
  ESSCertID[] essCertIDs;
  /**
   * Null means no policies: toASN1Object then omits the second sequence and countPolicies returns
   * 0.
   */
  PolicyInformation[] policies;

  public static final ObjectID oid = ObjectID.signingCertificate;

  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("Signing Certificate:\n");
    for (int i = 0; i < essCertIDs.length; i++)
      buffer.append("certID[" + i + "]: \n" + essCertIDs[i]);

    if (policies != null)
      for (int i = 0; i < policies.length; i++)
        buffer.append("policy[" + i + "]: \n" + policies[i] + "\n");

    return buffer.toString();
  }

  /**
   * An empty policies array still emits an empty second SEQUENCE; only null omits it.
   */
  public ASN1Object toASN1Object() {
    ConstructedType value = new SEQUENCE();

    ConstructedType seq = new SEQUENCE();
    for (int i = 0; i < essCertIDs.length; i++)
      seq.addComponent(essCertIDs[i].toASN1Object());
    value.addComponent(seq);

    if (policies != null) {
      seq = new SEQUENCE();
      for (int i = 0; i < policies.length; i++)
        seq.addComponent(policies[i].toASN1Object());
      value.addComponent(seq);
    }

    return value;
  }

  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;
  }

  /**
   * Checks if the first certificate identifier identifies the given
   * certificate. The other certificate identifiers are not checked.
   */
  public boolean isSignerCertificate(X509Certificate certificate)
    throws NoSuchAlgorithmException
  {
    // With no IDs at all the answer is false rather than an exception.
    if (essCertIDs != null && essCertIDs.length > 0)
      return essCertIDs[0].identifiesCert(certificate);
    else
      return false;
  }

  /**
   * Finds if this SigningCertificate attribute contains Policy Informations
   * that occur within the ones in the given Certificate.
   */
  public PolicyInformation[] getPolicyInformations(Certificate certificate) {
    // Returns the certificate's own policies whose identifiers equal one of ours; e.g. certificate
    // policies {A, B} against ours {B, C} gives [B]. A certificate policy equal to two of ours is
    // added twice.
    Vector poliVector = new Vector();

    CertificatePolicies certPolicies = null;
    try {
      if (certificate instanceof X509Certificate)
        certPolicies = (CertificatePolicies) ((X509Certificate) certificate).
          getExtension(CertificatePolicies.oid);
      else if (certificate instanceof AttributeCertificate)
        certPolicies = (CertificatePolicies) ((AttributeCertificate) certificate).
          getExtension(CertificatePolicies.oid);
      else
        throw new IllegalArgumentException("Only iaik.x509.X509Certificate "
                                           +
                                           "and iaik.x509.attr.AttributeCertificate objects are allowed!");
    }
    catch (X509ExtensionInitException ex) {
      // An extension that cannot be initialised yields null, the same result as no match.
      return null;
    }

    if (certPolicies != null) {
      PolicyInformation[] polis = certPolicies.getPolicyInformation();

      // Without policies of our own, the certificate's policies are returned unfiltered, possibly
      // null.
      if (policies == null)
        return polis;

      if (polis != null)
        for (int i = 0; i < polis.length; i++)
          for (int j = 0; j < policies.length; j++)
            if (polis[i].getPolicyIdentifier().equals(policies[j].
              getPolicyIdentifier()))
              poliVector.addElement(polis[i]);
    }

    if (poliVector.isEmpty())
      return null;
    else {
      PolicyInformation[] matching = new PolicyInformation[poliVector.size()];
      poliVector.copyInto(matching);
      return matching;
    }
  }

  /**
   * Filters the given certificates by the policies.
   */
  public Certificate[] getPolicyInformationCerts(Certificate[] certificates) {
    // With no policies the input is returned unchanged, skipping the certID filter too.
    if (policies == null)
      return certificates;

    // Filters with the signer ID included, so a certificate matched by any ESSCertID survives.
    certificates = filterCertificates(certificates, false);
    if (certificates == null)
      return null;

    Vector certsVector = new Vector();
    // A certificate is kept when getPolicyInformations finds at least one shared policy for it.
    for (int i = 0; i < certificates.length; i++)
      if (getPolicyInformations(certificates[i]) != null)
        certsVector.addElement(certificates[i]);

    if (certsVector.isEmpty())
      return null;
    else {
      certificates = new Certificate[certsVector.size()];
      certsVector.copyInto(certificates);
      return certificates;
    }
  }

  public PolicyInformation[] getPolicies() {
    return policies;
  }

  public ESSCertID[] getESSCertIDs() {
    return essCertIDs;
  }

  /**
   * A NoSuchAlgorithmException ends the whole search, not just one entry, and is reported as no
   * match.
   */
  private ESSCertID findESSCertID(Certificate certificate, boolean skipSignerCertID) {
    try {
      if (essCertIDs != null) {
        int start = (skipSignerCertID) ? 1 : 0;
        for (int i = start; i < essCertIDs.length; i++) {
          if (essCertIDs[i].identifiesCert(certificate))
            return essCertIDs[i];
        }
      }
    }
    catch (NoSuchAlgorithmException ex) {}

    return null;
  }

  public ESSCertID getESSCertID(Certificate certificate) {
    return findESSCertID(certificate, false);
  }

  private Certificate[] filterCertificates(Certificate[] certificates,
                                           boolean skipSignerCertID) {
    // With zero or one ID no filtering happens; e.g. an attribute holding only the signer ID makes
    // getAuthorizedCertificates return every certificate passed in.
    if (essCertIDs == null || essCertIDs.length <= 1)
      return certificates;

    Vector certsVector = new Vector();
    for (int i = 0; i < certificates.length; i++)
      if (findESSCertID(certificates[i], skipSignerCertID) != null)
        certsVector.addElement(certificates[i]);

    // Null, not an empty array, signals that no certificate matched.
    if (certsVector.isEmpty())
      return null;
    else {
      certificates = new Certificate[certsVector.size()];
      certsVector.copyInto(certificates);
    }
    return certificates;
  }

  /**
   * Filters the given certificates by searching for matching ESSCertIDs.
   * The first certID is skipped, since it identifies the signer certificate!
   */
  public Certificate[] getAuthorizedCertificates(Certificate[] certificates) {
    return filterCertificates(certificates, true);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Component 0 must be the sequence of ESSCertIDs; policies are read only when there are exactly
   * two components, otherwise the policies field is left as it was.
   */
  public void decode(ASN1Object obj)
    throws CodingException
  {
    // certID
    ASN1Object certIDs = obj.getComponentAt(0);
    int len = certIDs.countComponents();
    essCertIDs = new ESSCertID[len];
    for (int i = 0; i < len; i++)
      essCertIDs[i] = new ESSCertID(certIDs.getComponentAt(i));

    // policies
    if (obj.countComponents() == 2) {
      // This local shadows the field, hence the explicit this.policies below.
      ASN1Object policies = obj.getComponentAt(1);
      len = policies.countComponents();
      this.policies = new PolicyInformation[len];
      for (int i = 0; i < len; i++)
        this.policies[i] = new PolicyInformation(policies.getComponentAt(i));
    }

  }

  public int countPolicies() {
    return (policies == null) ? 0 : policies.length;
  }

  /**
   * The order of certs is kept, so certs[0] becomes the signer ID; an empty array fails with
   * ArrayIndexOutOfBoundsException on the first check.
   */
  public SigningCertificate(Certificate[] certs, boolean createIssuerSerial)
    throws CertificateException, NoSuchAlgorithmException
  {
    this();
    Vector certIDVector = new Vector();

    if (!(certs[0] instanceof X509Certificate))
      throw new CertificateException("Cannot create SigningCertificate attribute. "
                                     +
                                     "First cert has to be an X.509 public key certificate!");

    certIDVector.addElement(new ESSCertID((X509Certificate) certs[0], createIssuerSerial));

    if (certs.length > 1) {
      for (int i = 1; i < certs.length; i++) {
        if (certs[i] instanceof X509Certificate) {
          certIDVector.addElement(new ESSCertID((X509Certificate) certs[i], createIssuerSerial));
        }
        else if (certs[i] instanceof AttributeCertificate) {
          certIDVector.addElement(new ESSCertID( (AttributeCertificate) certs[i],
            createIssuerSerial));
        }
        else {
          // Later entries of any other type raise IllegalArgumentException, unlike the first
          // entry, which raises CertificateException.
          throw new IllegalArgumentException("Cannot create SigningCertificate "
                                             +
                                             "attribute. certificate number " +
                                             i +
                                             " has to be X509Certificte or AttributeCertificate!");
        }

      }
    }

    essCertIDs = new ESSCertID[certIDVector.size()];
    certIDVector.copyInto(essCertIDs);
  }

  /**
   * The array is stored as given without checks, so a null or empty array is accepted here.
   */
  public SigningCertificate(ESSCertID[] essCertIDs) {
    this();
    this.essCertIDs = essCertIDs;
  }

  public SigningCertificate(CertificateSet certificates, boolean createIssuerSerial)
    throws CertificateException, NoSuchAlgorithmException
  {
    this(certificates.getCertificates(), createIssuerSerial);
  }

  /**
   * Creates a SigningCertificate from the given ASN.1 structure.
   *
   * @param obj the ASN.1 encoding of the SigningCertificate
   * @exception CodingException if the given ASN.1 structure cannot be decoded
   */
  public SigningCertificate(ASN1Object obj)
    throws CodingException
  {
    this();
    decode(obj);
  }

  public SigningCertificate() {
    super();
  }
}
