// Stand-in for the maker's (IAIK) class iaik.asn1.ASN, written for this project from its callers.
package iaik.asn1;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * An ASN.1 type (tag class and tag number), plus static helpers for SEQUENCE OF / SET OF.
 */
public class ASN {

  static final int UNIVERSAL = 0x00;
  static final int CONTEXT = 0x80;

  /** BOOLEAN. */
  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN", UNIVERSAL);
  /** INTEGER. */
  public static final ASN INTEGER = new ASN(2, "INTEGER", UNIVERSAL);
  /** BIT STRING. */
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING", UNIVERSAL);
  /** OCTET STRING. */
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING", UNIVERSAL);
  /** NULL. */
  public static final ASN NULL = new ASN(5, "NULL", UNIVERSAL);
  /** OBJECT IDENTIFIER. */
  public static final ASN ObjectID = new ASN(6, "OBJECT ID", UNIVERSAL);
  /** UTF8String. */
  public static final ASN UTF8String = new ASN(12, "UTF8String", UNIVERSAL);
  /** SEQUENCE. */
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE", UNIVERSAL);
  /** SET. */
  public static final ASN SET = new ASN(17, "SET", UNIVERSAL);
  /** PrintableString. */
  public static final ASN PrintableString = new ASN(19, "PrintableString", UNIVERSAL);
  /** IA5String. */
  public static final ASN IA5String = new ASN(22, "IA5String", UNIVERSAL);
  /** UTCTime. */
  public static final ASN UTCTime = new ASN(23, "UTCTime", UNIVERSAL);
  /** GeneralizedTime. */
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime", UNIVERSAL);
  /** Any context-specific type ([n]); isA(CON_SPEC) holds for every tag number. */
  public static final ASN CON_SPEC = new ASN(0, "CON_SPEC", CONTEXT);

  private int tag;
  private String name;
  private int tagClass;

  ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  /**
   * Returns the tag number (for a context-specific type the context tag number).
   *
   * @return the tag number
   */
  public int getTag() {
    return tag;
  }

  int getTagClass() {
    return tagClass;
  }

  /**
   * Compares tag class and tag number; ASN.CON_SPEC matches any context-specific type.
   *
   * @param obj the other object
   * @return true if both denote the same type
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof ASN)) {
      return false;
    }
    ASN o = (ASN)obj;
    if (o.tagClass != tagClass) {
      return false;
    }
    return o.tag == tag || this == CON_SPEC || o == CON_SPEC;
  }

  /**
   * Returns a hash code consistent with equals.
   *
   * @return the hash code
   */
  public int hashCode() {
    return tagClass == CONTEXT ? CONTEXT : tag;
  }

  /**
   * Returns the name of this type.
   *
   * @return the name
   */
  public String toString() {
    return tagClass == CONTEXT ? "[" + tag + "]" : name;
  }

  private static ASN1Object[] toObjects(Object[] array) throws CodingException {
    ASN1Object[] objs = new ASN1Object[array.length];
    for (int i = 0; i < array.length; i++) {
      objs[i] = (array[i] instanceof ASN1Object) ? (ASN1Object)array[i] : ((ASN1Type)array[i]).toASN1Object();
    }
    return objs;
  }

  private static ASN1Object fill(ConstructedType c, Object[] array) throws CodingException {
    ASN1Object[] objs = toObjects(array);
    for (int i = 0; i < objs.length; i++) {
      c.addComponent(objs[i]);
    }
    return c;
  }

  private static Object[] toArray(Vector v) {
    Object[] a = new Object[v.size()];
    v.copyInto(a);
    return a;
  }

  /**
   * Creates a SEQUENCE OF from a Vector of ASN1Type (or ASN1Object) elements.
   *
   * @param v the elements
   * @return the SEQUENCE
   * @exception CodingException if an element cannot be encoded
   */
  public static ASN1Object createSequenceOf(Vector v) throws CodingException {
    return fill(new SEQUENCE(), toArray(v));
  }

  /**
   * Creates a SEQUENCE OF from an array of ASN1Type elements.
   *
   * @param array the elements
   * @return the SEQUENCE
   * @exception CodingException if an element cannot be encoded
   */
  public static ASN1Object createSequenceOf(ASN1Type[] array) throws CodingException {
    return fill(new SEQUENCE(), array);
  }

  /**
   * Creates a SET OF (components kept in the given order) from a Vector of ASN1Type elements.
   *
   * @param v the elements
   * @return the SET
   * @exception CodingException if an element cannot be encoded
   */
  public static ASN1Object createSetOf(Vector v) throws CodingException {
    return fill(new SET(), toArray(v));
  }

  /**
   * Creates a SET OF (components kept in the given order) from an array of ASN1Type elements.
   *
   * @param array the elements
   * @return the SET
   * @exception CodingException if an element cannot be encoded
   */
  public static ASN1Object createSetOf(ASN1Type[] array) throws CodingException {
    return fill(new SET(), array);
  }

  /**
   * Creates a SET OF from an array of ASN1Type elements.
   *
   * @param array the elements
   * @param sort true to sort the components by their encodings (DER), false to keep the given order
   * @return the SET
   * @exception CodingException if an element cannot be encoded
   */
  public static ASN1Object createSetOf(ASN1Type[] array, boolean sort) throws CodingException {
    return fill(new SET(sort), array);
  }

  /**
   * Parses a SEQUENCE OF / SET OF: each component is decoded into a new instance of the given class
   * (public no-arg constructor, implementing ASN1Type).
   *
   * @param obj the SEQUENCE or SET
   * @param cls the component class
   * @return an array of runtime component type cls
   * @exception CodingException if a component cannot be parsed
   */
  public static ASN1Type[] parseSequenceOf(ASN1Object obj, Class cls) throws CodingException {
    int n = obj.countComponents();
    ASN1Type[] result = (ASN1Type[])Array.newInstance(cls, n);
    for (int i = 0; i < n; i++) {
      ASN1Type t;
      try {
        t = (ASN1Type)cls.newInstance();
      } catch (Exception ex) {
        throw new CodingException("Cannot instantiate " + cls.getName() + ": " + ex);
      }
      t.decode(obj.getComponentAt(i));
      result[i] = t;
    }
    return result;
  }
}
