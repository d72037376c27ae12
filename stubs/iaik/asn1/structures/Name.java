// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name (the Name of X.509), kept in its DER encoding.
 * <pre>
 * Name ::= SEQUENCE OF RelativeDistinguishedName
 * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }
 * </pre>
 * Two names are equal if the JDK's X500Principal finds them equal (canonical form).
 */
public class Name implements ASN1Type, Principal {

  /**
   * The name as ASN.1.
   */
  private ASN1Object name;

  /**
   * The name in JDK form (parsed from the DER encoding).
   */
  private X500Principal principal;

  /**
   * Creates a name from its ASN.1 form.
   * @param obj the Name SEQUENCE
   * @exception CodingException if obj is no Name
   */
  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates a name from its DER encoding.
   * @param der the DER encoded Name
   * @exception CodingException if der is no Name
   */
  public Name(byte[] der) throws CodingException {
    decode(DerCoder.decode(der));
  }

  /**
   * Decodes a Name SEQUENCE.
   * @param obj the Name
   * @exception CodingException if obj is no Name
   */
  public void decode(ASN1Object obj) throws CodingException {
    try {
      principal = new X500Principal(DerCoder.encode(obj));
    } catch (IllegalArgumentException ex) {
      throw new CodingException("Invalid Name: " + ex.getMessage());
    }
    name = obj;
  }

  /**
   * Returns the Name SEQUENCE.
   * @return the ASN.1 form
   */
  public ASN1Object toASN1Object() {
    return name;
  }

  /**
   * Returns the value of the first attribute of the given type (e.g. ObjectID.emailAddress)
   * as String.
   * @param type the attribute type
   * @return the value, or null if the name has no such attribute
   */
  public String getRDN(ObjectID type) {
    try {
      for (int i = 0; i < name.countComponents(); i++) {
        ASN1Object rdn = name.getComponentAt(i);
        for (int j = 0; j < rdn.countComponents(); j++) {
          ASN1Object ava = rdn.getComponentAt(j);
          if (type.equals(ava.getComponentAt(0))) {
            Object value = ava.getComponentAt(1).getValue();
            return value == null ? null : value.toString();
          }
        }
      }
    } catch (CodingException ex) {
      // not reached for a name that X500Principal accepted
    }
    return null;
  }

  /**
   * Returns the name as text (e.g. "CN=Test, EMAILADDRESS=a@b.c, O=Org").
   * @return the name
   */
  public String getName() {
    return principal.toString();
  }

  /**
   * Returns the name as text.
   * @return the name
   */
  public String toString() {
    return getName();
  }

  /**
   * Compares two names by their canonical form.
   * @param obj the object to compare
   * @return true if obj is an equal Name
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Name)) {
      return false;
    }
    return principal.equals(((Name)obj).principal);
  }

  /**
   * Returns a hash code consistent with equals.
   * @return the hash code
   */
  public int hashCode() {
    return principal.hashCode();
  }
}
