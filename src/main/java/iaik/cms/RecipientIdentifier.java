package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * The KeyAgreeRecipientIdentifier choice.
 *
 * <pre>
 * RecipientIdentifier = CHOICE {  -- RecipientKeyIdentifier or IssuerAndSerialNumber
 *   rKeyId [0] IMPLICIT RecipientKeyIdentifier,
 *   issuerAndSerialNumber IssuerAndSerialNumber
 * }
 * </pre>
 */
class RecipientIdentifier implements CertificateIdentifier {

  /** 
   * This certificate identifier holding the real data.
   */
  CertificateIdentifier identifier;  

  /**
   * Returns a text representation of this RecipientIdentifier.
   */
  public String toString() {
    return getKeyIdTypeName() + ": " + identifier.toString();
  }
  
  /**
   * Get the ASN.1 structure of the wrapped CertificateIdentifier.
   * @return The corresponding asn.1 structure.
   */
  public ASN1Object toASN1Object() {    
    // An encoding failure becomes the unchecked InternalErrorException, so this method declares no
    // checked exception.
    ASN1Object asn1Object = null;
    try {
      asn1Object = identifier.toASN1Object();
    }
    catch (CodingException ex) {
      throw new InternalErrorException("Error encoding certificate identifier: " + ex.getMessage(), ex);
    }
    // Type 0 (IssuerAndSerialNumber) stays untagged. The only other type the constructor admits,
    // RecipientKeyIdentifier, gets implicit [0].
    if (identifier.getKeyIdType() == 0) {
      return asn1Object;
    }
    // return a CON_SPEC implicitly tagged with tag '0' 
    return new CON_SPEC(0, asn1Object, true);
  }  
  
  /**
   * Check if this CertificateIdentifier identifies the given certificate.
   * @param certificate The certificate to check.
   * @return true, if this certificate identifier identifies the given.
   * 
   */
  public boolean identifiesCert(X509Certificate certificate) { 
	  return identifier.identifiesCert(certificate);
  }
  
  /**
   * Get the hashCode.
   * @return The hash code for the CertificateIdentifier
   */
  public int hashCode () {
    return identifier.hashCode();
  }
  
  /**
   * Returns the selected type of this RecipientIdentifier as a String.
   *
   * @return the selected type of this RecipientIdentifier as a String.
   */
  public String getKeyIdTypeName() {
    return identifier.getKeyIdTypeName();  
  }  
  
  /**
   * Returns the type of the implementation.
   *
   * @return Returns the getKeyIdType() of the implementation.
   */
  public int getKeyIdType() {
    return identifier.getKeyIdType();  
  }
  
  
  /**
   * Get the wrapped CertificateIdentifier. 
   * @return The wrapped CertificateIdentifier.
   */
  public CertificateIdentifier getCertificateIdentifier() {
	  return identifier;
  }
  
  /**
   * Check for equality to given RecipientIdentifier.
   * @param recipientIdentifier The object to compare with.
   * @return Returns true, if the given identifier has the same type
   * and the internally wrapped identifiers as well.
   */
  public boolean equals (Object recipientIdentifier) { 
    
	// Equal only for the same type and equal wrapped identifiers, matching hashCode's delegation.
	if (this == recipientIdentifier) return true;
	if (!(recipientIdentifier instanceof RecipientIdentifier)) return false;
      
	RecipientIdentifier thisIdentifier = this;
	RecipientIdentifier thatIdentifier = (RecipientIdentifier)recipientIdentifier;

	// first compare types
	if (thisIdentifier.getKeyIdType() != thatIdentifier.getKeyIdType()) return false;

	// test data
	return thisIdentifier.identifier.equals(thatIdentifier.identifier);
  }
  

  /**
   * Construct this RecipientIdentifier from given ASN.1 structures.
   * @param asnObject The encoded CertificateIdentifier.
   * @throws CodingException Invalid CertificateIdentifier encoded. An CON_SPEC or an 
   * IssuerAndSerialNumber expected.
   */
  public void decode(ASN1Object asnObject) throws CodingException {
	  
    // An untagged element is an IssuerAndSerialNumber. Any context-specific element is read as
    // rKeyId, whatever its tag number.
    if (!asnObject.isA(ASN.CON_SPEC)) {
      // only IssuerAndSerialNumber possible
      this.identifier = new IssuerAndSerialNumber(asnObject);
      if (this.identifier == null) {
          throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing IssuerAndSerialNumber!");
      }
    }
    else {
      CON_SPEC conSpec = (CON_SPEC)asnObject;
      // The implicit tag hides the SEQUENCE of the RecipientKeyIdentifier, so it is restored
      // before getValue.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      
      this.identifier = new RecipientKeyIdentifier((ASN1Object)conSpec.getValue());
      if (this.identifier == null) {
          throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing RecipientKeyIdentifier!");
      }
    }     
  }  

  /**
   * Creates a RecipientIdentifier from the given KeyIdentifier. Valid types are RecipientKeyIdentifier or 
   * IssuerAndSerialNumber.
   *
   * @throws IllegalArgumentException Invalid KeyIdentifier type.
   */
  public RecipientIdentifier (CertificateIdentifier identifier) {
    int keyIdType = identifier.getKeyIdType();
    // Only types 0 (IssuerAndSerialNumber) and 2 (RecipientKeyIdentifier) are allowed.
    if ((keyIdType != 0)
        && (keyIdType != 2))
    {
      throw new IllegalArgumentException("Invalid signerIdentifier! Expected RecipientKeyIdentifier or IssuerAndSerialNumber!");
    }
    this.identifier = identifier;
  }
  
  
  /**
   * Creates a CertificateIdentifier from the given ASN.1 structure.
   *
   * @throws CodingException Invalid KeyIdentifier type.
   */
  public RecipientIdentifier (ASN1Object asnStruct) throws CodingException {
    decode(asnStruct);
  }


  /** 
   * Creates an empty RecipientIdentifier. 
   */
  public RecipientIdentifier () {}
  
}
