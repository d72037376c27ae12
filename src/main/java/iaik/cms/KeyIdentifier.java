package iaik.cms;

import iaik.asn1.ASN1Type;

/**
 * KeyIdentifier is the common interface of all structures that identify a
 * key, e.g. by the certificate it belongs to (IssuerAndSerialNumber,
 * SubjectKeyID, RecipientKeyIdentifier), by a key encryption key identifier
 * (KEKIdentifier) or by the key itself (OriginatorPublicKey).
 *
 */
public interface KeyIdentifier extends ASN1Type {

  /**
   * Key identifier type of an IssuerAndSerialNumber.
   */
  int ISSUER_AND_SERIALNUMBER = 0;

  /**
   * Key identifier type of a SubjectKeyID.
   */
  int SUBJECT_KEY_ID = 1;

  /**
   * Key identifier type of a RecipientKeyIdentifier.
   */
  int RECIPIENT_KEY_IDENTIFIER = 2;

  /**
   * Key identifier type of a KEKIdentifier.
   */
  int KEK_IDENTIFIER = 3;

  /**
   * Key identifier type of an OriginatorPublicKey.
   */
  int ORIGINATOR_PUBLIC_KEY = 4;

  /**
   * Returns the type of this key identifier.
   *
   * @return the key identifier type, one of the constants of this interface.
   */
  int getKeyIdType();

  /**
   * Returns the name of the type of this key identifier.
   *
   * @return the key identifier type name, e.g. "IssuerAndSerialNumber".
   */
  String getKeyIdTypeName();

}// KeyIdentifier interface
