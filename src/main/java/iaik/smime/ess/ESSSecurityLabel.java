package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * The class ESSSecurityLabel is the representation of the ASN.1 ESSSecurityLabel
 * type as defined in RFC 2634: Enhanced Security Services for S/MIME.
 * <pre>
 *     ESSSecurityLabel ::= SET {
 *        security-policy-identifier SecurityPolicyIdentifier,
 *        security-classification SecurityClassification OPTIONAL,
 *        privacy-mark ESSPrivacyMark OPTIONAL,
 *        security-categories SecurityCategories OPTIONAL }
 *
 *    SecurityPolicyIdentifier ::= OBJECT IDENTIFIER
 *
 *    SecurityClassification ::= INTEGER (0..ub-integer-options)
 *
 *    SecurityCategories ::= SET SIZE (1..ub-security-categories) OF
 *                                       SecurityCategory
 *
 *    ESSPrivacyMark ::= CHOICE {
 *       pString PrintableString (SIZE 1..ub-privacy-mark-length),
 *       utf8String UTF8String (SIZE 1..MAX))
 *     }
 * </pre>
 * <P>To set the security classification of an ESSSecurtiyLabel to SECRET
 * <pre>
 * ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.2.3.54.7.1"));
 * label.setSecurityClassification(ESSSecurityLabel.SECRET);
 * </pre>
 * <P>To get the encoded representation of an ESSSecurityLabel:
 * <pre>
 * ASN1Object asnObj = esslabel.toASN1Object();
 * byte[] encoded = DerCoder.encode(asnObj);
 * </pre>
 *<P>To create a ESSSecurityLabel, that contains 
 * a SecurityCategory of type MyCategory:
 * <pre>
 * ESSSecurityLabel esslabel = new ESSSecurityLabel();
 * esslabel.register(new ObjectID("1.2.3.54.7.2.1"), MyCategory.class);
 * SecurityCategory category = esslabel.create(new ObjectID("1.2.3.54.7.2.1"));
 * category.setValue(anObject);
 * esslabel.setSecurityCategories(new SecurityCategory[] { category });
 * </pre>
 * 
 * <P>To extract the categories out of an ESSSecurityLabel:
 * <pre>
 * SecurityCategory[] categories = esslabel.getSecurityCategories();
 * for (int i=0; i &lt; categories.length; i++) {
 *    ObjectID type = categories[i].getType();
 *    Object value = categories[i].getValue();
 * }
 * </pre>
 *
 */
public class ESSSecurityLabel extends AttributeValue {

  /** the security categories of this ESSSecurityLabel */
  private SecurityCategory[] categories;
  
  /**
   * The essSecurityLabel ObjectID.
   */
  public static final ObjectID oid = ObjectID.securityLabel;
  
  /** the policy identifier of this ESSSecurityLabel */
  private ObjectID policyId;

  /** the security classification of this ESSSecurityLabel */
  private int classification = -1;

  
  /** optional map to relate classification integer values with names 
   * (CONFIDENTIAL, RESTRICTED, etc.)
   */
  private static Hashtable classificationNames;

  /** optional privacy mark */
  private ASN1Object privacyMark;

  /** upper bound of security categories */
  public static final int UB_SECURITY_CATEGORIES = 64;

  /** upper bound of privacy mark length */
  public static final int UB_PRIVACY_MARK_LENGTH = 128;

  /** upper bound of integer options */
  public static final int UB_INTEGER_OPTIONS = 256;
  
  // security classifications
  /**
   * A label of SecurtiyClassification TOP_SECRET.
   */
  public static final int TOP_SECRET = 5;

  /**
   * A label of SecurtiyClassification SECRET.
   */
  public static final int SECRET = 4;

  /**
   * A label of SecurtiyClassification CONFIDENTIAL.
   */
  public static final int CONFIDENTIAL = 3;

  /**
   * A label of SecurtiyClassification RESTRICTED.
   */
  public static final int RESTRICTED = 2;

  /**
   * A label of SecurtiyClassification UNCLASSIFIED.
   */
  public static final int UNCLASSIFIED = 1;

  /**
   * A label of SecurtiyClassification UNMARKED.
   */
  public static final int UNMARKED = 0;
  
  /** 
   * Hashtable containing all registered known security categories.
   */
  private static Hashtable categoryRegistry;

