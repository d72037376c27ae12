package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;

/**
 * This class represents an ESS MLParameters - MLReceiptPolicy object.
 * MLReceiptPolicy ::= CHOICE {
 *    none [0] NULL,
 *    insteadOf [1] SEQUENCE SIZE (1..MAX) OF GeneralNames,
 *    inAdditionTo [2] SEQUENCE SIZE (1..MAX) OF GeneralNames
 * }
 */
public class MLReceiptPolicy {

  /**
   * Class object for iaik.asn1.structures.GeneralNames, lazily initialized.
   */
  static Class generalNamesClass;  

  /**
   * Loads the given class. This is a helper method to resolve a
   * <code>ClassNotFoundException</code> to a NoClassDefFoundError.
   *
   * @param name  the name of the class to load.
   * @return the loaded Class object.
   */
  static Class loadClass(String name) 
  {
    Class result;
    try {
      // Class.forName loads and initializes the named class through the caller's class loader.
      result = Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // An unchecked error lets the lazy lookup in decode run inside an expression without
      // declaring ClassNotFoundException.
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return result;
  }


  /**
   * Indicates that receipts shall not be returned.
   */
  public static final int NONE = 0;
  
  /**
   * Indicates that receipts shall be returned, but instead of to
   * the originator.
   */
  public static final int INSTEAD_OF  = 1;
  
  /**
   * Indicates that receipts shall be returned in addition to the
   * originator.
   */
  public static final int IN_ADDITION_TO = 2;
  
  /**
   * Return behavior.
   */
  private int type;
  
  /**
   * List of recipients. Null, if type is none.
   */
  private GeneralNames[] recipients;
  
  /**
   * Returns a human readable representation of this object.
   * 
   * @return the string representation.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Receipts ").append(type == NONE ? "must not" : "should").
      append(" be returned");
    
    // Types above NONE always carry a non-empty recipient list, enforced by the constructor's
    // check or filled by decode, so recipients is not null here.
    if (type > 0) {
      buffer.append(" to the following list of recipients ");
      
      if (type == INSTEAD_OF) {
        buffer.append("instead of");
      } else {
        buffer.append("in addition to");
      }
      buffer.append(" the originator:");
      for (int i = 0; i < recipients.length; i++)
      {
        buffer.append("\nrecipient ").append(i+1).append(": ").append(recipients[i]);
      }
    }
    
    return buffer.toString();
  }
  
  /**
   * Returns the ASN.1 DER encoded form of this object.
   * MLReceiptPolicy ::= CHOICE {
   *    none [0] NULL,
   *    insteadOf [1] SEQUENCE SIZE (1..MAX) OF GeneralNames,
   *    inAdditionTo [2] SEQUENCE SIZE (1..MAX) OF GeneralNames
   * }
   * 
   * @return the ASN.1 representation of this object.
   * @exception CodingException if this object can't be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException
  {
    ASN1Object object;
    if (type == NONE) {
      object = new NULL();
    } else {
      // Each GeneralNames entry becomes one element of the SEQUENCE OF; the constructor guarantees
      // at least one, matching SIZE (1..MAX).
      object = ASN.createSequenceOf(recipients);
    }
      
    // The tag number is the type constant itself, so NONE gives [0], INSTEAD_OF gives [1] and
    // IN_ADDITION_TO gives [2]. With implicit tagging the [n] tag takes the place of the NULL or
    // SEQUENCE tag, which decode restores.
    return new CON_SPEC(type, object, true);    
  }
  
  /**
   * Returns the return behavior type.
   * 
   * @return the return behavior type.
   */
  public int getType() 
  {
    return type;
  }
  
  /**
   * Returns the recipient list if the behavior instead of or in addition to
   * the originator. The type specifies whether this list is to be used instead
   * of or in addition to the originator. 
   * 
   * @return the recipient list or null, if the type is none.
   */
  public GeneralNames[] getRecipientList()
  {
    return recipients;
  }
  
  /**
   * Returns true if the given object is equals to this one.
   * 
   * @param object the object to compare.
   * @return true if the objects are equals.
   */
  public boolean equals(Object object)
  {
    if (this == object) return true;
    if (!(object instanceof MLReceiptPolicy)) return false;
    MLReceiptPolicy other = (MLReceiptPolicy) object;
    
    if (type != other.type) return false;
    // For NONE both recipient lists are null, so only the type is compared. Otherwise the arrays
    // must match element by element in the same order.
    if (type != NONE) {
      return java.util.Arrays.equals(recipients, other.recipients);
    }
    
    return true;
  }
  
  /**
   * Decodes the provided ASN.1 object.
   * 
   * @param object the ASN.1 object.
   * @exception CodingException if the ASN.1 object is invalid.
   */
  private void decode(ASN1Object object) throws CodingException
  {
    if (!(object.isA(ASN.CON_SPEC))) {
      throw new CodingException("Invalid MLReceiptPolicy encoding. Expected a context specific!");
    }
    
    CON_SPEC conSpec = (CON_SPEC) object;
    
    // The context-specific tag number is taken directly as the type, so tags map one to one onto
    // the three constants.
    type = conSpec.getAsnType().getTag();
    if (type < 0 || type > 2) {
      throw new CodingException("Invalid tag: " + type + ". Must be 0, 1, or 2");
    } else if (type > 0) {
      // Implicit tagging hides the SEQUENCE tag, so the content is reinterpreted as a SEQUENCE
      // before its elements are parsed. For tag [0] the NULL content is not examined and
      // recipients stays null.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      // The GeneralNames Class object is loaded on first use and cached. Two threads racing here
      // only load it twice.
      recipients = (GeneralNames[])ASN.parseSequenceOf(conSpec.getValue(), 
                          (generalNamesClass != null) ? generalNamesClass :
                          (generalNamesClass = loadClass("iaik.asn1.structures.GeneralNames")));
    }
  }
  
  /**
   * Constructs an MLReceiptPolicy object from the give ASN.1 
   * DER encoded form. 
   * MLReceiptPolicy ::= CHOICE {
   *  none               [0]   NULL,
   *  insteadOf          [1]   SEQUENCE SIZE (1..MAX) OF GeneralNames,
   *  inAdditionTo       [2]   SEQUENCE SIZE (1..MAX) OF GeneralNames }
   * 
   * @param asn the ASN.1 object.
   * @exception CodingException if the ASN.1 object is invalid.
   */
  public MLReceiptPolicy(ASN1Object asn) throws CodingException
  {
    decode(asn);
  }
  
  /**
   * Creates a new MLReceiptPolicy.
   * MLReceiptPolicy ::= CHOICE {
   *    none [0] NULL,
   *    insteadOf [1] SEQUENCE SIZE (1..MAX) OF GeneralNames,
   *    inAdditionTo [2] SEQUENCE SIZE (1..MAX) OF GeneralNames
   * }
   * 
   * @param type the return behavior type.
   * @param recipients the list of recipients (null if type is none).
   * @exception IllegalArgumentException if the arguments are invalid.
   */
  public MLReceiptPolicy(int type, GeneralNames[] recipients)
  {
    // The allowed range 0..2 matches NONE, INSTEAD_OF and IN_ADDITION_TO.
    if (type < 0 || type > 2) {
      throw new IllegalArgumentException("Invalid type: " + type + ". Must be 0, 1, or 2");
    }
    
    this.type = type;
    if (type > 0) {
      // The list must not be null or empty, to keep SIZE (1..MAX). A null or empty list is only
      // accepted for NONE, where any given list is ignored.
      if (recipients == null || recipients.length == 0) {
        throw new IllegalArgumentException("Missing recipient list to return to a receipt " +
                      ((type == INSTEAD_OF) ? "instead of" : "in addition to") + " the originator!");
      }
      
      // The array is kept as given, so later changes by the caller show through in this object.
      this.recipients = recipients;
    }
  }
}
