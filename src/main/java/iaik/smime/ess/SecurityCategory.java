package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * This class implements the SecurityCategory object described by RFC 2634.
 */
public abstract class SecurityCategory implements ASN1Type {

    /**
     * Returns a string description of the security category represented by this object.
     */
    public abstract String toString();

    /**
     * Returns the ASN.1 representation of the security category.
     * @return the ASN1Object representing this SecurityCategory
     * @exception CodingException if encoding of this security category fails
     */
    public abstract ASN1Object toASN1Object() throws CodingException;

    /**
     * Returns the object ID identifying this SecurityCategory.
     */
    public abstract ObjectID getType();

    /**
     * Returns the name of the security category represented by this class.
     */
    public String getName() {
        // Subclasses only have to supply getType; the name comes from that ObjectID.
        return getType().getName();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SecurityCategory)) {
            return false;
        }

        SecurityCategory x = (SecurityCategory) obj;

        // Only the type is compared, so two categories with the same object ID are equal whatever
        // their values. hashCode uses the same field, which keeps the two consistent.
        return getType().equals(x.getType());
    }

    /**
     * Returns a hash code for this SecurityCategory, computed from its type.
     */
    public int hashCode() {
        return getType().hashCode();
    }

    /**
     * Parses the ASN.1 object and sets the fields
     * of this SecurityCategory to the corresponding components.
     * @param asn1Object the Asn1 encoding of this object.
     */
    public abstract void decode(ASN1Object asn1Object) throws CodingException;

}
