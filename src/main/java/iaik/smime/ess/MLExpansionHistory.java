package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The MLExpansionHistory is a receipt list that is attached to the
 * enveloped message in the process of mailing-list expansions.
 *
 *
 * <pre>
 * MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ml-expansion-history)
        OF MLData
 * </pre>
 *
 */
public class MLExpansionHistory extends AttributeValue {

  private static boolean debug = DebugCMS.getDebugMode();

  /** vector of MLData objects */
  private Vector entries = new Vector();

  /** maximum number of elements in this MLExpansionHistory */
  public static final int UB_ML_EXPANSION_HISTORY = 64;

  /**
   * The ObjectID of an MLExpansionHistory.
   */
  public static final ObjectID oid = ObjectID.mlExpandHistory;


  /**
   * Returns a human readable String representation of this
   * MLExpansionHistory.
   * A more detailled representation will be returned when verbose is set
   * to true.
   *
   * @param   verbose   if true return a more detailled representation of this
   *                    MLExpansionHistory
   * @return  A human readable String representation of this
   *          MLExpansionHistory.
   */
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();

    int size = entries.size();

    // first, print # mls
    buffer.append("This MLExpansionHistory contains " + size
                  + " MLData entr" + (size == 1? "y" : "ies")
                  + (verbose? ":" : "."));

    // then list MLData objects (optionally)
    if (!verbose) return buffer.toString();

