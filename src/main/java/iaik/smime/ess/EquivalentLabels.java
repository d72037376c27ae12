package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;

/**
 * The class EquivalentLabels is the representation of the ASN.1 EquivalentLabels
 * type as defined in RFC 2634: Enhanced Security Services for S/MIME.
 * <pre>
 *   EquivalentLabels ::= SEQUENCE OF ESSSecurityLabel
 * </pre>
 * 
 *
 */
public class EquivalentLabels extends AttributeValue {
  /**
   * The ObjectID of an EquivalentLabels.
   */
  public static final ObjectID oid = ObjectID.equivalentLabels;

  /** a sequence of ESSSecurityLabels */
  private ESSSecurityLabel[] securityLabels;

  /**
   * Returns a human readable String representation of this EquivalentLabels.
   * A more detailled representation will be returned when verbose is set to true.
   *
   * @param   verbose   if true return a more detailled representation of this
   *                    EquivalentLabels
   * @return  A human readable String representation of this EquivalentLabels.
   */
  public String toString(boolean verbose) {
    final StringBuffer buffer = new StringBuffer();

    // A null array and an empty array print the same text.
    if (this.securityLabels != null && this.securityLabels.length > 0) {
      int length = this.securityLabels.length;
      buffer.append
        ("This EquivalentLabels contains " + length + " security label"
         + (length == 1? ":" : "s:") + "\n");

      for (int i = 0; i < length; i++) {
        if (verbose) {
          // Verbose output prints each label in full; compact output lists only the policy
          // identifiers.
          buffer.append("ESSSecurityLabel No " + (i+1) + ":" + "\n");
          buffer.append(this.securityLabels[i].toString(true) + "\n");
        } else {
          if (i > 0) buffer.append(", ");
          buffer.append(this.securityLabels[i].getSecurityPolicyIdentifier().getName());
        }
      }

    } else {
      buffer.append("This EquivalentLabels does not contain any ESSSecurityLabel");
    }

    return buffer.toString();
  }

  /**
   * Returns a human readable String representation of this EquivalentLabels.
   *
   * @return  A human readable String representation of this EquivalentLabels.
   */
  public String toString() {
    return this.toString(false);
  }

  /**
   * Returns this EquivalentLabels as an ASN1Object.
   * <p>
   * The returned ASN1Object is a SEQUENCE. 
   *
   * @return An ASN1Object representation of this EquivalentLabels.
   * @exception CodingException If an error occurs while encoding or decoding this object.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // SEQUENCE OF keeps the array order, so the encoding, and with it equals, depends on that
    // order.
    return ASN.createSequenceOf(this.securityLabels);
  }


  /**
   * Returns the securityLabels of this EquivalentLabels.
   *
   * @return the ESSSecurityLabel[] of this EquivalentLabels
   */
  public ESSSecurityLabel[] getESSSecurityLabels() {
    // Returns the stored array itself, which may be null.
    return this.securityLabels;
  }

  /**
   * Return the ESSSecurityLabel object according to the given
   * SecurityPolicyIdentifier, or null if no
   * ESSSecurityLabel object is contained in this EquivalentLabels
   * according to the given SecurityPolicyIdentifier.
   *
   * @param id ObjectID of the SecurityPolicyIdentifier to search for
   * @return the ESSSecurityLabel object, or null
   */
  public ESSSecurityLabel getESSSecurityLabel(ObjectID id) {
    if (this.securityLabels == null || this.securityLabels.length <= 0)
      return null;

    // Labels are scanned in array order and the first with a matching policy identifier wins, even
    // if later ones share it.
    for (int i = 0; i < securityLabels.length; i++) {
      if (securityLabels[i].getSecurityPolicyIdentifier().equals(id))
        return securityLabels[i];
    }

    return null;
  }

  /**
   * Returns the ObjectID identifying this EquivalentLabels.
   *
   * @return the ObjectID identifying this EquivalentLabels
   */
  public ObjectID getAttributeType() {
    return oid;
  }
  
