/*
 * Wraps an originator's public key as a key identifier of type 4 and converts it to and from a
 * SubjectPublicKeyInfo structure. Keys whose algorithm is ESDH are encoded by hand as the esdh
 * algorithm id plus a BIT STRING holding Y as a DER INTEGER. Every other key is encoded by parsing
 * its standard encoding. Decoding passes the whole structure as an X509EncodedKeySpec to a
 * KeyFactory chosen from the algorithm id through SecurityProvider. Equality compares the keys'
 * encoded bytes.
 */
package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.dh.ESDHPublicKey;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;

public class OriginatorPublicKey implements KeyIdentifier {

    PublicKey publicKey;

    public OriginatorPublicKey(PublicKey publicKey) {
        if (publicKey == null) {
            // A null key is rejected here. Every method below dereferences publicKey.
            throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
        }
        this.publicKey = publicKey;
    }

    public ASN1Object toASN1Object() throws CodingException {
        // The algorithm name is compared without case, so "esdh" also takes this branch. Encoding
        // works on a clone of the shared esdh AlgorithmID constant.
        if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
            SEQUENCE seq = new SEQUENCE();
            AlgorithmID esdhID = (AlgorithmID)AlgorithmID.esdh.clone();
            seq.addComponent(esdhID.toASN1Object(false));
            // Y is DER-encoded as an INTEGER, and those bytes become the subjectPublicKey BIT
            // STRING content.
            ASN1 encodedKey = new ASN1(new INTEGER(((ESDHPublicKey)publicKey).getY()));
            seq.addComponent(new BIT_STRING(encodedKey.toByteArray()));
            return seq;
        } else {
            // For other keys, the standard X.509 encoding is parsed back into an ASN.1 object
            // instead of being built here.
            return DerCoder.decode(publicKey.getEncoded());
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(publicKey.getAlgorithm() + "key:\n");
        buffer.append(publicKey);
        return buffer.toString();
    }

    public String getKeyIdTypeName() {
        return "OriginatorPublicKey";
    }

    public int getKeyIdType() {
        return 4;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public int hashCode() {
        if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
            // ESDH keys hash their Y value through the DHPublicKey interface. All other keys hash
            // their encoded bytes.
            return ((DHPublicKey)publicKey).getY().hashCode();
        } else {
            return Util.calculateHashCode(publicKey.getEncoded());
        }
    }

    /**
     * Equality.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OriginatorPublicKey)) {
            return false;
        }

        OriginatorPublicKey other = (OriginatorPublicKey) o;

        // Two keys are equal when their encoded byte arrays match block for block.
        return CryptoUtils.equalsBlock(publicKey.getEncoded(), other.getPublicKey().getEncoded());
    }

    public void decode(ASN1Object asn1Object) throws CodingException {

        // the publicKey is encoded in a SubjectPublicKeyInfo:
        // 	 SubjectPublicKeyInfo  ::=  SEQUENCE  {
        //     algorithm            AlgorithmIdentifier,
        //     subjectPublicKey     BIT STRING  }
        AlgorithmID algID = null;
        try {
            // The spec receives the full DER of the structure, so the input must be a complete
            // SubjectPublicKeyInfo. Its component 0 must be the AlgorithmIdentifier.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(DerCoder.encode(asn1Object));
            algID = new AlgorithmID(asn1Object.getComponentAt(0));
            // The KeyFactory is chosen from the decoded algorithm id. Lookup failures and bad key
            // encodings are both rethrown as CodingException.
            KeyFactory kf = SecurityProvider.getSecurityProvider().getKeyFactory(algID);

            publicKey = kf.generatePublic(spec);

        } catch (NoSuchAlgorithmException nsaE) {
            throw new CodingException("No KeyFactory for " + algID.getAlgorithm().getName());
        } catch (InvalidKeySpecException ikse) {
            throw new CodingException("Invalid key encoding: " + ikse.getMessage());
        }
    }

    public OriginatorPublicKey(ASN1Object asn1Object) throws CodingException {
        decode(asn1Object);
    }

    /**
     * Leaves publicKey null, so decode must run before any other method is used.
     */
    public OriginatorPublicKey() {
    }
}
