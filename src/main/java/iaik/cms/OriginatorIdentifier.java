package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * The OriginatorIdentifierOrKey choice.
 *
 * <pre>
 * OriginatorIdentifierOrKey ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *   originatorKey [1] OriginatorPublicKey
 * }
 * </pre>
 */
class OriginatorIdentifier implements KeyIdentifier {

  /** 
   * This certificate identifier holding the real data.
   */
  KeyIdentifier identifier;  

  /**
   * Returns a text representation of this CertificateIdentifier.
   */
  public String toString() {
    return getKeyIdTypeName() + ": " + identifier.toString();
  }
  
  /**
   * Get the ASN.1 structure of the wrapped CertificateIdentifier.
   * @return The corresponding asn.1 structure.
   */
  public ASN1Object toASN1Object() throws CodingException {    
    // Type 0 (IssuerAndSerialNumber) is encoded untagged. Type 1 (SubjectKeyID) gets implicit [0].
    // Anything else reaching here, which the constructor limits to OriginatorPublicKey, gets
    // implicit [1].
    if (identifier.getKeyIdType() == 0) {
      return identifier.toASN1Object();
    }
    else if (identifier.getKeyIdType() == 1) {
      // return a CON_SPEC implicitly tagged with tag '0' 
      return new CON_SPEC(0, identifier.toASN1Object(), true);
    } else {
      // return a CON_SPEC implicitly tagged with tag '1' 
      return new CON_SPEC(1, identifier.toASN1Object(), true);
    }
  }  
  
  /**
   * Get the hashCode.
   * @return The hash code for the CertificateIdentifier
   */
  public int hashCode () {
    return identifier.hashCode();
  }
  
  /**
   * Get the wrapped OriginatorIdentifier. 
   * @return The wrapped OriginatorIdentifier.
   */
  public KeyIdentifier getOriginatorIdentifier() {
	  return identifier;
  }
  
  /**
   * Returns the selected type of this OriginatorIdentifier as a String.
   *
   * @return the selected type of this OriginatorIdentifier as a String.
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
   * Check for equality to given OriginatorIdentifier.
   * @param originatorIdentifier The object to compare with.
   * @return Returns true, if the given identifier has the same type
   * and the internally wrapped identifiers as well.
   */
  public boolean equals (Object originatorIdentifier) { 
    
	// Equal only for the same type and equal wrapped identifiers. hashCode matches this by
	// delegating to the wrapped identifier.
	if (this == originatorIdentifier) return true;
	if (!(originatorIdentifier instanceof OriginatorIdentifier)) return false;
      
	OriginatorIdentifier thisIdentifier = this;
	OriginatorIdentifier thatIdentifier = (OriginatorIdentifier)originatorIdentifier;

	// first compare types
	if (thisIdentifier.getKeyIdType() != thatIdentifier.getKeyIdType()) return false;

	// test data
	return thisIdentifier.identifier.equals(thatIdentifier.identifier);
  }
  

  /**
   * Construct this OriginatorIdentifier from given ASN.1 structures.
   * @param asnObject The encoded CertificateIdentifier.
   * @throws CodingException Invalid CertificateIdentifier encoded.
   */
  public void decode(ASN1Object asnObject) throws CodingException {
	  
    // Only IssuerAndSerialNumber is untagged in this choice.
    if (!asnObject.isA(ASN.CON_SPEC)) {
      // only IssuerAndSerialNumber possible
      this.identifier = new IssuerAndSerialNumber(asnObject);
    }
    else {
      CON_SPEC conSpec = (CON_SPEC)asnObject;
      // Implicit tagging hides the inner type, so it is restored before the value is read. Tag 0
      // holds an OCTET STRING (SubjectKeyIdentifier) and other tags a SEQUENCE
      // (OriginatorPublicKey).
      conSpec.forceImplicitlyTagged((conSpec.getAsnType().getTag() == 0) ? ASN.OCTET_STRING : ASN.SEQUENCE);
      
      switch (conSpec.getAsnType().getTag()) {
        case 0:   identifier = new SubjectKeyID((ASN1Object)conSpec.getValue()); 
        		  	break;
        case 1:   identifier = new OriginatorPublicKey((ASN1Object)conSpec.getValue());
        		  	break;
        // Tags other than 0 and 1 are rejected.
        default:  throw new CodingException("Invalid tag (" + conSpec.getAsnType().getTag() + ") in OriginatorIdentifierOrKey engoding!");
      }     
    }     
  }  

  /**
   * Creates a OriginatorIdentifier from the given KeyIdentifier. Valid types are IssuerAndSerialNumber,
   * SubjectKeyID or OriginatorPublicKey.
   *
   * @throws IllegalArgumentException Invalid KeyIdentifier type.
   */
  public OriginatorIdentifier (KeyIdentifier identifier) {
    int keyIdType = identifier.getKeyIdType();
    // Only types 0, 1 and 4 are allowed: IssuerAndSerialNumber, SubjectKeyID and
    // OriginatorPublicKey, as the message states.
    if ((keyIdType != 0)
        && (keyIdType != 1)
        && (keyIdType != 4))
    {
      throw new IllegalArgumentException("Invalid originatorIdentifier! Expected IssuerAndSerialNumber, " 
        + "SubjectKeyID, or OriginatorPublicKey");
    }
    this.identifier = identifier;
  }
  
  
  /**
   * Creates a CertificateIdentifier from the given ASN.1 structure.
   *
   * @throws CodingException Invalid KeyIdentifier type.
   */
  
  public OriginatorIdentifier (ASN1Object asnStruct) throws CodingException {
    decode(asnStruct);
  }


  /** 
   * Creates an empty OriginatorIdentifier. 
   */
  public OriginatorIdentifier () {}
  
}
