// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * One certificate policy (RFC 5280).
 * <pre>
 * PolicyInformation ::= SEQUENCE {
 *   policyIdentifier  CertPolicyId,
 *   policyQualifiers  SEQUENCE SIZE (1..MAX) OF PolicyQualifierInfo OPTIONAL }
 * </pre>
 * The qualifiers are kept as they are.
 */
public class PolicyInformation {

  /**
   * The policy OID.
   */
  private ObjectID policyIdentifier;

  /**
   * The qualifiers SEQUENCE, or null.
   */
  private ASN1Object policyQualifiers;

  /**
   * Creates a PolicyInformation from its ASN.1 form.
   * @param obj the PolicyInformation SEQUENCE
   * @exception CodingException if obj is no PolicyInformation
   */
  public PolicyInformation(ASN1Object obj) throws CodingException {
    ASN1Object first = obj.getComponentAt(0);
    if (!(first instanceof ObjectID)) {
      throw new CodingException("PolicyInformation must start with an OBJECT IDENTIFIER!");
    }
    policyIdentifier = (ObjectID)first;
    if (obj.countComponents() > 1) {
      policyQualifiers = obj.getComponentAt(1);
    }
  }

  /**
   * Returns the policy OID.
   * @return the policy identifier
   */
  public ObjectID getPolicyIdentifier() {
    return policyIdentifier;
  }

  /**
   * Returns the PolicyInformation SEQUENCE.
   * @return the ASN.1 form
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyIdentifier);
    if (policyQualifiers != null) {
      seq.addComponent(policyQualifiers);
    }
    return seq;
  }

  /**
   * Returns the policy OID as text.
   * @return the text
   */
  public String toString() {
    return "policy: " + policyIdentifier.getID();
  }
}
