package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * This class represents a KEKIdentifier.
 *
 */
public class KEKIdentifier implements KeyIdentifier {

  /**
   * Required field: both the byte[] constructor and decode reject null here. The no-argument
   * constructor leaves it null until decode runs.
   */
  byte[] keyIdentifier;
  Date date;
  OtherKeyAttribute otherKeyAttribute;


  /**
   * toString method of Object
   *
   * @return String; the string representation of this KEKIdentifier
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("keyIdentifier: " + Util.toString(keyIdentifier));
    if (date != null) {
      buffer.append("\ndate: " + date.toString());
    }
    if (otherKeyAttribute != null) {
      buffer.append("\nother: " + otherKeyAttribute.toString());
    }
    return buffer.toString();
  }


  /**
   * Encodes the KEKIdentifier.
   * <pre>
   * KEKIdentifier ::= SEQUENCE {
   *   keyIdentifier OCTET STRING,
   *   date          GeneralizedTime OPTIONAL,
   *   other         OtherKeyAttribute OPTIONAL }
   * </pre>
   *
   * @return ASN1Object; the KEKIdentifier encoded as an ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE items = new SEQUENCE();
    items.addComponent(new OCTET_STRING(keyIdentifier));

    if (date != null) {
      ChoiceOfTime usedDate = new ChoiceOfTime(date);
      // Always written as GeneralizedTime, never UTCTime. decode only recognises a GeneralizedTime
      // component as the date, so any other time type would not round-trip.
      usedDate.setEncodingType(ASN.GeneralizedTime);
      items.addComponent(usedDate.toASN1Object());
    }

    if (otherKeyAttribute != null) {
      items.addComponent(otherKeyAttribute.toASN1Object());
    }

    return items;
  }


  /**
   * Sets the other key attribute.
   *
   * @param otherKeyAttribute the other key attribute
   */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    this.otherKeyAttribute = otherKeyAttribute;
  }


  /**
   * Sets the date attribute.
   *
   * @param date the date of the key
   */
  public void setDate(Date date) {
    this.date = date;
  }


  /**
   * Returns a hash code value for this object.
   *
   * @return int; the hash code of this KEKIdentifier
   */
  public int hashCode() {
    int hashCode = 0;
    // The hash is the sum of the parts. A null date or null other attribute adds nothing, so these
    // fields never make the hash fail.
    hashCode += Util.calculateHashCode(keyIdentifier);
    if (date != null) {
      hashCode += date.hashCode();
    }
    if (otherKeyAttribute != null) {
      // The other attribute is hashed by its DER encoding, not by the object. This re-encodes the
      // attribute on every call.
      hashCode += Util.calculateHashCode(DerCoder.encode(otherKeyAttribute.
          toASN1Object()));
    }
    return hashCode;
  }


  /**
   * Returns true, if the given other key attribute is matching the one
   * of this key identifier. Two unspecified attributes (both null) are
   * considered to be matching.
   *
   * @param otherKeyAttribute the given other key attribute
   * @return true if the other key attributes are matching
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    // Both null counts as a match. If only one side is null, they do not match.
    if ((this.otherKeyAttribute != null) && (otherKeyAttribute != null)) {
      return this.otherKeyAttribute.equals(otherKeyAttribute);
    } else if ((this.otherKeyAttribute == null) && (otherKeyAttribute == null)) {
      return true;
    }

    return false;
  }


  /**
   * Returns true, if the given key identifier equals the one stored in this
   * KEK identifier.
   *
   * @param keyIdentifier the given key identifier
   * @return true if the key identifiers are matching
   */
  public boolean hasKeyIdentifier(byte[] keyIdentifier) {
    return CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
  }


  /**
   * Returns true, if the date is matching the one stored in this kek
   * identifier. Two unspecified dates (both null) are considered to be matching.
   *
   * @param date the given date
   * @return true if the date is matching
   */
  public boolean hasDate(Date date) {
    // Same null rule as for the other attribute: two missing dates match, but one missing date
    // does not.
    if ((this.date != null) && (date != null)) {
      return this.date.equals(date);
    } else if ((this.date == null) && (date == null)) {
      return true;
    }

    return false;
  }

  /**
   * Gets the other key attributes.
   *
   * @return the other key attributes
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }


  /**
   * Gets the key identifier.
   *
   * @return the key identifier
   */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  /**
   * Gets the key identifier type name.
   *
   * @return the key identifier type name
   */
  public String getKeyIdTypeName() {
    return "KEKIdentifier";
  }

  /**
   * Gets the key identifier type.
   *
   * @return the key identifier type
   */
  public int getKeyIdType() {
    return 3;
  }


  /**
   * Gets the date attribute.
   *
   * @return the date attribute
   */
  public Date getDate() {
    return date;
  }

  /**
   * Compares two KEKIdentifier for equality.
   *
   * @param obj the object to compare with
   * @return boolean; true if both objects are equal, false otherwise
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // Any KeyIdentifier that is not a KEKIdentifier is unequal. The key bytes are compared first,
    // then the date, then the other attribute.
    if (obj instanceof KEKIdentifier) {
      KEKIdentifier other = (KEKIdentifier) obj;

      if (!hasKeyIdentifier(other.getKeyIdentifier())) {
        return false;
      }

      if (!hasDate(other.getDate())) {
        return false;
      }

      return hasOtherKeyAttribute(other.getOtherKeyAttribute());
    }

    return false;
  }


  /** Decodes a KEKIdentifier from the given ASN1Object.
   *
   *  @param asn1 the ASN1Object holding the encoded KEKIdentifier.
   *  @exception CodingException if the ASN1Object does not hold a correctly
   *             encoded KEKIdentifier.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    int count = asn1.countComponents();
    keyIdentifier = (byte[]) asn1.getComponentAt(0).getValue();
    if (keyIdentifier == null) {
      throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");
    }

    // At most three components: the key identifier, the date and the other attribute. The key
    // identifier is read before this count check.
    if (count > 3) {
      throw new CodingException(
          "Cannot create KEKIdentifier. Invalid number of components: "
          + count);
    }

    for (int i = 1; i < count; i++) {
      // Both trailing fields are optional, so the component's tag decides which one it is.
      // Anything that is not a GeneralizedTime is parsed as an OtherKeyAttribute.
      if (asn1.getComponentAt(i).isA(ASN.GeneralizedTime)) {
        // The date must come directly after the key identifier. A date at index 2 breaks the
        // schema order and is rejected.
        if (i != 1) {
          throw new CodingException(
              "Invalid KEKIdentifier. Date is not second component!");
        }
        date = (new ChoiceOfTime(asn1.getComponentAt(i))).getDate();
      } else {
        otherKeyAttribute = new OtherKeyAttribute(asn1.getComponentAt(i));
      }
    }

  }


  /**
   * Creates a KEKIdentifier with the given parameters.
   *
   * @param keyIdentifier the key identifier
   */
  public KEKIdentifier(byte[] keyIdentifier) {
    if (keyIdentifier == null) {
      throw new IllegalArgumentException("Cannot create a KEKIdentifier with "
                                         + "no key identifier");
    }
    // The caller's array is stored as is. Later changes to it change equals and hashCode results.
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Creates a KEKIdentifier from the given ASN1Object.
   *
   * @param asn1 the ASN1Object to decode the KEKIdentifier from.
   * @exception CodingException If the ASN1Object does not hold a correctly
   *            encoded KEKIdentifier.
   */
  public KEKIdentifier(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }


  /**
   * Creates an empty KEKIdentifier.
   */
  public KEKIdentifier() {
  }

}
