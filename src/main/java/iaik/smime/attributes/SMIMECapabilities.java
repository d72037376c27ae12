package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

import java.util.Vector;

/**
 * This attribute defines the cryptographic capabilities of a user agent.
 * The SMIMECapabilities attribute should only be included in signedAttributes.
 *
 * <pre>
 * SMIMECapabilities ::= SEQUENCE OF SMIMECapability
 * SMIMECapability   ::= SEQUENCE {
 *                             capabilityID   OBJECT IDENTIFIER,
 *                             parameters     ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 *
 */

public class SMIMECapabilities extends AttributeValue
{

  //////////////////////
  // CLASS ATTRIBUTES //
  //////////////////////

  /**
   * The oid of this attribute.
   */
  public static final ObjectID oid = ObjectID.smimeCapabilities;

  /** debugging on? */
  private static boolean debug = DebugCMS.getDebugMode();


  ///////////////////////
  // OBJECT ATTRIBUTES //
  ///////////////////////

  /**
   * The capabilities.
   */
  private SMIMECapability[] capabilities;


  ///////////////////////////////
  // AttributeValue METHODS    //
  ///////////////////////////////

  /**
   * Return the ASN.1 object identifier of this attribute type.
   *
   * @return the ASN.1 object identifier of this attribute type.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Initialize this object from the given ASN.1 object of type SMIMECapabilities.
   *
   * @param object the input ASN.1 object.
   * @exception CodingException if the input data is invalid.
   */
  public void decode(ASN1Object object) throws CodingException {
    // Each element of the SEQUENCE OF is parsed as an SMIMECapability.
    this.capabilities = (SMIMECapability[])ASN.parseSequenceOf(object, SMIMECapability.class);
  }

  /**
   * Create a ASN.1 Object of this object.
   *
   * @return the object as new DER encoded ASN.1 Object.
   * @exception CodingException if required elements are omitted or have wrong values.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The array is encoded as it is held, including any changes made to it after construction.
    return ASN.createSequenceOf(this.capabilities);
  }

  /**
   * Return a printable representation of the content of this object.
   *
   * @return the printable representation.
   */
  public String toString() {
    return toString(false);
  }


  ///////////////////////
  // PUBLIC METHODS    //
  ///////////////////////

  public SMIMECapabilities() {
  }

  /**
   * Create a new SMIMECapabilities object.
   *
   * @param capabilities the capabilities.
   */
  public SMIMECapabilities(SMIMECapability[] capabilities) {
    this();
    // Stores the caller's array by reference. Null is accepted, and toString then reports no
    // capability.
    this.capabilities = capabilities;
  }

  /**
   * Initialize this object from the given ASN.1 object of type SMIMECapabilities.
   *
   * @param asn1 the ASN.1 object to init this object from.
   * @exception CodingException if the input data is invalid.
   */
  public SMIMECapabilities(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  /**
   * Get the capabilities.
   *
   * @return the capabilities..
   */
  public SMIMECapability[] getCapabilities() {
    // Returns the internal array, which may be null.
    return this.capabilities;
  }

   /**
   * Get the capability with the specified OID.
   *
   * @param capabilityID the capability ID.
   * @return the capabilities with the specified capability ID.
   */
  public SMIMECapability[] getCapabilities(ObjectID capabilityID) {
    // Returns null, never an empty array, when there are no capabilities or none match.
    SMIMECapability[] result = null;

    if (this.capabilities != null) {
      Vector caps = new Vector();
      for (int i=0; i<this.capabilities.length; i++) {
        // Every array element must be non-null. All matching entries are returned, including
        // duplicates, in array order.
        if (this.capabilities[i].getCapabilityID().equals(capabilityID)) {
          caps.addElement(this.capabilities[i]);
        }
      } // end for (int i=0; i<capabilities.length; i++) {
      int size = caps.size();
      if (size > 0) {
        result = new SMIMECapability[size];
        caps.copyInto(result);
      }
    } // end if (this.capabilities != null) {

    return result;
  }

  /**
   * Return a printable representation of the content of this object.
   *
   * @param detailed if true, print every capability in full on its own lines;
   *                 otherwise only list the capability names separated by commas.
   * @return the printable representation.
   */
  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();

    if ((this.capabilities != null) && (this.capabilities.length > 0)) {
      int size = this.capabilities.length;
      sb.append("This SMIMECapabilities contains " + size + " capabilit");
      // Chooses singular or plural: 1 gives "capability:", 3 gives "capabilities:".
      sb.append((size == 1) ? "y:\n" : "ies:\n");
      for (int i=0; i<this.capabilities.length; i++) {
        if (detailed) {
          sb.append("Capability No " + (i+1) + ":\n");
          sb.append(this.capabilities[i] + "\n");
        } else {
          // The short form lists only names, e.g. "A, B", with no trailing newline.
          if (i > 0) {
            sb.append(", ");
          }
          // Uses the name of the capability ID only.
          sb.append(this.capabilities[i].getCapabilityID().getName());
        }
      } // end for (int i=0; i<this.capabilities.length; i++)
    } // end if ((this.capabilities != null) && (this.capabilities.length > 0))
    else {
      sb.append("This SMIMECapabilities does not contain any capability");
    }

    return sb.toString();
  }
}
