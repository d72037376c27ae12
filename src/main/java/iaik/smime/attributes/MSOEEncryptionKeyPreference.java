package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;

/**
 * Microsoft proprietary encryption key preference attribute, used like the
 * SMIME encryption key preference attribute.
 */

public class MSOEEncryptionKeyPreference extends AttributeValue
{

  //////////////////////
  // CLASS ATTRIBUTES //
  //////////////////////

  /**
   * The oid of this attribute.
   */
  public static final ObjectID oid
      = new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID");

  /** debugging on? */
  private static boolean debug = DebugCMS.getDebugMode();


  ///////////////////////
  // OBJECT ATTRIBUTES //
  ///////////////////////

  /**
   * The id of the encryption certificate.
   */
  private IssuerAndSerialNumber certID;


  ///////////////////////////////
  // AttributeValue METHODS    //
  ///////////////////////////////

  /**
   * Return the ASN.1 object identifier of this attribute type.
   *
   * @return the ASN.1 object identifier of this attribute type.
   */
  public ObjectID getAttributeType() { return oid; }

  /**
   * Initialize this object from the given ASN.1 object of type IssuerAndSerialNumber.
   *
   * @param object the input ASN.1 object.
   * @exception CodingException if the input data is invalid.
   */
  public void decode(ASN1Object object) throws CodingException {
    // The value is a plain IssuerAndSerialNumber, with no CHOICE tagging. This differs from
    // SMIMEEncryptionKeyPreference.
    this.certID = new IssuerAndSerialNumber(object);
  }

  /**
   * Create a ASN.1 Object of this object.
   *
   * @return the object as new DER encoded ASN.1 Object.
   * @exception CodingException if required elements are omitted or have wrong values.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // certID is only set by decode or the checked constructor. An object made with the no-argument
    // constructor and never decoded fails here.
    return certID.toASN1Object();
  }

  /**
   * Return a printable representation of the content of this object.
   *
   * @return the printable representation.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Prints "null" while certID is unset.
    sb.append(certID);
    return sb.toString();
  }


  ///////////////////////
  // PUBLIC METHODS    //
  ///////////////////////

  public MSOEEncryptionKeyPreference() {
  }

  /**
   * Create a new MSOEEncryptionKeyPreference object.
   *
   * @param issuerAndSerial the issuer and serial number of the encryption certificate.
   */
  public MSOEEncryptionKeyPreference(IssuerAndSerialNumber issuerAndSerial) {
    this();
    // A null value is rejected, so encoding never meets a missing certID.
    if (issuerAndSerial == null) {
       throw new IllegalArgumentException
                     ("Cannot create MSOEEncryptionKeyPreference. Missing issuerAndSerialNumber!");
    }
    this.certID = issuerAndSerial;
  }

  /**
   * Initialize this object from the given ASN.1 object of type IssuerAndSerialNumber.
   *
   * @param asn1 the ASN.1 object to init this object from.
   * @exception CodingException if the input data is invalid.
   */
  public MSOEEncryptionKeyPreference(ASN1Object asn1) throws CodingException {
    this();
    // A CodingException from decode propagates out of the constructor.
    decode(asn1);
  }

  /**
   * Get the certificate identifier of the encryption certificate.
   *
   * @return the certificate identifier of the encryption certificate.
   */
  public IssuerAndSerialNumber getEncryptionCertID() {
    // Returns the stored object itself.
    return this.certID;
  }

}
