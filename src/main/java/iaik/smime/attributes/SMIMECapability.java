package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

/**
 * This class represents a single capability of an SMIMECapabilities
 * attribute.
 *
 * <pre>
 * SMIMECapability ::= SEQUENCE {
 *                           capabilityID   OBJECT IDENTIFIER,
 *                           parameters     ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 *
 */

public class SMIMECapability implements ASN1Type
{

  /** debugging on? */
  private static boolean debug = DebugCMS.getDebugMode() && SMIMECapability.debug;

  /**
   * The capability id.
   */
  private ObjectID capabilityID;

  /**
   * The parameters; null if not present.
   */
  private ASN1Object parameters;

  /**
   * Creates an empty SMIMECapability.
   */
  public SMIMECapability() {
  }

  /**
   * Creates a new SMIMECapability for the given capability id.
   *
   * @param capabilityID the capability id.
   */
  public SMIMECapability(ObjectID capabilityID) {
    this();
    this.capabilityID = capabilityID;
  }

  /**
   * Initialize this object from the given ASN.1 object of type SMIMECapability.
   *
   * @param object the input ASN.1 object.
   * @exception CodingException if the input data is invalid.
   */
  public void decode(ASN1Object object) throws CodingException {
    ASN1Object id = object.getComponentAt(0);
    if (!id.isA(ASN.ObjectID)) {
      throw new CodingException("Invalid SMIMECapability. Expected OBJECT IDENTIFIER!");
    }
    this.capabilityID = (ObjectID)id;
    this.parameters = null;
    if (object.countComponents() > 1) {
      this.parameters = object.getComponentAt(1);
    }
  }

  /**
   * Create a ASN.1 Object of this object.
   *
   * @return the object as new ASN.1 SEQUENCE.
   * @exception CodingException if the capability id is not set.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (this.capabilityID == null) {
      throw new CodingException("Cannot encode SMIMECapability with missing capability id!");
    }
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(this.capabilityID);
    if (this.parameters != null) {
      sequence.addComponent(this.parameters);
    }
    return sequence;
  }

  /**
   * Get the capability id.
   *
   * @return the capability id.
   */
  public ObjectID getCapabilityID() {
    return this.capabilityID;
  }

  /**
   * Get the parameters.
   *
   * @return the parameters, or null if none are set.
   */
  public ASN1Object getParameters() {
    return this.parameters;
  }

  /**
   * Set the parameters.
   *
   * @param parameters the parameters, e.g. the key length as INTEGER.
   */
  public void setParameters(ASN1Object parameters) {
    this.parameters = parameters;
  }

  /**
   * Compares capability id and the encoded parameters.
   *
   * @param other the object to compare with.
   * @return true if both capabilities are equal.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SMIMECapability)) {
      return false;
    }
    SMIMECapability o = (SMIMECapability)other;
    if ((this.capabilityID == null) ? (o.capabilityID != null)
                                    : !this.capabilityID.equals(o.capabilityID)) {
      return false;
    }
    if ((this.parameters == null) || (o.parameters == null)) {
      return (this.parameters == null) && (o.parameters == null);
    }
    return CryptoUtils.equalsBlock(DerCoder.encode(this.parameters),
                                   DerCoder.encode(o.parameters));
  }

  /**
   * Returns a hash code value for this object.
   *
   * @return the hash code of the capability id.
   */
  public int hashCode() {
    return (this.capabilityID == null) ? 0 : this.capabilityID.hashCode();
  }

  /**
   * Return a printable representation of the content of this object.
   *
   * @return the printable representation.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("capabilityID: ");
    sb.append((this.capabilityID == null) ? "not set" : this.capabilityID.getName());
    if (this.parameters != null) {
      sb.append("\nparameters: " + this.parameters);
    }
    return sb.toString();
  }
}
