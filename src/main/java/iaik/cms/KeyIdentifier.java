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
   * Returns the type of this key identifier.
   *
   * @return the key identifier type: 0 IssuerAndSerialNumber, 1 SubjectKeyID,
   *         2 RecipientKeyIdentifier, 3 KEKIdentifier, 4 OriginatorPublicKey.
   */
  int getKeyIdType();

  /**
   * Returns the name of the type of this key identifier.
   *
   * @return the key identifier type name, e.g. "IssuerAndSerialNumber".
   */
  String getKeyIdTypeName();

}// KeyIdentifier interface
