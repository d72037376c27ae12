package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * This class represents the signing time attribute as a selectable ASN.1 time
 * structure attribute object. It is more a wrapper around a ChoiceofTime object.
 *
 * The definiton for this CMS attribute:

 <pre>
  id-signingTime OBJECT IDENTIFIER ::= { id-signedData 5 }

  AttributeValue ::= SigningTime

  SigningTime  ::= Time

  Time ::= CHOICE {
  utcTime        UTCTime,
  generalTime    GeneralizedTime }
 </pre>
 *
 *
 */
public class SigningTime extends AttributeValue {

  /**
   * The OID used for signing time attribute
   */
  public static final ObjectID oid = ObjectID.signingTime;

  /**
   * The debug state of this class
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * The ChoiceOfTime of the time data
   */
  private ChoiceOfTime time;

  /**
   * @return always SIGNING_TIME type object
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * This method gets a string representation of this object.
   *
   * @return a human readable form of this object.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();
    // Before any time is set, the text "null" is produced.
    ret.append(time);
    return ret.toString();
  }

  /**
   * Encodes this object and returns the ASN.1 representation of the object
   * specified by the ASN.1 definition above.
   *
   * @return the ASN.1 representation of this object
   * @exception CodingException if not properly initialized
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (time != null) {
      return time.toASN1Object();
    }
    else {
      throw new CodingException("Missing signing time value!");
    }

  }

  /**
   * Gets the date value if this attribute as a Date object.
   *
   * @return the value of this attribute as UTC date time
   */
  public Date get() {
    // Returns null when no time is held instead of throwing.
    return (time == null) ? null : time.getDate();
  }

  /**
   * Decodes the given ASN.1 object into a SigningTime attribute.
   *
   * @param data the ASN.1 encoded data representing a signing time
   *
   * @exception CodingException if this method could not get decoded properly.
   */
  public void decode(ASN1Object data) throws CodingException {
    // The old value is replaced only if the ChoiceOfTime is built successfully; when decoding
    // throws, the previous time stays.
    time = new ChoiceOfTime(data);
  }

  /**
   *  The constructor with a specified date value
   *
   * @param signingTime the date object representing the time to sign data
   */
  public SigningTime(Date signingTime) {
    time = new ChoiceOfTime(signingTime, true);
  }

  public SigningTime(ASN1Object data) throws CodingException {
    // No default time is set first, so the value comes only from the decoded data.
    decode(data);
  }

  /**
   *  The basic constructor, java.util.Date is implicitly set to
   *  the current timme
   */
  public SigningTime() {
    // The time recorded is when this object is created, not when the signature is later computed.
    this(new Date());
  }

}
