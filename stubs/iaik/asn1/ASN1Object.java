// Stand-in for the maker's (IAIK) class iaik.asn1.ASN1Object, written for this project from its callers.
package iaik.asn1;

import java.io.IOException;
import java.util.Vector;

/**
 * Base class of all ASN.1 values handled by DerCoder.
 */
public abstract class ASN1Object {

  /** The type (tag class and number) of this object. */
  ASN asnType;
  /** Whether a constructed encoding is written with indefinite length. */
  boolean indefiniteLength;
  private Vector listeners;

  /**
   * Returns the ASN.1 type of this object.
   *
   * @return the type
   */
  public ASN getAsnType() {
    return asnType;
  }

  /**
   * Returns the value of this object (byte[], BigInteger, String, ... depending on the type).
   *
   * @return the value
   */
  public abstract Object getValue();

  /**
   * Sets the value of this object.
   *
   * @param value the value, of the type getValue() returns
   */
  public abstract void setValue(Object value);

  /**
   * Tests whether this object is of the given type (ASN.CON_SPEC matches any context-specific tag).
   *
   * @param type the type
   * @return true if it is
   */
  public boolean isA(ASN type) {
    return asnType.equals(type);
  }

  /**
   * Returns the number of components (0 for a primitive object).
   *
   * @return the number of components
   */
  public int countComponents() {
    return 0;
  }

  /**
   * Returns a component of a constructed object.
   *
   * @param index the index
   * @return the component
   * @exception CodingException if this object has no such component
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(asnType + " has no components");
  }

  /**
   * Adds a component to a constructed object.
   *
   * @param component the component
   */
  public void addComponent(ASN1Object component) {
    throw new UnsupportedOperationException(asnType + " is not constructed");
  }

  /**
   * Chooses indefinite length (true) or definite length (false) for the constructed encoding of this object.
   *
   * @param indefinite true for indefinite length
   */
  public void setIndefiniteLength(boolean indefinite) {
    indefiniteLength = indefinite;
  }

  /**
   * Registers a listener that DerCoder calls with this object and the id just before it encodes this object.
   *
   * @param listener the listener
   * @param id the id passed to the listener
   */
  public void addEncodeListener(EncodeListener listener, int id) {
    register(listener, id, -1);
  }

  void register(EncodeListener listener, int id, int position) {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(new Object[] { listener, new int[] { id, position } });
  }

  /** Calls the listeners registered for the given position (-1: before encoding). */
  void fireListeners(int position) throws CodingException {
    if (listeners == null) {
      return;
    }
    for (int i = 0; i < listeners.size(); i++) {
      Object[] l = (Object[])listeners.elementAt(i);
      int[] p = (int[])l[1];
      if (p[1] == position) {
        ((EncodeListener)l[0]).encodeCalled(this, p[0]);
      }
    }
  }

  /** Returns whether the encoding is constructed. */
  boolean isConstructed() {
    return false;
  }

  /** Returns the content octets of a primitive encoding. */
  byte[] encodeContent() throws IOException {
    throw new IOException("No primitive encoding for " + asnType);
  }

  /**
   * Returns a short description of this object.
   *
   * @return the description
   */
  public String toString() {
    Object v = getValue();
    if (v instanceof byte[]) {
      return asnType + ": " + ((byte[])v).length + " bytes";
    }
    return asnType + ": " + v;
  }
}
