package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Identifies a certificate by issuer name and serial number. Both fields take part in equals and
 * hashCode.
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

  /**
   * Holds the issuer.
   */
  private Name issuer;

  /**
   * Holds the serial number.
   */
  private BigInteger serialNumber;

  private void setFromCertificate(/*@ non_null @*/ X509Certificate cert) {
    // The cast requires the issuer DN to be a Name; any other Principal type throws
    // ClassCastException.
    this.issuer = (Name)cert.getIssuerDN();
    this.serialNumber = cert.getSerialNumber();
  }
  
	/**
   * Returns the serial number and the issuer as a string.
   *
   * @return a string representation of this object
   */
  //@ also ensures \result != null;
  //@ pure
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("SerialNumber: "+this.serialNumber+"\n");
    s.append("Issuer: "+this.issuer);

    return s.toString();
  }

  /**
   * Returns the ASN.1 SEQUENCE of issuer and serial number representing this object.
   *
   * @return the ASN.1 representation of this object.
   */
  //@ also ensures \result != null;
  //@ pure
  public ASN1Object toASN1Object() {

    // Issuer first, serial second; decode reads the components in this order.
    ConstructedType asn1 = new SEQUENCE();
    asn1.addComponent(issuer.toASN1Object());
    asn1.addComponent(new INTEGER(serialNumber));
    return asn1;
  }

  /**
   * @inheritdoc
   */
  //@ pure
  public boolean isIssuerOf(/*@ non_null @*/ X509Certificate cert) {
    // Same test as identifiesCert: the certificate's issuer and serial number must both match.
    return identifiesCert(cert);
  }

  /**
   * @inheritdoc
   */
  //@ pure
  public boolean identifiesCert(/*@ non_null @*/ X509Certificate cert) {
    if ((this.issuer.equals(cert.getIssuerDN()))&&
        (this.serialNumber.compareTo(cert.getSerialNumber()) == 0)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns a hash code value for this object.
   *
   * @return  a hash code value for this object.
   */
  //@ pure
  public int hashCode() {
    // Sums the hashes of both fields that equals compares, so equal objects hash alike.
    return this.issuer.hashCode()+this.serialNumber.hashCode();
  }

  /**
   * @inheritdoc
   */
  //@ pure
  public BigInteger getSerialNumber() {
    return this.serialNumber;
  }

  /**
   * @inheritdoc
   */
  public String getKeyIdTypeName() {
    return "IssuerAndSerialNumber";
  }

  /**
   * @inheritdoc
   */
  public int getKeyIdType() {
    return 0;
  }

  /**
   * @inheritdoc
   */
  //@ pure
  public Name getIssuer() {
    return this.issuer;
  }

  /**
   * Compares this <code>IssuerAndSerialNumber</code> to another object.
   * This is true if the object to compare to is also an
   * <code>IssuerAndSerialNumber</code> and the two objects are issued by the same
   * party and have the same serial number.
   *
   * @param other the object to compare this <code>IssuerAndSerialNumber</code> with.
   * @return true if the object is equal to this
   * <code>IssuerAndSerialNumber</code>; false otherwise.
   */
  //@ pure
  @Override
  public boolean equals(Object other) {
    if (other instanceof IssuerAndSerialNumber) {
      IssuerAndSerialNumber o = (IssuerAndSerialNumber)other;
      if ((this.issuer.equals(o.issuer))&&
          (this.serialNumber.compareTo(o.serialNumber) == 0)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Loads this object from its ASN.1 description.
   *
   * @param asn1 the ASN.1 description to load. This must be of the
   * same type as the structure returned by {@link #toASN1Object}.
   *
   * @exception CodingException if the given object is no valid IssuerAndSerialNumber.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // Components are read in the order toASN1Object writes them. The cast fails if the second one
    // does not hold a BigInteger value.
    this.issuer = new Name(asn1.getComponentAt(0));
    this.serialNumber = (BigInteger)asn1.getComponentAt(1).getValue();
  }

  /**
   * Creates this <code>IssuerAndSerialNumber</code> from the issuer and
   * serial number of the given certificate.
   *
   * @param cert the certificate to take issuer and serial number from.
   */
  public IssuerAndSerialNumber(/*@ non_null @*/ X509Certificate cert) {
    setFromCertificate(cert);
  }

  /**
   * Creates this <code>IssuerAndSerialNumber</code> from the given issuer
   * and serial number.
   *
   * @param issuer the issuer.
   * @param serialNumber the serial number.
   */
  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }

  /**
   * Creates this <code>IssuerAndSerialNumber</code> by decoding the given object.
   * This is equivalent to using the default constructor and then calling
   * decode (asn1)
   *
   * @param asn1 the object to parse.
   * @exception CodingException If parsing fails.
   */
  public IssuerAndSerialNumber(/*@ non_null @*/ ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  /**
   * Creates a new, empty <code>IssuerAndSerialNumber</code>.
   */
  public IssuerAndSerialNumber() {
  }
}
