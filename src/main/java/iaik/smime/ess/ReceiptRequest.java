package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralNames;
import iaik.utils.CryptoUtils;

/**
 * This class implements the ESS ReceiptRequest attribute described by RFC 2634.
 */
public class ReceiptRequest extends AttributeValue {

    private ContentIdentifier signedContentIdentifier;
    private ReceiptsFrom receiptsFrom;
    GeneralNames[] receiptsTo;
    public static final ObjectID oid = ObjectID.receiptRequest;
    /**
     * Upper bound on receiptsTo entries. Both the constructor and toASN1Object reject more than
     * 16, so a list of 17 names can be neither built nor encoded.
     */
    public static final int UP_RECEIPTS_TO = 16;
    private static boolean debug = DebugCMS.getDebugMode();

	/**
	 * Returns a string description of this ReceiptRequest.
	 * 
	 * @param	verbose	if <code>true</code> human readable dumps of all included object are added
	 * to the output.
	 */
	public String toString(boolean verbose) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
		if (receiptsFrom != null) {
			buffer.append(receiptsFrom.toString(verbose) + "\n");
		}
		// A null or empty list is reported as text rather than rejected, so an instance from the
		// no-argument constructor can still be printed.
		if (receiptsTo == null || receiptsTo.length <= 0) {
			buffer.append("Empty receiptsTo list");
		} else {
			int length = receiptsTo.length;
			buffer.append("Receipts should be sent to " + length
					+ ((length == 1) ? " user" : " users"));
			if (verbose) {
				buffer.append(":");
				for (int i=0; i<length; i++) {
					buffer.append("\nUser No " + (i+1) + ": " + receiptsTo[i]);
				}
			}
		}
		
		return buffer.toString();
	}

	public String toString() {
		return toString(false);
	}

  /**
   * Generates an ASN.1 object representing this ReceiptRequest.
   */
	public ASN1Object toASN1Object() throws CodingException {
		// All fields are checked before any component is added. An incomplete instance, such as
		// one from the no-argument constructor, throws here instead of yielding a partial
		// SEQUENCE.
		if (signedContentIdentifier == null) {
			throw new CodingException("Missing signed content identifier!");
		}

		if (receiptsFrom == null) {
			throw new CodingException("Missing reciptsFrom!");
		}

		if (receiptsTo == null || receiptsTo.length == 0) {
			throw new CodingException("Empty reciptsTo list!");
		}

		if (receiptsTo.length > UP_RECEIPTS_TO) {
			throw new CodingException("Too many entries in reciptsTo list!");
		}

		// Component order is fixed: identifier, receiptsFrom, then receiptsTo. decode reads them
		// back at indices 0, 1 and 2.
		ConstructedType seq = new SEQUENCE();

		seq.addComponent(signedContentIdentifier.toASN1Object());
		seq.addComponent(receiptsFrom.toASN1Object());
		seq.addComponent(ASN.createSequenceOf(receiptsTo));
        
		return seq;
	}
	
  /**
   * Returns the signedContentIdentifier field.
   */
	public ContentIdentifier getSignedContentIdentifier() {
		return signedContentIdentifier;
	}
	
  /**
   * Returns the receiptsTo field.
   */
	public GeneralNames[] getReceiptsTo() {
		return receiptsTo;
	}
	
  /**
   * Returns the receiptsFrom field.
   */
	public ReceiptsFrom getReceiptsFrom() {
		return receiptsFrom;
	}

	/**
	 * Returns the object ID identifying this attribute value.
	 */
	public ObjectID getAttributeType() {
		return oid;
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof ReceiptRequest)) {
			return false;
		}
		
		ReceiptRequest x = (ReceiptRequest) obj;
		
		// Equality compares the DER encodings, so two requests are equal only when all three
		// fields encode to the same bytes. An instance that cannot be encoded compares unequal to
		// every other object.
		try {
			return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
					DerCoder.encode(x.toASN1Object()));
		} catch (CodingException e) {
			return false;
		}
	}

	/**
   * Parses the components of the given ASN.1 structure and sets the fields
   * of this ReceiptRequest object to the corresponding components.
   *
	 * @param	asn1Object	the ASN.1 structure to be parsed (as an ASN1Object)
	 */
	public void decode(ASN1Object asn1Object) throws CodingException {
		ASN type = asn1Object.getAsnType();

		if (!type.equals(ASN.SEQUENCE)) {
			throw new CodingException("Invalid ReceiptRequest encoding: "
					+ type + ". Expected SEQUENCE!");
		}

		int nComp = asn1Object.countComponents();
		// Exactly three components are accepted, since no field of this structure is optional.
		if (nComp != 3) {
			throw new CodingException("Invalid ReceiptRequest encoding."
					+ " Invalid number of components: " + nComp);
		}

		signedContentIdentifier = new ContentIdentifier(asn1Object.getComponentAt(0));
		receiptsFrom = new ReceiptsFrom(asn1Object.getComponentAt(1));
		receiptsTo = (GeneralNames[]) ASN.parseSequenceOf(asn1Object.getComponentAt(2), GeneralNames.class);
	}

  /**
   * Creates a ReceiptRequest object from the given field components.
   *
   * @param	signedContentIdentifier a unique identifier for the signed content
   * to which this request corresponds
   * @param	receiptsFrom a description of from which recipients signed receipt
   * messages should be returned
   * @param	receiptsTo a list of entities to which all receipt messages should
   * be sent
   * @exception	IllegalArgumentException if one of the given parameters is
   * default (i.e. <code>null</code>).
   */
	public ReceiptRequest(ContentIdentifier signedContentIdentifier,
			ReceiptsFrom receiptsFrom, GeneralNames[] receiptsTo) throws IllegalArgumentException {
		// The fields are assigned only after all four checks pass. Any rejected argument throws
		// before anything is stored.
		this();

		if (signedContentIdentifier == null) {
			throw new IllegalArgumentException("Cannot create ReceiptRequest."
					+ " Missing signed content identifier!");
		}

		if (receiptsFrom == null) {
			throw new IllegalArgumentException("Cannot create ReceiptRequest."
					+ " Missing reciptsFrom!");
		}

		if (receiptsTo == null || receiptsTo.length == 0) {
			throw new IllegalArgumentException("Cannot create ReceiptRequest."
					+ " Empty reciptsTo list!");
		}

		if (receiptsTo.length > UP_RECEIPTS_TO) {
			throw new IllegalArgumentException("Cannot create ReceiptRequest."
					+ " Too many entries in reciptsTo list!");
		}

		this.signedContentIdentifier = signedContentIdentifier;
		this.receiptsFrom = receiptsFrom;
		this.receiptsTo = receiptsTo;
	}

  /**
   * Creates a ReceiptRequest object from the given ASN.1 structure.
   *
   * @param asn1Object the ASN.1 structure from which this ReceiptRequest
   * object should be created (as an ASN1Object)
   * @exception CodingException if this ASN.1 structure does not contain a valid encoding
   * of an ReceiptRequest object
   */
  public ReceiptRequest(ASN1Object asn1Object) throws CodingException {
    // If decode throws, construction fails and no object is returned.
    this();
    decode(asn1Object);
  }

  /**
   * Creates an empty ReceiptRequest.
   */
  public ReceiptRequest() {
    super();
  }
}
