package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * This attribute identifies preferences for a single encryption certificate
 * the sending agent has acquired.
 *
 * The SMIMEEncryption attribute should only be included in signedAttributes.
 *
 * <pre>
 * SMIMEEncryptionKeyPreference ::= CHOICE {
 *                                         issuerAndSerialNumber [0] IssuerAndSerialNumber,
 *                                         recipientKeyID        [1] RecipientKeyIdentifier,
 *                                         subjectAltKeyIdentifier [2] SubjectKeyIdentifier }
 *
 * IssuerAndSerialNumber is part of iaik.cms.
 * RecipientKeyIdentifier is part of iaik.cms.
 * SubjectKeyIdentifier is part of iaik.cms.
 * </pre>
 *
 */

public class SMIMEEncryptionKeyPreference extends AttributeValue
{

  //////////////////////
  // CLASS ATTRIBUTES //
  //////////////////////

  /**
   * The oid of this attribute.
   */
  public static final ObjectID oid = ObjectID.encrypKeyPref;

  /** debugging on? */
  private static boolean debug = DebugCMS.getDebugMode();


  ///////////////////////
  // OBJECT ATTRIBUTES //
  ///////////////////////

  /**
   * The id of the encryption certificate.
   */
  private CertificateIdentifier certID;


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
   * Initialize this object from the given ASN.1 object of type SMIMEEncryptionKeyPreference.
   *
   * @param object the input ASN.1 object.
   * @exception CodingException if the input data is invalid.
   */
  public void decode(ASN1Object object) throws CodingException {
    // The CHOICE alternatives are told apart only by their context-specific tag.
    if (!object.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid ASN.1 SMIMEEncryptionKeyPreference. Expected context specific.");
    }
    CON_SPEC conSpec = (CON_SPEC)object;
    switch (conSpec.getAsnType().getTag()) {
      case 0 : {//issuerAndSerialNumber
        // The tags are implicit, so the underlying type must be restored before reading the value.
        // This is SEQUENCE for [0] and [1], and OCTET STRING for [2].
        conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        this.certID = new IssuerAndSerialNumber((ASN1Object)conSpec.getValue());
        break;
      }
      case 1 : { //recipientKeyID
        conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        this.certID = new RecipientKeyIdentifier((ASN1Object)conSpec.getValue());
        break;
      }
      case 2 : { //subjectAltKeyIdentifier
        conSpec.forceImplicitlyTagged(ASN.OCTET_STRING);
        this.certID = new SubjectKeyID((ASN1Object)conSpec.getValue());
        break;
      }
      // Tags outside 0 to 2 are rejected, leaving certID unchanged.
      default : {
        throw new CodingException
            ("Invalid recipient id for SMIMEEncryptionKeyPreference attribute: "
               + conSpec.getAsnType().getTag());
      }
    } // end switch(conSpec.getAsnType().getTag())
  }

  /**
   * Create a ASN.1 Object of this object.
   *
   * @return the object as new DER encoded ASN.1 Object.
   * @exception CodingException if required elements are omitted or have wrong values.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Encoding requires an identifier. It can only be missing after the no-argument constructor.
    if (this.certID == null) {
      throw new CodingException("Cannot encode SMIMEEncryptionKeyPreference with missing encryption cert id!");
    }
    int id;
    // Identifier types 1 and 2 swap places with tags [2] and [1]. Each tag must stay matched to
    // the class decode builds for it, so that encoding and decoding round-trip.
    switch (this.certID.getKeyIdType()) {
      case 0 : {
        id = 0;
        break;
      }
      case 1 : {
        id = 2;
        break;
      }
      case 2 : {
        id = 1;
        break;
      }
      default : {
        throw new CodingException
            ("Invalid recipient id for SMIMEEncryptionKeyPreference attribute: "
               + this.certID.getKeyIdType());
      }
    } // end switch(this.certID.getKeyIdType())

    // Encoded with an implicit tag, which matches decode forcing the underlying type back.
    return new CON_SPEC(id, this.certID.toASN1Object(), true);
  }

  /**
   * Return a printable representation of the content of this object.
   *
   * @return the printable representation.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.certID);
    return sb.toString();
  }


  ///////////////////////
  // PUBLIC METHODS    //
  ///////////////////////

  public SMIMEEncryptionKeyPreference() {
  }

  /**
   * Create a new SMIMEEncryptionKeyPreference object.
   *
   * @param certIdentifier the certificate identifier of the encryption certificate.
   */
  public SMIMEEncryptionKeyPreference(CertificateIdentifier certIdentifier) {
    this();
    // A null identifier is rejected up front, so it is not found only when encoding.
    if (certIdentifier == null) {
       throw new IllegalArgumentException
                     ("Cannot create SMIMEEncryptionKeyPreference. Missing certificate identifier!");
    }
    this.certID = certIdentifier;
  }

  /**
   * Initialize this object from the given ASN.1 object of type SMIMEEncryptionKeyPreference.
   *
   * @param asn1 the ASN.1 object to init this object from.
   * @exception CodingException if the input data is invalid.
   */
  public SMIMEEncryptionKeyPreference(ASN1Object asn1) throws CodingException {
    this();
    // A CodingException from decode propagates out of the constructor.
    decode(asn1);
  }

  /**
   * Get the certificate identifier of the encryption certificate.
   *
   * @return the certificate identifier of the encryption certificate.
   */
  public CertificateIdentifier getEncryptionCertID() {
    // Returns the stored identifier itself. Its concrete class depends on the tag it was decoded
    // from.
    return this.certID;
  }

}
