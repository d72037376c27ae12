// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

import java.util.Hashtable;

/**
 * An attribute: a type with a set of values.
 * <pre>
 * Attribute ::= SEQUENCE {
 *   attrType   OBJECT IDENTIFIER,
 *   attrValues SET OF AttributeValue }
 * </pre>
 * AttributeValue classes registered for a type are used to read the value of
 * decoded attributes of that type.
 */
public class Attribute implements ASN1Type {

  /**
   * Registered AttributeValue classes by attribute type.
   */
  private static final Hashtable registry = new Hashtable();

  /**
   * The attribute type.
   */
  private ObjectID type;

  /**
   * The values as ASN.1 (null while given as AttributeValue only).
   */
  private ASN1Object[] values;

  /**
   * The value as AttributeValue, given or read on demand.
   */
  private AttributeValue attributeValue;

  /**
   * Creates an empty attribute, to be filled by decode.
   */
  public Attribute() {
  }

  /**
   * Creates an attribute holding the given value.
   * @param value the attribute value; its type is the attribute type
   */
  public Attribute(AttributeValue value) {
    this.type = value.getAttributeType();
    this.attributeValue = value;
  }

  /**
   * Registers the AttributeValue class used for decoded attributes of the given type.
   * The class needs a public no-argument constructor.
   * @param type the attribute type
   * @param valueClass the AttributeValue class
   */
  public static void register(ObjectID type, Class valueClass) {
    registry.put(type, valueClass);
  }

  /**
   * Returns the attribute type.
   * @return the attribute type
   */
  public ObjectID getType() {
    return type;
  }

  /**
   * Returns the values in ASN.1 form.
   * @return the values
   */
  public ASN1Object[] getValue() {
    if (values == null && attributeValue != null) {
      try {
        return new ASN1Object[] { attributeValue.toASN1Object() };
      } catch (CodingException ex) {
        throw new IllegalStateException("Cannot encode attribute value: " + ex.getMessage());
      }
    }
    return values;
  }

  /**
   * Returns the (first) value as instance of the AttributeValue class registered for
   * the type, decoded from its ASN.1 form.
   * @return the value, or null if no class is registered for the type
   * @exception CodingException if the value cannot be decoded
   */
  public AttributeValue getAttributeValue() throws CodingException {
    if (attributeValue == null && values != null && values.length > 0) {
      Class valueClass = (Class)registry.get(type);
      if (valueClass == null) {
        return null;
      }
      AttributeValue value;
      try {
        value = (AttributeValue)valueClass.newInstance();
      } catch (Exception ex) {
        throw new CodingException("Cannot create " + valueClass.getName() + ": " + ex);
      }
      value.decode(values[0]);
      attributeValue = value;
    }
    return attributeValue;
  }

  /**
   * Decodes an Attribute SEQUENCE.
   * @param obj the Attribute
   * @exception CodingException if obj is no Attribute
   */
  public void decode(ASN1Object obj) throws CodingException {
    ASN1Object first = obj.getComponentAt(0);
    if (!(first instanceof ObjectID)) {
      throw new CodingException("Attribute must start with an OBJECT IDENTIFIER!");
    }
    type = (ObjectID)first;
    ASN1Object set = obj.getComponentAt(1);
    values = new ASN1Object[set.countComponents()];
    for (int i = 0; i < values.length; i++) {
      values[i] = set.getComponentAt(i);
    }
    attributeValue = null;
  }

  /**
   * Returns the Attribute SEQUENCE.
   * @return the ASN.1 form
   * @exception CodingException if the value cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    if (values == null && attributeValue != null) {
      set.addComponent(attributeValue.toASN1Object());
    } else {
      for (int i = 0; i < values.length; i++) {
        set.addComponent(values[i]);
      }
    }
    seq.addComponent(set);
    return seq;
  }

  /**
   * Returns the type and the value(s) as text.
   * @return the text
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    String name = type.getName();
    sb.append(name != null ? name : type.getID());
    sb.append(": ");
    if (attributeValue != null) {
      sb.append(attributeValue.toString());
    } else if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(values[i]);
      }
    }
    return sb.toString();
  }
}
