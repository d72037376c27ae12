/*
 * Holds the ESS receiptsFrom choice, which is either an allOrFirstTier number (0 for all
 * recipients, 1 for first-tier recipients) or an explicit list of GeneralNames, and never both in
 * use at once. The allOrFirstTier field doubles as the selector: -1 means the list form is in use,
 * so toString, toASN1Object and equals all test it first. toASN1Object wraps the INTEGER in
 * context-specific tag 0 or the SEQUENCE OF names in tag 1, and decode reads that tag back to fill
 * the matching field.
 */
package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.GeneralNames;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;

/**
 * This class implements the ESS receiptsFrom object described by RFC 2634.
 *
 */
public class ReceiptsFrom {

    /**
     * -1 is the marker for the list alternative; the int constructor and decode only ever store 0
     * or 1 here, rejecting anything else.
     */
    private int allOrFirstTier = -1;

    /**
     * Meaningful only while allOrFirstTier is -1; the list constructor rejects null but accepts an
     * empty array.
     */
    GeneralNames[] receiptList;

    public static final int ALL_RECIPIENTS = 0;

    public static final int FIRST_TIER_RECIPIENTS = 1;

    /**
     * Returns a string description of this ReceiptsFrom.
     * 
     * @param	verbose	if <code>true</code> human readable dumps of all included object are added
     * to the output.
     */
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();

        // The tier form wins in the description; a list is never printed for an object holding 0
        // or 1.
        if (allOrFirstTier != -1) {
            buffer.append("allOrFirstTier: " + allOrFirstTier + ((allOrFirstTier == ALL_RECIPIENTS) ? " (all receipts)" : " (first tier recipients)"));
        } else {
            if (receiptList == null || receiptList.length <= 0) {
                buffer.append("Empty receiptList");
            } else {
                int length = receiptList.length;
                buffer.append("Request receipts from " + length + (length == 1 ? " recipient" : " recipients"));
                if (verbose) {
                    buffer.append(":");
                    for (int i=0; i<length; i++) {
                        buffer.append("\nRecipient No " + (i+1) + ": " + receiptList[i]);
                    }
                }
            }
        }
        
        return buffer.toString();
    }

    public String toString() {
        return toString(false);
    }

    /**
     * Generates an ASN1Object representing this ReceiptsFrom.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // For example, new ReceiptsFrom(FIRST_TIER_RECIPIENTS) encodes as tag [0] wrapping INTEGER
        // 1.
        if (allOrFirstTier != -1) {
            return new CON_SPEC(0, new INTEGER(allOrFirstTier));
        }
        
        // A CodingException from building the list is rethrown as the unchecked
        // InternalErrorException, even though this method declares CodingException.
        try {
            return new CON_SPEC(1, ASN.createSequenceOf(receiptList));
        } catch (CodingException e) {
            throw new InternalErrorException("Error building ASN.1 receiptList: "
                    + e.toString(), e);
        }
    }
		
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ReceiptsFrom)) {
            return false;
        }

        ReceiptsFrom x = (ReceiptsFrom) obj;

        // When this object holds a tier value, only the tier numbers are compared and receipt
        // lists are ignored; matching values fall through to the final return true.
        if (allOrFirstTier != -1) {
            if (allOrFirstTier != x.allOrFirstTier) {
                return false;
            }
        } else if ((receiptList != null) && (x.receiptList != null)) {
            // Lists are compared by their DER encodings byte for byte, so the same names in a
            // different order are unequal, and an encoding failure counts as unequal.
            try {
                return CryptoUtils.equalsBlock(DerCoder.encode(ASN.createSequenceOf(receiptList)),
                        DerCoder.encode(ASN.createSequenceOf(x.receiptList)));
            } catch (CodingException e) {
                return false;
            }
        } else if ((receiptList == null) && (x.receiptList == null)) {
            return true;
        } else {
            return false;
        }
        return true;
    }

    public GeneralNames[] getReceiptList() {
        return receiptList;
    }

    public int getAllOrFirstTier() {
        return allOrFirstTier;
    }

	/**
	 * Parses the components of the given ASN.1 structure and sets the fields
	 * of this ReceiptsFrom object to the corresponding components.
     * @param asn1Object the asn1 encoding for these receipts
	 *
	 * @exception	CodingException	if the given ASN.1 structure is not a valid
	 * encoding of an ReceiptsFrom
	 */
    public void decode(ASN1Object asn1Object) throws CodingException {
        // The context-specific tag selects the alternative; only the field for that alternative is
        // set, so on a fresh object the other keeps its initial value.
        int tag = asn1Object.getAsnType().getTag();
        if (tag == 0) { // allOrFirstTier

            // The tagged value must hold an INTEGER, otherwise the casts throw ClassCastException
            // rather than CodingException.
            BigInteger val = (BigInteger) ((INTEGER) asn1Object.getValue()).getValue();

            allOrFirstTier = val.intValue();
            if (allOrFirstTier != ALL_RECIPIENTS && allOrFirstTier != FIRST_TIER_RECIPIENTS) {
                throw new CodingException("Illegal AllOrFirstTier value: " + allOrFirstTier);
            }
        } else if (tag == 1) { // receiptList
            // The tagged value must be a SEQUENCE OF GeneralNames, which is parsed into the array.
            receiptList = (GeneralNames[]) ASN.parseSequenceOf((ASN1Object) asn1Object.getValue(),
                    GeneralNames.class);
        } else {
            throw new CodingException("Invalid tag for ReceiptsFrom encoding: " + tag);
        }
    }

    /**
     * Only ALL_RECIPIENTS (0) or FIRST_TIER_RECIPIENTS (1) are accepted, so the -1 marker cannot
     * be passed in.
     */
    public ReceiptsFrom(int allOrFirstTier) throws IllegalArgumentException {
        this();
        if (allOrFirstTier != ALL_RECIPIENTS && allOrFirstTier != FIRST_TIER_RECIPIENTS) {
            throw new IllegalArgumentException("Cannot create ReceiptsFrom."
		      + " Illegal AllOrFirstTier value: " + allOrFirstTier);
        }
        this.allOrFirstTier = allOrFirstTier;
    }

    /**
     * The array is stored as given; allOrFirstTier stays -1, selecting the list form.
     */
    public ReceiptsFrom(GeneralNames[] receiptList) throws IllegalArgumentException {
        this();
        if (receiptList == null) {
            throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receiptList.");
        }
        this.receiptList = receiptList;
    }

    public ReceiptsFrom(ASN1Object asn1Object) throws CodingException {
        this();
        decode(asn1Object);
    }

    /**
     * Creates an empty ReceiptsFrom for use within this package.
     */
    ReceiptsFrom() {
        super();
    }
}
