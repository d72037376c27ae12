package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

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
    // Only the first two components are read; any further ones are ignored.
    ASN1Object id = object.getComponentAt(0);
    // On this failure the object keeps its previous id and parameters.
    if (!id.isA(ASN.ObjectID)) {
      throw new CodingException("Invalid SMIMECapability. Expected OBJECT IDENTIFIER!");
    }
    this.capabilityID = (ObjectID)id;
    // Reset first, so that decoding into a reused object keeps no parameters from an earlier
    // decode when none are present now.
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
    // The id is null after the no-argument constructor until a successful decode.
    if (this.capabilityID == null) {
      throw new CodingException("Cannot encode SMIMECapability with missing capability id!");
    }
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(this.capabilityID);
    // Parameters are OPTIONAL and are left out of the SEQUENCE when null.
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
   * Set the parameters.
   *
   * @param parameters the parameters, e.g. the key length as INTEGER.
   */
  public void setParameters(ASN1Object parameters) {
    this.parameters = parameters;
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
