/*
 * Identifies a recipient key by its subject key identifier, with an optional date and an optional
 * other key attribute, as key id type 2. The encoding is a SEQUENCE of the subject key id, then
 * the date as GeneralizedTime, then the other attribute, with absent parts omitted. Decoding
 * accepts at most three components and takes a GeneralizedTime as the date only in position 1. It
 * treats any other extra component as an OtherKeyAttribute. Certificate matching compares only
 * subject key ids, while equals compares all three fields with null matching null.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

public class RecipientKeyIdentifier implements CertificateIdentifier {
    /**
     * Required for encoding, toString and hashCode. date and otherKeyAttribute are optional and
     * may be null.
     */
    SubjectKeyID subjectKeyIdentifier;
    Date date;
    OtherKeyAttribute otherKeyAttribute;

    /**
     * The subject key id is derived from the certificate. A failure there propagates as
     * X509ExtensionException.
     */
    public RecipientKeyIdentifier(X509Certificate cert) throws X509ExtensionException {
        this.subjectKeyIdentifier = new SubjectKeyID(cert);
    }

    public RecipientKeyIdentifier(SubjectKeyID subjectKeyID) {
        if (subjectKeyID == null) {
            throw new IllegalArgumentException("Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");
        }
        this.subjectKeyIdentifier = subjectKeyID;
    }

    public RecipientKeyIdentifier(ASN1Object asn1) throws CodingException {
        decode(asn1);
    }

    /**
     * Leaves every field null until decode runs.
     */
    public RecipientKeyIdentifier() {
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(subjectKeyIdentifier.toASN1Object());

        if (date != null) {
            ChoiceOfTime choiceOfTime = new ChoiceOfTime(date);
            // The date is always written as GeneralizedTime, which decode relies on to tell the
            // date apart from the other attribute.
            choiceOfTime.setEncodingType(ASN.GeneralizedTime);
            sequence.addComponent(choiceOfTime.toASN1Object());
        }

        if (otherKeyAttribute != null) {
            // Order matters: subject key id, then date, then other attribute, matching what decode
            // expects.
            sequence.addComponent(otherKeyAttribute.toASN1Object());
        }

        return sequence;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("subjectKeyIdentifier: " + subjectKeyIdentifier.toString());
        if (date != null) {
            buffer.append("\ndate: " + date.toString());
        }
        if (otherKeyAttribute != null) {
            buffer.append("\nother: " + otherKeyAttribute.toString());
        }
        return buffer.toString();
    }

    public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
        this.otherKeyAttribute = otherKeyAttribute;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean identifiesCert(X509Certificate cert) {
        boolean identifies = false;
        try {
            // Only subject key ids are compared, so date and other attribute do not affect
            // certificate matching. A certificate whose id cannot be derived simply does not
            // match.
            SubjectKeyID certSubjectKeyID = new SubjectKeyID(cert);
            if (subjectKeyIdentifier.equals(certSubjectKeyID)) {
                identifies = true;
            }
        } catch (X509ExtensionException ex) {
            identifies = false;
        }
        return identifies;
    }

    public int getKeyIdType() {
        return 2;
    }

    public String getKeyIdTypeName() {
        return "RecipientKeyIdentifier";
    }

    public int hashCode() {
        // Adds up the hashes of the fields that are present. With only a subject key id, the
        // result equals that id's hash. The other attribute contributes a hash of its DER bytes.
        int hash = 0;
        hash += subjectKeyIdentifier.hashCode();
        if (date != null) {
            hash += date.hashCode();
        }
        if (otherKeyAttribute != null) {
            hash += Util.calculateHashCode(DerCoder.encode(otherKeyAttribute.toASN1Object()));
        }
        return hash;
    }

    public boolean hasSubjectKeyIdentifier(SubjectKeyID subjectKeyID) {
        // Null-aware: two nulls match, and one null against a value does not.
        if (subjectKeyIdentifier != null && subjectKeyID != null) {
            return subjectKeyIdentifier.equals(subjectKeyID);
        } else if (subjectKeyIdentifier == null && subjectKeyID == null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttr) {
        if (this.otherKeyAttribute != null && otherKeyAttr != null) {
            return otherKeyAttribute.equals(otherKeyAttr);
        } else if (this.otherKeyAttribute == null && otherKeyAttr == null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasDate(Date otherDate) {
        if (this.date != null && otherDate != null) {
            return date.equals(otherDate);
        } else if (date == null && otherDate == null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof RecipientKeyIdentifier) {
            RecipientKeyIdentifier other = (RecipientKeyIdentifier) o;
            // All three fields must match, which is stricter than identifiesCert.
            if (!hasSubjectKeyIdentifier(other.getSubjectKeyIdentifier())) {
                return false;
            }
            if (!hasDate(other.getDate())) {
                return false;
            }
            if (!hasOtherKeyAttribute(other.getOtherKeyAttribute())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void decode(ASN1Object asn1Object) throws CodingException {
        int componentNumber = asn1Object.countComponents();
        subjectKeyIdentifier = new SubjectKeyID(asn1Object.getComponentAt(0));
        if (subjectKeyIdentifier == null) {
            throw new CodingException("Invalid RecipientKeyIdentifier. Missing SubjectKeyIdentifier!");
        }
        // Allows at most three components: the subject key id, the date and the other attribute.
        if (componentNumber > 3) {
            throw new CodingException("Cannot create RecipientKeyIdentifier. Invalid number of components: " + componentNumber);
        }
        for (int i = 1; i < componentNumber; i++) {
            // A GeneralizedTime is accepted only at position 1. For example, {ski, time, attr}
            // sets the date and then the attribute, while {ski, attr, time} throws.
            if (asn1Object.getComponentAt(i).isA(ASN.GeneralizedTime)) {
                if (i == 1) {
                    ChoiceOfTime choiceOfTime = new ChoiceOfTime(asn1Object.getComponentAt(i));
                    date = choiceOfTime.getDate();
                } else {
                    throw new CodingException("Invalid RecipientKeyIdentifier. Date is not second component!");
                }
            } else {
                // Any component that is not a GeneralizedTime is decoded as an OtherKeyAttribute.
                otherKeyAttribute = new OtherKeyAttribute(asn1Object.getComponentAt(i));
            }
        }
    }


    public SubjectKeyID getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }

    public OtherKeyAttribute getOtherKeyAttribute() {
        return otherKeyAttribute;
    }

    public Date getDate() {
        return date;
    }
}