  /**
   * Compares this EquivalentLabels to the EquivalentLabels  <b>object</b>.
   * <br>
   * The result is <b>true</b> if and only if the argument is not null and is a
   * EquivalentLabels object which encodes to the same value as this object.
   *
   * @param object  The object to compare this EquivalentLabels with.
   * @return <b>true</b> if the objects are equal, <b>false</b> otherwise.
   */
  public boolean equals(Object object) {

    if (this == object) return true;

    if (!(object instanceof EquivalentLabels)) return false;

    EquivalentLabels that = (EquivalentLabels)object;

    // Two null arrays are equal. A null array is never equal to a non-null one, and is not passed
    // to the encoder.
    if (this.securityLabels == null || that.securityLabels == null)
      return (this.securityLabels == null && that.securityLabels == null);

    // Compares DER encodings. Labels in a different order compare unequal, e.g. [A, B] versus [B,
    // A].
    try {
      byte[] thisEncoded = DerCoder.encode(this.toASN1Object());
      byte[] thatEncoded = DerCoder.encode(that.toASN1Object());
      return CryptoUtils.equalsBlock(thisEncoded, thatEncoded);
    } catch (CodingException ce) {
      return false;
    }
  }

  /**
   * Decodes the given ASN.1 object into the internal representation of this 
   * EquivalentLabels.
   * 
   * @param object  A SEQUENCE OF ASN.1 object containing the DER encoded 
   *                EquivalentLabels.
   * @exception CodingException  If an error occurs while decoding this 
   *                             EquivalentLabels.
   */
  public void decode(ASN1Object object) throws CodingException {

    // The ESSSecurityLabel class object is loaded once and cached. The previous contents are
    // replaced, not merged.
    this.securityLabels = (ESSSecurityLabel[])ASN.parseSequenceOf
      (object, securityLabelClass == null ? 
       securityLabelClass = classForName("iaik.smime.ess.ESSSecurityLabel") : 
       securityLabelClass);
  }

  /**
   * Checks for uniqueness of the included ESSSecurityLabels in this
   * EquivalentLabels according to the security policy identifiers. 
   * Returns the first two ESSSecurityLabels objects included in this
   * EquivalentLabels that do not have different security policy identifiers.
   *
   * @return null, if all included ESSSecurityLabels have different policy 
   *               identifiers, otherwise an array with two entries, 
   *               containing the first two ESSSecurityLabels included in this
   *               EquivalentLabels that do not have different policy 
   *               identifiers
   */
  public ESSSecurityLabel[] checkForUniqueness() {
    if (this.securityLabels == null || this.securityLabels.length <= 0)
      return null;

    // Compares every pair, i before j, and returns the first duplicate found. Example: policies A,
    // B, A give labels 0 and 2. A single label returns null.
    for (int i = 0; i < this.securityLabels.length - 1; i++)
      for (int j = i + 1; j < this.securityLabels.length; j++)
        if (this.securityLabels[i].getSecurityPolicyIdentifier().equals
              (this.securityLabels[j].getSecurityPolicyIdentifier()))
          return new ESSSecurityLabel[]
            { this.securityLabels[i], this.securityLabels[j] };

    return null;
  }
  

  /**
   * Create a new EquivalentLabels for the given ESSSecurityLabels.
   *
   * @param securityLabels array of ESSSecurityLabels
   */
  public EquivalentLabels(ESSSecurityLabel[] securityLabels) {
    this();
    // The array is stored as given, not copied; null is allowed and means no labels.
    this.securityLabels = securityLabels;
  }

  /**
   * Creates a new EquivalentLabels for the given ASN.1 hierarchy.
   *
   * @param object An ASN1Object hierarchy containing the DER-encoded data.
   * @exception CodingException If an error occurs while decoding.
   */
  public EquivalentLabels(ASN1Object object) throws CodingException {
    this();
    decode(object);
  }

  /**
   * Creates a new EquivalentLabels with no ESSSecurityLabels.
   */
  public EquivalentLabels() {
    // currently nothing to do here
  }

  // -- -EquivalentLabels methods ------------   

  static Class securityLabelClass;

  /**
   * Loads the class with the given name.
   */
  static Class classForName(String className) {
    Class newClass = null;
    try { 
      newClass = Class.forName(className); 
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return newClass;
  }

}
