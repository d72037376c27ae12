package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This is the base class for all RecipientInfo types,
 * e.g. KeyTransRecipientInfo.
 */
public abstract class RecipientInfo implements ASN1Type {

    protected SecurityProvider securityProvider_;

    /**
     * This field contains the version of this RecipientInfo structure.
     */
    protected int version_;
    /**
     * These type values match the context tags used on the wire: key agree is [1] and KEK is [2].
     */
    public static int KEY_TRANSPORT_RECIPIENT_INFO = 0;
    public static int KEY_AGREE_RECIPIENT_INFO = 1;
    public static int KEK_RECIPIENT_INFO = 2;

    /**
     * This field contains the KeyEncryptionAlgorithm that is used to encrypt
     * the CEK with the recipient key.
     */
    protected AlgorithmID keyEncryptionAlgorithm_;

    /**
     * Retreive an array of RecipientInfos from an inputStream containing a DER-encoded
     * SET of RecipientInfos.
     */
    public static RecipientInfo[] parseRecipientInfos(InputStream inputStream) throws CMSParsingException, IOException {
        DerInputStream in;

        if (inputStream instanceof DerInputStream) {
            in = (DerInputStream) inputStream;
        } else {
            in = new DerInputStream(inputStream);
        }

        in = in.readSet();

        Vector recipientInfos = new Vector();
        RecipientInfo[] recipients;
        // nextTag returns -1 at the end of the SET; each iteration consumes exactly one
        // RecipientInfo.
        while (in.nextTag() > -1) {
            RecipientInfo recipientInfo = RecipientInfo.parseRecipientInfo(in);
            recipientInfos.addElement(recipientInfo);
        }
        recipients = new RecipientInfo[recipientInfos.size()];
        recipientInfos.copyInto(recipients);
        return recipients;
    }


    /**
     * Retreive a RecipientInfo from an inputStream containing a DER-encoded
     * RecipientInfo.
     */
    public static RecipientInfo parseRecipientInfo(InputStream inputStream) throws CMSParsingException, IOException {
        DerInputStream in;

        if (inputStream instanceof DerInputStream) {
            in = (DerInputStream) inputStream;
        } else {
            in = new DerInputStream(inputStream);
        }

        try {
            // Reads one complete ASN.1 object from the stream and dispatches on its form.
            return parseRecipientInfo(DerCoder.decode(in));
        } catch (CodingException ex) {
            throw new CMSParsingException("Error parsing recipient infos: " + ex.getMessage());
        }
    }

    /**
     * Retreive a RecipientInfo from an ASN1Object
     */
    public static RecipientInfo parseRecipientInfo(ASN1Object asn1Object) throws CMSParsingException {
        RecipientInfo recipientInfo = null;

        try {

            // KeyTransRecipientInfo is contained as non-tagged object!
            if (asn1Object.isA(ASN.SEQUENCE)) {
                recipientInfo = new KeyTransRecipientInfo(asn1Object);
            }

            // other RecipientInfos are implicitly tagged!
            else {
                CON_SPEC tag = (CON_SPEC) asn1Object;
                // The tag number is read before the content is forced into a SEQUENCE.
                int tagNumber = tag.getAsnType().getTag();
                // Without this the implicitly tagged content would not be read as a SEQUENCE by
                // getValue.
                tag.forceImplicitlyTagged(ASN.SEQUENCE);
                switch (tagNumber) {
                    ///////////////////////////////////////////////////////////////////////////
                    case 1:
                        // key agree recipient info
                        asn1Object = (ASN1Object) tag.getValue();
                        recipientInfo = new KeyAgreeRecipientInfo(asn1Object);
                        break;

                    ///////////////////////////////////////////////////////////////////////////
                    case 2:
                        // kek recipient info
                        asn1Object = (ASN1Object) tag.getValue();
                        recipientInfo = new KEKRecipientInfo(asn1Object);
                        break;

                    ///////////////////////////////////////////////////////////////////////////
                    default:
                        throw new CMSParsingException("Invalid RecipientInfo tag: " + tagNumber);
                }
            }
        } catch (Exception ex) {
            // This also catches the CMSParsingException thrown for an unknown tag and wraps it
            // again with this prefix.
            throw new CMSParsingException("Error parsing recipient info: " + ex.getMessage());
        }

        return recipientInfo;
    }

