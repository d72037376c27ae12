package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * The MLData object is used to store information about a mail
 * expansion that has occurred.
 * <p>It relates a mail list identifier to the time and
 * the locally defined policy at which the mail list was expanded.
 *
 *
 * <pre>
 * MLData ::= SEQUENCE {
 *     mailListIdentifier EntityIdentifier,
 *     expansionTime GeneralizedTime,
 *     mlReceiptPolicy MLReceiptPolicy OPTIONAL
 * }
 * </pre>
 *
 */
public class MLData implements ASN1Type {

  /** the mailListIdentifier of this MLData */
  private EntityIdentifier mailListIdentifier;

  /** the point in time where mail expansion occurred */
  private ChoiceOfTime expansionTime;

  /** the MLReceiptPolicy of this MLData */
  private MLReceiptPolicy receiptPolicy;


  /**
   * Returns a human readable String representation of this MLData.
   *
   * @return  A human readable String representation of this MLData.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("mailListIdentifier: " + mailListIdentifier);
    buffer.append("\nexpansionTime: " + expansionTime);
    // mlReceiptPolicy is optional and printed only when present.
    if (receiptPolicy != null) {
      buffer.append("\nmlReceiptPolicy: " + receiptPolicy);
    }
    return buffer.toString();
  }

  /**
   * Returns an ASN1Object representation of an MLData.
   *
   * @return An ASN1Object representation of this MLData.
   * @exception CodingException If an error occurs while encoding this MLData.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // mailListIdentifier and expansionTime are mandatory. An MLData from the no-arg constructor
    // cannot be encoded until decode has filled them.
    if (this.mailListIdentifier == null)
      throw new CodingException
        ("Invalid MLData. Missing mailListIdentifier!");
    if (this.expansionTime == null)
      throw new CodingException
        ("Invalid MLData. Missing expansionTime!");

    ConstructedType seq = new SEQUENCE();

    // The component order is fixed by the SEQUENCE: identifier, time, then the optional policy.
    seq.addComponent(this.mailListIdentifier.toASN1Object());

    seq.addComponent(this.expansionTime.toASN1Object());

    // The receipt policy is left out when it is null, matching its OPTIONAL status.
    if (this.receiptPolicy != null) {
      seq.addComponent(this.receiptPolicy.toASN1Object());
    }

    return seq;
  }

  /**
   * Sets the MLReceiptPolicy of this MLData.
   *
   * @param policy the new MLReceiptPolicy
   */
  public void setMLReceiptPolicy(MLReceiptPolicy policy) {
    // null removes the policy.
    this.receiptPolicy = policy;
  }

  /**
   * Returns the identifier for the mail recipient that was expanded.
   *
   * @return the mailListIdentifier
   */
  public EntityIdentifier getMailListIdentifier() {
    return this.mailListIdentifier;
  }

  /**
   * Returns the MLReceiptPolicy of this MLData.
   *
   * @return Returns the MLReceiptPolicy of this MLData, or null, if
   *                 no MLReceiptPolicy is set.
   */
  public MLReceiptPolicy getMLReceiptPolicy() {
    return this.receiptPolicy;
  }

  /**
   * Returns the time of mail list expansion.
   *
   * @return Returns the time of mail list expansion.
   */
  public Date getExpansionTime() {
    // null only for an MLData built with the no-arg constructor and never decoded.
    if (this.expansionTime == null) return null;
    return this.expansionTime.getDate();
  }

  /**
   * Compares this MLData to the MLData  <b>object</b>.
   * <br>
   * The result is <b>true</b> if and only if the argument is not null and is a
   * MLData object that refers to the same mail list identifier and expansion
   * time objects, and, if this MLData has a receipt policy, that policy
   * equals the receipt policy of the other MLData.
   *
   * @param object  The object to compare this MLData with.
   * @return <b>true</b> if the objects are equal, <b>false</b> otherwise.
   */
  public boolean equals(Object object) {
    if (this == object) return true;

    if (!(object instanceof MLData)) return false;

    MLData that = (MLData) object;
    if (this.mailListIdentifier != that.mailListIdentifier) return false;
    if (this.expansionTime != that.expansionTime) return false;

    return (this.receiptPolicy != null?
            this.receiptPolicy.equals(that.receiptPolicy) : true);
  }

  /**
   * Decodes the given ASN.1 object into the internal representation
   * of this MLData.
   *
   * @param object  A SEQUENCE object containing the DER encoded
   *                MLData.
   * @exception CodingException  If an error occurs while decoding
   *                             this MLData.
   */
  public void decode(ASN1Object object) throws CodingException {
    // Components are read by position: 0 is the identifier, 1 the time, and 2 the optional policy.
    this.mailListIdentifier = new EntityIdentifier(object.getComponentAt(0));
    this.expansionTime      = new ChoiceOfTime(object.getComponentAt(1));

    // A policy is read only when exactly three components are present.
    if (object.countComponents() == 3) {
      this.receiptPolicy = new MLReceiptPolicy(object.getComponentAt(2));
    }
  }


  /**
   * Checks, whether this MLData contains the given mailListIdentifier.
   *
   * @param mailListIdentifier  the EntityIdentifier that should be
   *                            checked
   * @return  true, if this MLData contains the given
   *                mailListIdentifier as a mailListIdentifier,
   *          false otherwise
   */
  public boolean belongsTo(EntityIdentifier mailListIdentifier) {
    // Uses EntityIdentifier.equals, so key id type and identifier must both match.
    return this.mailListIdentifier.equals(mailListIdentifier);
  }

  /**
   * Creates a new MLData for mailListIdentifier identifiying the mail list
   * to be expanded, expansionTime specifiying the time of expansion.
   *
   * @param mailListIdentifier  the EntityIdentifier identifiying the mail
   *                            list to be expanded
   * @param expansionTime       the time of expansion
   */
  public MLData(EntityIdentifier mailListIdentifier, Date expansionTime) {
    if (mailListIdentifier == null)
      throw new IllegalArgumentException
        ("Cannot create MLData. Missing mailListIdentifier!");

    if (expansionTime == null)
      throw new IllegalArgumentException
        ("Cannot create MLData. Missing expansionTime!");

    this.mailListIdentifier = mailListIdentifier;

    // The schema requires GeneralizedTime, so the encoding type is fixed here rather than left to
    // ChoiceOfTime.
    this.expansionTime = new ChoiceOfTime(expansionTime);
    this.expansionTime.setEncodingType(ASN.GeneralizedTime);
  }


  /**
   * Creates a new MLData for a given ASN.1 hierarchy.
   *
   * @param object An ASN1Object hierarchy containing the DER-encoded data.
   * @exception CodingException If an error occurs while decoding this MLData.
   */
  public MLData(ASN1Object object) throws CodingException {
    this();
    // The no-arg constructor does nothing; decode assigns every field it finds.
    decode(object);
  }

  /**
   * Creates a new, empty MLData.
   */
  public MLData() {
    // currently nothing to do
  }

}
