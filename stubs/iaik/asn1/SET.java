// Stand-in for the maker's (IAIK) class iaik.asn1.SET, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 SET.
 */
public class SET extends ConstructedType {

  /** Whether the components are sorted by their encodings (DER) when encoded. */
  boolean sort;

  /**
   * Creates an empty SET whose components are encoded in the order they were added.
   */
  public SET() {
    asnType = ASN.SET;
  }

  /**
   * Creates an empty SET.
   *
   * @param sort true to encode the components sorted by their encodings (DER), false to keep their order
   */
  public SET(boolean sort) {
    this();
    this.sort = sort;
  }
}
