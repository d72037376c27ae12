// Stand-in for the maker's (IAIK) class iaik.asn1.ConstructedType, written for this project from its callers.
package iaik.asn1;

import java.util.Vector;

/**
 * Base class of constructed ASN.1 values (SEQUENCE, SET, CON_SPEC).
 */
public abstract class ConstructedType extends ASN1Object {

  /** The components. */
  Vector components = new Vector();

  /**
   * Appends a component.
   *
   * @param component the component
   */
  public void addComponent(ASN1Object component) {
    components.addElement(component);
  }

  /**
   * Returns the number of components.
   *
   * @return the number of components
   */
  public int countComponents() {
    return components.size();
  }

  /**
   * Returns a component.
   *
   * @param index the index
   * @return the component
   * @exception CodingException if there is no such component
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= components.size()) {
      throw new CodingException("No component " + index + " in " + asnType + " of " + components.size());
    }
    return (ASN1Object)components.elementAt(index);
  }

  /**
   * Returns the components as ASN1Object[].
   *
   * @return the components
   */
  public Object getValue() {
    ASN1Object[] a = new ASN1Object[components.size()];
    components.copyInto(a);
    return a;
  }

  /**
   * Replaces the components by the given ASN1Object[].
   *
   * @param value the components
   */
  public void setValue(Object value) {
    ASN1Object[] a = (ASN1Object[])value;
    components.removeAllElements();
    for (int i = 0; i < a.length; i++) {
      components.addElement(a[i]);
    }
  }

  /**
   * Registers a listener that DerCoder calls (with this object and id) while encoding this object,
   * right after the component at index position has been encoded; the listener may add components.
   *
   * @param listener the listener
   * @param id the id passed to the listener
   * @param position index of the component after which the listener is called
   */
  public void addEncodeListener(EncodeListener listener, int id, int position) {
    register(listener, id, position);
  }

  boolean isConstructed() {
    return true;
  }

  /**
   * Returns a short description of this object.
   *
   * @return the description
   */
  public String toString() {
    return asnType + " {" + components.size() + " components}";
  }
}