    public abstract ASN1Object toASN1Object()  throws CodingException ;

    public static SET createRecipientInfos(Vector recipientInfos) throws  CMSException {
        SET recipientInfoSet = new SET();

        try {
            Enumeration it = recipientInfos.elements();
            while (it.hasMoreElements()) {
                Object obj = it.nextElement();
                if (!(obj instanceof RecipientInfo)) {
                    // A single element that is not a RecipientInfo aborts building the whole SET.
                    throw new CMSException("Only can add RecipientInfos to a SET OF RecipientInfos!");
                }
                RecipientInfo recipientInfo = (RecipientInfo) obj;
                int recipientInfoVersion = recipientInfo.getVersion();

                // Key transport RecipientInfos are added untagged,
                // the other types get an implicit context-specific tag.
                switch (recipientInfoVersion) {
                    // Versions 0 and 2 are both key transport and are written untagged. Versions 3
                    // and 4 get tags [1] and [2]. This mapping must stay in step with
                    // getRecipientInfoType and parseRecipientInfo.
                    case 0: // key transport recipient info
                    case 2:
                        recipientInfoSet.addComponent(recipientInfo.toASN1Object());
                        break;

                    case 3: // key agree recipient info
                        recipientInfoSet.addComponent(new CON_SPEC(1, recipientInfo.toASN1Object(), true));
                        break;

                    case 4: // kek recipient info
                        recipientInfoSet.addComponent(new CON_SPEC(2, recipientInfo.toASN1Object(), true));
                        break;
                    default:
                        throw new CMSException("Invalid RecipientInfo version: " + recipientInfoVersion);
                }
            }

        } catch(CodingException ex){
            throw new CMSException("Error creating recipientInfo ASN1Object: " + ex.getMessage());
        }
        return recipientInfoSet;
    }

    public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate cert);
    public abstract boolean isRecipientInfoFor(KeyIdentifier keyId) ;

    public int getVersion() {
        return version_;
    }

    /**
     * Depending on the real recipientinfo version, this method will return the "general" type,
     * e.g. KEY_TRANSPORT_RECIPIENT_INFO, KEY_AGREE_RECIPIENT_INFO, KEK_RECIPIENT_INFO
     */
    public int getRecipientInfoType() {
        // Any other version is returned unchanged. For example, version 1 yields 1, which is the
        // value of KEY_AGREE_RECIPIENT_INFO.
        int ret = version_;
        switch (version_) {
            case 0:
            case 2:
                ret = KEY_TRANSPORT_RECIPIENT_INFO;
                break;

            case 3:
                ret = KEY_AGREE_RECIPIENT_INFO;
                break;

            case 4:
                ret = KEK_RECIPIENT_INFO;
                break;
        }
        return ret;
    }

    public abstract KeyIdentifier[] getRecipientIdentifiers();

    public AlgorithmID getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm_;
    }

    /**
     * Retrieve the encrypted CEK for the given recipient.
     */
    public abstract byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier) throws CMSException;

    /**
     * Encrypt the given CEK.
     */
    public abstract void encryptKey(SecretKey cek) throws CMSException;

    /**
     * Decrypt the symmetric content encryption key.
     */
    public abstract SecretKey decryptKey(Key userKey, KeyIdentifier kid) throws InvalidKeyException, CMSException;

    /**
     * Decrypt the symmetric content encryption key with the given key.
     */
    public abstract SecretKey decryptKey(Key key) throws InvalidKeyException, CMSException;

    /**
     * This allows a subclass to initialize itself from the deocded ASN.1 object.
     */
    public abstract void decode(ASN1Object rawData) throws CodingException;

    protected RecipientInfo() {
        // The provider is captured once at construction, so later provider changes do not affect
        // this instance.
        this.securityProvider_ = SecurityProvider.getSecurityProvider();
    }


}
