// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A sequence of general names.
 * <pre>
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 * </pre>
 */
public class GeneralNames implements ASN1Type {

  /**
   * The GeneralName elements.
   */
  private Vector names = new Vector();

  /**
   * Creates an empty GeneralNames, to be filled by addName or decode.
   */
  public GeneralNames() {
  }

  /**
   * Creates a GeneralNames holding one name.
   * @param name the name
   */
  public GeneralNames(GeneralName name) {
    addName(name);
  }

  /**
   * Creates a GeneralNames from its ASN.1 form.
   * @param obj the GeneralNames SEQUENCE
   * @exception CodingException if obj is no GeneralNames
   */
  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Adds a name.
   * @param name the name to add
   */
  public void addName(GeneralName name) {
    names.addElement(name);
  }

  /**
   * Returns the names.
   * @return an Enumeration of GeneralName
   */
  public Enumeration getNames() {
    return names.elements();
  }

  /**
   * Decodes a GeneralNames SEQUENCE.
   * @param obj the GeneralNames
   * @exception CodingException if obj is no GeneralNames
   */
  public void decode(ASN1Object obj) throws CodingException {
    Vector v = new Vector();
    for (int i = 0; i < obj.countComponents(); i++) {
      v.addElement(new GeneralName(obj.getComponentAt(i)));
    }
    names = v;
  }

  /**
   * Returns the GeneralNames SEQUENCE.
   * @return the ASN.1 form
   * @exception CodingException if a name cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < names.size(); i++) {
      seq.addComponent(((GeneralName)names.elementAt(i)).toASN1Object());
    }
    return seq;
  }

  /**
   * Two GeneralNames are equal if they hold equal names in the same order.
   * @param obj the object to compare
   * @return true if obj is an equal GeneralNames
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof GeneralNames)) {
      return false;
    }
    return names.equals(((GeneralNames)obj).names);
  }

  /**
   * Returns a hash code consistent with equals.
   * @return the hash code
   */
  public int hashCode() {
    return names.hashCode();
  }

  /**
   * Returns the names as text, one per line.
   * @return the text
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) {
        sb.append("\n");
      }
      sb.append(names.elementAt(i));
    }
    return sb.toString();
  }
}