  /**
   * Read once when the class is loaded; changing the debug mode later has no effect on this class.
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /**
   * Some initializations...
   */
  static {  
    // The registry is static and so shared by every label in the JVM. It is only touched inside
    // the synchronized static methods register and create.
    categoryRegistry = new Hashtable(5);
  }
  
  
  /**
   * Returns a human readable String representation of this ESSSecurityLabel.
   * A more detailled representation will be returned when verbose is set to true.
   *
   * @param   verbose   if true return a more detailled representation of this
   *                    ESSSecurityLabel
   * @return  A human readable String representation of this ESSSecurityLabel.
   */
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();

    // A label built with the no-arg constructor has no policy identifier yet, and then prints
    // "null" here instead of failing.
    buffer.append("security-policy-identifier: " + ((policyId == null) ? null : policyId.getName()) + "\n");

    // first write out security classification (if set)
    if (classification > -1) {
      // A classification of -1 means none is set, so only values from 0 upward are printed.
      buffer.append("security-classification: " + classification);
      // see if we have a name for this classification
      if (classificationNames != null) {
        // Names are looked up with an Integer key, so a map keyed by anything else never shows a
        // name here.
        Object name = classificationNames.get(new Integer(classification));
        if (name != null) buffer.append(" (" + name + ")");
      }
      buffer.append("\n");
    }

    // next write out optional privacy mark
    if (privacyMark != null)
      buffer.append("privacy-mark: " + privacyMark.getValue() + "\n");

    // and finally write out all categories
    if (categories != null && categories.length > 0) {
      int length = categories.length;
      
      buffer.append("This ESSSecurityLabel contains "
                    + length + " " + "security categor" +
                    (length == 1? "y":"ies") + ":" + "\n");

      // Verbose output lists each category with its full toString. Otherwise only the type names
      // are printed, comma separated.
      for (int i = 0; i < length; i++) {
        if (verbose) {
          buffer.append("SecurityCategory No " + (i+1) + " (type: "
                        + categories[i].getType().getName() + "):" + "\n");
          buffer.append(categories[i] + "\n");
        } else {
          if (i > 0) buffer.append(", ");
          buffer.append(categories[i].getType().getName());
        }
      }

    }