    int i = 1;
    Enumeration e = entries.elements();
    while (e.hasMoreElements()) {
      // Entries are numbered from 1 in list order, using the MLData toString.
      buffer.append("\nMLData No " + (i++) + ":\n" + e.nextElement());
    } 
    return buffer.toString();
  }
  
  /**
   * Returns a human readable String representation of this
   * MLExpansionHistory.
   *
   * @return  A human readable String representation of this
   *          MLExpansionHistory.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns this MLExpansionHistory as an ASN1Object.
   *
   * @return An ASN1Object representation of this MLExpansionHistory.
   * @exception CodingException If an error occurs while encoding this object.
  */
  public ASN1Object toASN1Object() throws CodingException {
    // The Vector order is kept, so entries appended later come last in the SEQUENCE OF.
    return ASN.createSequenceOf(entries);
  }

  /**
   * Sets this MLExpansionHistory to contain the given MLData objects
   * as entries.
   *
   * @param mlDataList  an array of MLData objects that shall be in this
   *                    MLExpansionHistory
   * @exception MLExpansionHistoryOverflowException If the number of
   *                                                MLData objects exceeds 
   *                                                the upper bound
   * @see       #getMLDataList()
   */
  public void setMLDataList(MLData[] mlDataList) 
  throws MLExpansionHistoryOverflowException {
    // The bound is checked before the list is cleared, so an overflow leaves the current entries
    // unchanged. A null array throws a NullPointerException.
    int length = mlDataList.length;
    if (length > UB_ML_EXPANSION_HISTORY)
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: "
                                                    + length, mlDataList);

    // Replaces rather than appends. Elements are copied into the Vector, so later changes to the
    // caller's array are not seen.
    entries.removeAllElements();
    for (int i = 0; i < mlDataList.length; i++)
      entries.addElement(mlDataList[i]);
  }

  /**
   * Returns an array of the MLData objects contained in this
   * MLExpansionHistory.
   *
   * @return An array of MLData objects.
   * @see    #setMLDataList
   */
  public MLData[] getMLDataList() {
    // The MLData class object is loaded on first use and cached in a static field.
    return (MLData[])Util.toArray(entries, mlDataClass == null ?
                                  (mlDataClass =
                                   classForName("iaik.smime.ess.MLData"))
                                  : mlDataClass);
  }

  /**
   * Get the MLData entry in the MLExpansionHistory according to
   * the given EntityIdentifier, or null if no mailListIdentifier is included
   * in this MLExpansionHistory according to the given
   * EntityIdentifier.
   *
   * @param mailListIdentifier  the EnityIdentifier to search for
   * @return the MLData object with the given EntityIdentifier, or null if
   *         no mailListIdentifier or EntityIdentifier is found
   */
  public MLData getMLData(EntityIdentifier mailListIdentifier) {
    MLData ml;
    // Linear search in list order; the first entry whose identifier matches is returned.
    for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
      if ((ml = (MLData)e.nextElement()).belongsTo(mailListIdentifier))
        return ml;
    }
    return null;
  }
  
  /**
   * Returns the ObjectID identifying this MLExpansionHistory.
   *
   * @return The ObjectID identifying this MLExpansionHistory.
   */
  public ObjectID getAttributeType() {
    return oid;
  }
  
  /**
   * Compares this MLExpansionHistory to the MLExpansionHistory
   * <b>object</b>.
   * <br>
   * The result is <b>true</b> if and only if the argument is not null and is a
   * MLExpansionHistory object which encodes to the same value as this
   * object.
   *
   * @param object  the object to compare this MLExpansionHistory with
   * @return <b>true</b> if the objects are equal, <b>false</b> otherwise
   */
  public boolean equals(Object object) {
    if (this == object) return true;

    if (!(object instanceof MLExpansionHistory)) return false;

    MLExpansionHistory that = (MLExpansionHistory)object;

    // A size mismatch decides inequality without encoding either history.
    if (this.entries.size() != that.entries.size())
      return false;

    try {
      // Compares DER encodings, so the same entries in a different order compare unequal.
      byte[] thisEncoded = DerCoder.encode(this.toASN1Object());
      byte[] thatEncoded = DerCoder.encode(that.toASN1Object());
      return CryptoUtils.equalsBlock(thisEncoded, thatEncoded);
    } catch (CodingException ce) {
      return false;
    }
  }


  
  //
  // Start of ASN.1 section
  //

  /**
   * Decodes the MLExpansionHistory from the given ASN.1
   * SEQUENCE OF ASN1Object.
   *
   * @param object An ASN1Object hierarchy containing the DER-encoded data.
   * @exception MLExpansionHistoryOverflowException If the number of
   *                                                MLData objects
   *                                                exceeds the upper
   *                                                bound
   * @exception CodingException If an error occurs while decoding.
   */
  public void decode(ASN1Object object)
    throws MLExpansionHistoryOverflowException, CodingException {

    MLData[] mlDataList = (MLData[])ASN.parseSequenceOf
      (object, mlDataClass == null ? 
       (mlDataClass = classForName("iaik.smime.ess.MLData")) : mlDataClass);

    int length = mlDataList.length;
    
    // Checked before any entry is added, so an overflow leaves this history unchanged and hands
    // the decoded list to the exception.
    if (length > UB_ML_EXPANSION_HISTORY)
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: "
                                                    + length, mlDataList);

    // Appends to whatever entries are already held. Through the ASN1Object constructor the list
    // starts empty.
    for (int i = 0; i < mlDataList.length; i++) {
      this.entries.addElement(mlDataList[i]);
    }
  }

  /**
   * Returns the number of receipt entries in this MLExpansionHistory.
   *
   * @return the number of receipt entries
   * @see    #addMLData
   * @see    #setMLDataList
   */
  public int countMLDataEntries() {
    return entries.size();
  }

  /**
   * Add a receipt entry to the end of this MLExpansionHistory.
   *
   * @param mlData  the new MLData that is to be added to the
   *                entries of this MLExpansionHistory
   * @exception MLExpansionHistoryOverflowException If the number of
   *                                                MLData objects
   *                                                exceeds the upper
   *                                                bound
   * @see       #countMLDataEntries()
   * @see       #setMLDataList
   */
  public void addMLData(MLData mlData) 
  throws MLExpansionHistoryOverflowException {
    // The element is added first so that the exception's array holds the rejected element too.
    // Example: with 64 entries, an add gives 65, the exception carries 65, and the history returns
    // to 64.
    entries.addElement(mlData);
    
    int length = entries.size();
    if (length > UB_ML_EXPANSION_HISTORY) {
      // The array is taken before the last element is removed, so it still contains the new
      // MLData.
      MLExpansionHistoryOverflowException ex = new MLExpansionHistoryOverflowException("MLExpansion overflow: "
       + length, (MLData[])Util.toArray(entries, 
      mlDataClass == null ? 
       (mlDataClass = classForName("iaik.smime.ess.MLData")) : mlDataClass));
      // like setMLDataList, keep the entries; the exception carries the overflowing list
      entries.removeElementAt(length - 1);
      throw ex;
    }
  }


  /**
   * Creates a new MLExpansionHistory containing the given MLData
   * objects.
   *
   * @param mlDataList an array of MLData objects
   * @exception MLExpansionHistoryOverflowException If the number of
   *                                                MLData objects exceeds
   *                                                the upper bound
   */
  public MLExpansionHistory(MLData[] mlDataList) 
  throws MLExpansionHistoryOverflowException {
    this();
    // Delegates so the same upper bound UB_ML_EXPANSION_HISTORY applies to constructed histories.
    setMLDataList(mlDataList);
  }



  /**
   * Create a new MLExpansionHistory containing the given MLData
   * object.
   *
   * @param mlData a MLData object in order to create a new
   *               MLExpansionHistory
   */
  public MLExpansionHistory(MLData mlData) {
    this();
    // A single entry cannot exceed the bound of 64, so no overflow check is needed.
    this.entries.addElement(mlData);
  }

  /**
   * Creates a new MLExpansionHistory for a given ASN.1 hierarchy.
   *
   * @param object An ASN1Object hierarchy containing the DER encoded data.
   * @exception MLExpansionHistoryOverflowException If the number of
   *                                                MLData objects exceeds
   *                                                the upper bound
   * @exception CodingException If an error occurs while decoding.
   */
  public MLExpansionHistory(ASN1Object object) 
  throws MLExpansionHistoryOverflowException, CodingException {
    this();
    decode(object);
  }

  /**
   * Creates a new MLExpansionHistory.
   */
  public MLExpansionHistory() {}


  // -- -MLEXpansionHistory methods ------------   

  /** The class MLData that is used to implement this class. */
  static Class mlDataClass;

  /**
   * Loads the class with the given name.
   */
  static Class classForName(String className) {
    Class newClass = null;
    try { 
      newClass = Class.forName(className); 
    } catch (ClassNotFoundException e) {
      // A missing class becomes NoClassDefFoundError, an Error, so none of the callers needs a
      // checked exception for the lookup.
      throw new NoClassDefFoundError(e.getMessage());
    }
    return newClass;
  }

}
