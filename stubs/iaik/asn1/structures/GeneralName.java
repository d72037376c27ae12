// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * One name of the X.509 GeneralName CHOICE.
 * <pre>
 * GeneralName ::= CHOICE {
 *   otherName                 [0] IMPLICIT OtherName,
 *   rfc822Name                [1] IMPLICIT IA5String,
 *   dNSName                   [2] IMPLICIT IA5String,
 *   x400Address               [3] IMPLICIT ORAddress,
 *   directoryName             [4] EXPLICIT Name,
 *   ediPartyName              [5] IMPLICIT EDIPartyName,
 *   uniformResourceIdentifier [6] IMPLICIT IA5String,
 *   iPAddress                 [7] IMPLICIT OCTET STRING,
 *   registeredID              [8] IMPLICIT OBJECT IDENTIFIER }
 * </pre>
 * The value is a String for rfc822Name, dNSName and uniformResourceIdentifier, a Name for
 * directoryName, a byte[] for iPAddress, an ObjectID for registeredID and the ASN1Object
 * (SEQUENCE) for the others.
 */
public class GeneralName implements ASN1Type {

  /** Type otherName [0]. */
  public static final int otherName = 0;
  /** Type rfc822Name [1] (e-mail address). */
  public static final int rfc822Name = 1;
  /** Type dNSName [2]. */
  public static final int dNSName = 2;
  /** Type x400Address [3]. */
  public static final int x400Address = 3;
  /** Type directoryName [4]. */
  public static final int directoryName = 4;
  /** Type ediPartyName [5]. */
  public static final int ediPartyName = 5;
  /** Type uniformResourceIdentifier [6]. */
  public static final int uniformResourceIdentifier = 6;
  /** Type iPAddress [7]. */
  public static final int iPAddress = 7;
  /** Type registeredID [8]. */
  public static final int registeredID = 8;

  /**
   * The type (context tag number).
   */
  private int type;

  /**
   * The value, see the class description.
   */
  private Object value;

  /**
   * Creates a general name.
   * @param type the type, e.g. GeneralName.directoryName
   * @param value the value of the type (see the class description)
   */
  public GeneralName(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  /**
   * Creates a general name from its ASN.1 form.
   * @param obj the tagged GeneralName
   * @exception CodingException if obj is no GeneralName
   */
  public GeneralName(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Returns the type.
   * @return the type (context tag number)
   */
  public int getType() {
    return type;
  }

  /**
   * Returns the value.
   * @return the value (see the class description)
   */
  public Object getName() {
    return value;
  }

  /**
   * Decodes a tagged GeneralName.
   * @param obj the GeneralName
   * @exception CodingException if obj is no GeneralName
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC)) {
      throw new CodingException("GeneralName must be context specific tagged!");
    }
    CON_SPEC tagged = (CON_SPEC)obj;
    type = tagged.getAsnType().getTag();
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        value = asString(tagged.getValue());
        break;
      case directoryName:
        value = new Name(tagged.getValue());
        break;
      case iPAddress:
        value = tagged.getValue().getValue();
        break;
      case registeredID:
        tagged.forceImplicitlyTagged(ASN.ObjectID);
        value = tagged.getValue();
        break;
      case otherName:
      case x400Address:
      case ediPartyName:
        tagged.forceImplicitlyTagged(ASN.SEQUENCE);
        value = tagged.getValue();
        break;
      default:
        throw new CodingException("Invalid GeneralName tag: " + type);
    }
  }

  /**
   * Reads an IA5String given as raw content octets (implicitly tagged) or as string object.
   */
  private static String asString(ASN1Object obj) throws CodingException {
    Object v = obj.getValue();
    if (v instanceof byte[]) {
      try {
        return new String((byte[])v, "ISO-8859-1");
      } catch (UnsupportedEncodingException ex) {
        throw new CodingException(ex.toString());
      }
    }
    return (String)v;
  }

  /**
   * Returns the tagged GeneralName.
   * @return the ASN.1 form
   * @exception CodingException if the value does not fit the type
   */
  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String((String)value), true);
      case directoryName:
        return new CON_SPEC(type, ((Name)value).toASN1Object());
      case iPAddress:
        return new CON_SPEC(type, new OCTET_STRING((byte[])value), true);
      case registeredID:
      case otherName:
      case x400Address:
      case ediPartyName:
        return new CON_SPEC(type, (ASN1Object)value, true);
      default:
        throw new CodingException("Invalid GeneralName type: " + type);
    }
  }

  /**
   * Two general names are equal if type and value are.
   * @param obj the object to compare
   * @return true if obj is an equal GeneralName
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof GeneralName)) {
      return false;
    }
    GeneralName other = (GeneralName)obj;
    if (type != other.type) {
      return false;
    }
    if (value instanceof byte[] && other.value instanceof byte[]) {
      return Arrays.equals((byte[])value, (byte[])other.value);
    }
    if (value instanceof ASN1Object && !(value instanceof ObjectID)
        && other.value instanceof ASN1Object) {
      return Arrays.equals(DerCoder.encode((ASN1Object)value),
          DerCoder.encode((ASN1Object)other.value));
    }
    return value == null ? other.value == null : value.equals(other.value);
  }

  /**
   * Returns a hash code consistent with equals.
   * @return the hash code
   */
  public int hashCode() {
    if (value instanceof byte[]) {
      return type + Arrays.hashCode((byte[])value);
    }
    if (value instanceof ASN1Object && !(value instanceof ObjectID)) {
      return type + Arrays.hashCode(DerCoder.encode((ASN1Object)value));
    }
    return type + (value == null ? 0 : value.hashCode());
  }

  /**
   * Returns the type and value as text.
   * @return the text
   */
  public String toString() {
    String[] names = { "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
      "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };
    String v;
    if (value instanceof byte[]) {
      StringBuffer sb = new StringBuffer();
      byte[] b = (byte[])value;
      for (int i = 0; i < b.length; i++) {
        sb.append(i > 0 ? "." : "").append(b[i] & 0xff);
      }
      v = sb.toString();
    } else {
      v = String.valueOf(value);
    }
    return (type >= 0 && type < names.length ? names[type] : "[" + type + "]") + ": " + v;
  }
}