    return buffer.toString();
  }
  
  /**
   * Returns a human readable String representation of this ESSSecurityLabel.
   *
   * @return  A human readable String representation of this ESSSecurityLabel.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns this ESSSecurityLabel as an ASN1Object.
   * <p>
   * The returned ASN1Object is a SET.
   *
   * @return An ASN1Object representation of this ESSSecurityLabel.
   * @exception CodingException If an error occurs while encoding or decoding this object.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // The policy identifier is the one mandatory component. Without it no SET is produced, and
    // equals then treats the label as unequal to any other instance.
    if (policyId == null)
      throw new CodingException("Cannot encode ESSSecurityLabel. Missing "
                                + "security policy identifier!");

    ConstructedType set = new SET(true);
    
    // encode security policy identifier
    set.addComponent(policyId);

    // encode optional security classification
    if (classification > -1) set.addComponent(new INTEGER(classification));

    // encode optional privacy mark
    if (privacyMark != null) set.addComponent(privacyMark);

    // encode optional security categories
    if (categories == null || categories.length <= 0) return set;
    
    ConstructedType categorySet = new SET(true); 
    ConstructedType category;

    for (int i = 0; i < categories.length; i++) {
      category = new SEQUENCE();
      // Each category is a SEQUENCE of the type under context tag 0 followed by the value. decode
      // reads the type back by forcing an implicitly tagged ObjectID, so both sides must keep the
      // same tagging.
      category.addComponent(new CON_SPEC(0, categories[i].getType(), true));
      // The category's own class encodes its value; this class only wraps it.
      category.addComponent(categories[i].toASN1Object());
      categorySet.addComponent(category);
    }
    set.addComponent(categorySet);
    
    return set;
  }

  /**
   * Sets the map used to relate classification integer values with names 
   * (TOP_SECRET, SECRET, CONFIDENTIAL, RESTRICTED, etc.).
   *
   * <p>This is necessary in cases where ESSSecurityLabels with security policy
   * oids with non-standard definitions of security classification are used.
   * (non-standard aka not TOP_SECRET, SECRET, CONFIDENTIAL, RESTRICTED, etc.).
   *
   * @param   names  a Hashtable, whose keys are the integer values of the
   *                 security classifications (in most cases, Integer objects),
   *                 and the values of the Hashtable the corresponding names
   *                 (in most cases, Strings) of the security classifications,
   *                 e.g. Top-Secret.
   */
  public static void setSecurityClassificationNames (Hashtable names) {
    // A static setting that applies to all labels, both in toString and in
    // getSecurityClassificationName. Passing null removes all names.
    classificationNames = names;
  }

  /**
   * Sets the security classification of this ESSSecurityLabel.
   *
   * @param   classification  the new security classification of this
   *                          ESSSecurityLabel
   * @exception IllegalArgumentException  If the classification is
   *                                      out of order
   */
  public void setSecurityClassification(int classification)
  throws IllegalArgumentException {
    // Only the upper bound UB_INTEGER_OPTIONS is checked, and 256 itself is accepted. Passing -1
    // clears the classification, and any negative value is treated as absent.
    if (classification > UB_INTEGER_OPTIONS)
      throw new IllegalArgumentException("Classification (" + classification
                                         + ") out of range!");

    this.classification = classification;
  }

  /**
   * Sets the security categories of this ESSSecurityLabel.
   *
   * @param categories  the array of security categories this ESSSecurityLabel
   *                    shall contain
   * @exception IllegalArgumentException  If number of security categories
   *                                      out of order
   */
  public void setSecurityCategories(SecurityCategory[] categories)
  throws IllegalArgumentException {
    // null clears the categories. A zero-length array is accepted too and is encoded as if no
    // categories were set.
    if (categories == null) {
      this.categories = null;
      return;
    }
    if (categories.length > UB_SECURITY_CATEGORIES)
      throw new IllegalArgumentException("Only up to "
        + UB_SECURITY_CATEGORIES + " security categories allowed!");
    // The caller's array itself is kept, so later changes to it show up in this label.
    this.categories = categories;
  }

  /**
   * Sets the privacy mark.
   * May be encoded as PrintableString or UTF8String.
   *
   * @param privacyMark  The new privacy mark.
   * @exception  IllegalArgumentException  If an invalid type or length of
   *                                       privacy mark is given.
   */
  public void setPrivacyMark(ASN1Object privacyMark)
  throws IllegalArgumentException {
    if (privacyMark == null) {
      this.privacyMark = null;
      return;
    }
    // A null mark was handled above; every other mark must be a PrintableString of 1 to 128
    // characters or a UTF8String.
    ASN asnType = privacyMark.getAsnType();
    if (asnType.equals(ASN.PrintableString)) {
      int length = ((String)privacyMark.getValue()).length();
      if ((length < 1) || (length > UB_PRIVACY_MARK_LENGTH))
        throw new IllegalArgumentException("ESSPrivacyMark has invalid length: "
                                           + length);
    } else {
      // The UTF8String branch has no length check. Any type other than these two is rejected.
      if (!asnType.equals(ASN.UTF8String)) {
        throw new IllegalArgumentException
          ("Invalid essPrivacyMark type: " + asnType);
      }
    }
    this.privacyMark = privacyMark;
  }

  
  /**
   * Registers the given class for the given secuity category type.
   * Instances of the specified class will be created for each occurence of the
   * specified security category type.
   * The specified class has to be a subclass of <code>SecurityCategory</code>.
   *
   * @param  type  The ObjectID identifying the type of security category.
   * @param  theClass  A class which extends SecurityCategory and which
   *                   provides the functionality to create an object
   *                   version of the Security Category.
   * @exception IllegalArgumentException If the given class is not
   *                                     a subclass of SecurityCategory.
   */
  public static synchronized void register(
      ObjectID type, Class theClass) throws IllegalArgumentException {
    
    // The SecurityCategory class object is loaded lazily. This method is synchronized, so the load
    // runs at most once.
    if (securityCategoryClass == null) {
      securityCategoryClass = 
        classForName("iaik.smime.ess.SecurityCategory");
    }
        
    // isAssignableFrom also accepts SecurityCategory itself. create must be able to instantiate
    // the class with its no-arg constructor.
    if (!securityCategoryClass.isAssignableFrom(theClass)) {
      throw new IllegalArgumentException
        ("Only classes extended from SecurityCategory can be registered!");
    }
    // A second registration for the same type replaces the earlier class for every label in the
    // JVM.
    categoryRegistry.put(type, theClass);
  }
  
  
  /**
   * Returns the security policy identifier of this ESSSecurityLabel.
   *
   * @return the security policy identifier of this ESSSecurityLabel
   */
  public ObjectID getSecurityPolicyIdentifier() {
    return policyId;
  }

  /**
   * Returns the name registered for a given integer security classification
   * via {@link #setSecurityClassificationNames}.
   *
   * @param   classification  the security classification
   * @return  the name of the security classification with the given value,
   *          or null if no name is registered for it
   */
  public static String getSecurityClassificationName(int classification) {
    if (classificationNames != null) {
      Object name = classificationNames.get(new Integer(classification));
      // Only String values count as names; a map value of any other type yields null here,
      // although toString would still print it.
      if (name instanceof String)
        return (String)name;
    }
    return null;
  }

  /**
   * Returns the security classification as an INTEGER of this ESSSecurityLabel.
   *
   * @return the security classification as an INTEGER of this ESSSecurityLabel
   */
  public int getSecurityClassification() {
    // Returns -1 when no classification is set.
    return classification;
  }

  /**
   * Returns the security categories of this ESSSecurityLabel.
   *
   * @return an array of SecurityCategory objects
   */
  public SecurityCategory[] getSecurityCategories() {
    // Returns the stored array itself, or null when no categories are set.
    return categories;
  }

  /**
   * Returns the privacy mark of this ESSSecurityLabel.
   *
   * @return The privacy mark of this ESSSecurityLabel
   */
  public ASN1Object getPrivacyMark() {
    return privacyMark;
  }

  /**
   * Returns the ObjectID identifying this ESSSecurityLabel.
   *
   * @return The ObjectID identifying this ESSSecurityLabel.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Compares this ESSSecurityLabel to the ESSSecurityLabel  <b>object</b>.
   * <br>
   * The result is <b>true</b> if and only if the argument is not null and is a
   * ESSSecurityLabel object which encodes to the same value as this object.
   *
   * @param object  The object to compare this ESSSecurityLabel with.
   * @return <b>true</b> if the objects are equal, <b>false</b> otherwise.
   */
  public boolean equals(Object object) {

    if (this == object) return true;

    if (!(object instanceof ESSSecurityLabel)) return false;
      
    ESSSecurityLabel that = (ESSSecurityLabel)object;
    
    // Equality is decided by comparing the DER encodings. Any encoding failure, such as a missing
    // policy identifier, yields false.
    try {
      byte[] thisEncoded = DerCoder.encode(this.toASN1Object());
      byte[] thatEncoded = DerCoder.encode(that.toASN1Object());
      return CryptoUtils.equalsBlock(thisEncoded, thatEncoded);
    } catch (CodingException ce) {
      return false;
    }
  }
  
  /**
   * Decodes the given ASN.1 object into the internal representation
   * of this ESSSecurityLabel.
   * 
   * @param object  A SET ASN.1 object containing the DER encoded
   *                ESSSecurityLabel.
   * @exception CodingException  If an error occurs while decoding
   *                             this ESSSecurityLabel.
   */
  public void decode(ASN1Object object) throws CodingException {

    // An ESSSecurityLabel SET has the mandatory policy identifier plus up to three optional
    // components.
    int numberOfComponents = object.countComponents();
    if (numberOfComponents < 1 || numberOfComponents > 4)
      throw new CodingException("Invalid number of components: "
                                + numberOfComponents);
    
    ASN1Object component;
    ASN type;
    boolean hasPolicyIdentifier = false;

    // Components are told apart by ASN.1 type rather than by position, so any order decodes. A
    // repeated type overwrites the earlier value.
    for (int i = 0; i < numberOfComponents; i++) {
      component = object.getComponentAt(i);
      type = component.getAsnType();
      if (type.equals(ASN.ObjectID)) {
        policyId = (ObjectID)component;
        hasPolicyIdentifier = true;
      } else if (type.equals(ASN.INTEGER)) {
        // BigInteger.intValue keeps only the low 32 bits of a larger value.
        classification = ((BigInteger)component.getValue()).intValue();
      } else if (type.equals(ASN.PrintableString) ||
          type.equals(ASN.UTF8String)) {
        privacyMark = component;
      } else if (type.equals(ASN.SET)) {
        // parse categories
        int numberOfCategories = component.countComponents();
        categories = new SecurityCategory[numberOfCategories];
        ASN1Object securityCategory;
        CON_SPEC category;
        ObjectID typeOfCategory;
        SecurityCategory decodedCategory;
        
        for (int j = 0; j < numberOfCategories; j++) {
          securityCategory = component.getComponentAt(j);
          // Each category is a SEQUENCE whose first component carries the type under context tag
          // 0.
          category = (CON_SPEC)securityCategory.getComponentAt(0);
          // Re-reads the tagged content as an implicitly tagged OBJECT IDENTIFIER, so that
          // getValue returns an ObjectID.
          category.forceImplicitlyTagged(ASN.ObjectID);
          typeOfCategory = (ObjectID)category.getValue();
          try {
            // Both an unregistered type and a registered class that cannot be instantiated fall
            // back to UnknownSecurityCategory. An unknown type therefore never makes decoding
            // fail.
            decodedCategory = create(typeOfCategory);
          } catch (InstantiationException e) {
            // SecurityCategory implementation for this type not found,
            // so do decoding ourselves
            decodedCategory = new UnknownSecurityCategory(typeOfCategory);
          }
          // The second component of the category SEQUENCE is the value.
          decodedCategory.decode(securityCategory.getComponentAt(1));
          categories[j] = decodedCategory;
        }
      } else {
        throw new CodingException("Invalid component type: " + type);
      }
    }

    // This check runs after the loop because the policy identifier may appear at any position in
    // the SET.
    if (!hasPolicyIdentifier)
      throw new CodingException("Invalid ESSSecurityLabel encoding! "
                                + "Missing Security policy identifier!");
  }

  
  /**
   * Creates an instance of the SecurityCategory class that corresponds to the
   * given ObjectID.
   * 
   * @param  type  ObjectID identifying the registered SecurityCategory type
   *               to be created
   * @return an empty SecurityCategory of the given type
   * @exception InstantiationException If a registered implementation class for
   *                                   the given oid cannot be found or category
   *                                   instance cannot be created
   */
  public static synchronized SecurityCategory create(ObjectID type)
    throws InstantiationException {
    // Lookup relies on ObjectID equality, so the same OID string registered and decoded maps to
    // one class.
    Class theClass = (Class) categoryRegistry.get(type);
    if (theClass == null) {
      throw new InstantiationException("No known implementation for " + 
                                       type.getName());
    }
    
    try {
      // Needs an accessible no-arg constructor. An InstantiationException from newInstance
      // propagates unchanged, and an IllegalAccessException is turned into one.
      return (SecurityCategory)theClass.newInstance();
    } catch (IllegalAccessException ex) {
      throw new InstantiationException
        ("Error when trying to create a " + theClass + "instance for " + type
         + ": " + ex.getMessage());
    }
  }

  /**
   * Creates a new ESSSecurityLabel for the given security policy identifier.
   *
   * @param policyId  the new security policy identifier for this
   *                  ESSSecurityLabel
   */
  public ESSSecurityLabel(ObjectID policyId) {
    // The no-arg constructor does nothing; a null policyId is accepted here and only rejected when
    // encoding.
    this();
    this.policyId = policyId;
  }

  /**
   * Creates a new ESSSecurityLabel for the given ASN.1 hierarchy.
   *
   * @param object An ASN1Object hierarchy containing the DER-encoded data.
   * @exception CodingException If an error occurs while decoding.
   */
  public ESSSecurityLabel(ASN1Object object) throws CodingException {
    this();
    decode(object);
  }

  /**
   * Creates a new ESSSecurityLabel.
   */
  public ESSSecurityLabel() {
    // currently nothing to do here
  }

  
  /** The SecurityCategory class, used to check registered implementations. */
  static Class securityCategoryClass;
  
  /**
   * Loads the class with the given name.
   */
  static Class classForName(String className) {
    Class newClass = null;
    try { 
      // ClassNotFoundException is turned into NoClassDefFoundError, an Error, so callers need no
      // extra checked exception for the lookup of a class in this package.
      newClass = Class.forName(className); 
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return newClass;
  }
  
}
