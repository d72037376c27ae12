// Stand-in for the maker's (IAIK) class iaik.asn1.CON_SPEC, written for this project from its callers.
package iaik.asn1;

import java.util.Vector;

/**
 * A context-specific tagged value [n], explicitly or implicitly tagged.
 * <p>
 * When decoded, a primitive [n] holds (implicitly) an OCTET_STRING of its content octets, a constructed [n]
 * holds its inner elements and getValue() returns the first one (explicit reading); forceImplicitlyTagged
 * re-reads the content as a given universal type.
 */
public class CON_SPEC extends ConstructedType {

  /** Implicit tagging: the tag replaces the tag of the value. */
  boolean implicit;
  /** Set when built by the decoder (forceImplicitlyTagged only changes decoded objects). */
  boolean decoded;

  /**
   * Creates an explicitly tagged [tag] value.
   *
   * @param tag the context tag number
   * @param value the value
   */
  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  /**
   * Creates a [tag] value.
   *
   * @param tag the context tag number
   * @param value the value
   * @param implicit true for implicit tagging
   */
  public CON_SPEC(int tag, ASN1Object value, boolean implicit) {
    asnType = new ASN(tag, "CON_SPEC", ASN.CONTEXT);
    this.implicit = implicit;
    if (value != null) {
      components.addElement(value);
    }
  }

  CON_SPEC(int tag, Vector inner) {
    this(tag, null, false);
    components = inner;
  }

  /**
   * Returns the tagged value (for a decoded constructed [n], its first inner element).
   *
   * @return the value, or null if empty
   */
  public ASN1Object getValue() {
    return components.isEmpty() ? null : (ASN1Object)components.elementAt(0);
  }

  /**
   * Replaces the tagged value.
   *
   * @param value the new value (an ASN1Object)
   */
  public void setValue(Object value) {
    components.removeAllElements();
    components.addElement(value);
  }

  /**
   * Re-reads a decoded [n] as implicitly tagged content of the given universal type (SEQUENCE/SET: all inner
   * elements become its components). Leaves the object unchanged if it was not decoded, already holds that
   * type, or its content does not fit the type.
   *
   * @param type the universal type
   */
  public void forceImplicitlyTagged(ASN type) {
    ASN1Object v = getValue();
    if (!decoded || (implicit && v != null && v.getAsnType().equals(type))) {
      return;
    }
    int tag = type.getTag();
    boolean structured = tag == 16 || tag == 17;
    try {
      ASN1Object nv;
      if (implicit) { // primitive content, held as OCTET_STRING
        if (structured) {
          return;
        }
        nv = DerCoder.create(tag, tag, false, (byte[])v.getValue(), null);
      } else {
        nv = DerCoder.create(0x20 | tag, tag, true, null, components);
      }
      components = new Vector();
      components.addElement(nv);
      implicit = true;
    } catch (CodingException ex) {
      // content does not fit the type: keep it as it is
    }
  }

  boolean isConstructed() {
    return !implicit || getValue().isConstructed();
  }

  /**
   * Returns a short description of this object.
   *
   * @return the description
   */
  public String toString() {
    return asnType + (implicit ? " IMPLICIT " : " ") + getValue();
  }
}
