package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * A SecurityCategory of a type that is not known, kept as its raw ASN.1 object.
 */
public class UnknownSecurityCategory extends SecurityCategory {

    /**
     * Raw ASN.1 value, returned unchanged by toASN1Object so it encodes as it was decoded.
     */
    private ASN1Object value;

    private ObjectID type;

    /**
     * Returns a string description of this SecurityCategory.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Unknown SecurityCategory:\n");
        // value is set only by decode, so decode must run before toString.
        buffer.append(value.toString());
        buffer.append("\n");

        return buffer.toString();
    }

    /**
     * Generates an ASN.1 object representing this object.
     */
    public ASN1Object toASN1Object() {
        return value;
    }

    /**
     * Returns the object ID identifying this SecurityCategory.
     */
    public ObjectID getType() {
        return type;
    }

    /**
     * Parses the components of the given ASN.1 structure and sets the fields
     * of this SecurityCategory to the corresponding components.
     * @param asn1Object the ASN1Object encoding this SecurityCategory
     */
    public void decode(ASN1Object asn1Object) {
        // No parsing is done, so any structure is accepted and kept as is.
        value = asn1Object;
    }

    public UnknownSecurityCategory(ObjectID type) {
        this.type = type;
    }
}
