// Stand-in for the maker's (IAIK) class iaik.security.provider.IAIK,
// written for this project from its callers; it is not the maker's code.
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The JCA provider "IAIK" (version 3.0) of this project. It offers what the
 * JDK lacks for CMS ESDH key agreement (RFC 2631, RFC 3370):
 * <ul>
 * <li>KeyPairGenerator "ESDH" (iaik.security.dh.ESDHKeyPairGenerator)</li>
 * <li>KeyFactory "ESDH" (iaik.security.dh.ESDHKeyFactory), also under the
 *     dhpublicnumber OID 1.2.840.10046.2.1</li>
 * <li>KeyAgreement "ESDH" (iaik.security.dh.ESDHKeyAgreement), also under the
 *     id-alg-ESDH OID 1.2.840.113549.1.9.16.3.5</li>
 * <li>KeyPairGenerator "DH" (iaik.security.dh.DHKeyPairGenerator, over
 *     the DH generator of another installed provider)</li>
 * </ul>
 * The other algorithms the maker's provider offers are handed on to
 * BouncyCastle, which addAsProvider installs after the JDK's providers.
 */
public class IAIK extends Provider {

  private static final String DH_PUBLIC_NUMBER = "1.2.840.10046.2.1";
  private static final String ID_ALG_ESDH = "1.2.840.113549.1.9.16.3.5";

  /**
   * Creates the IAIK provider.
   */
  public IAIK() {
    super("IAIK", 3.0, "IAIK provider stand-in (ESDH key agreement, ESDH/DH key pairs, ESDH keys)");
    put("KeyPairGenerator.ESDH", "iaik.security.dh.ESDHKeyPairGenerator");
    put("Alg.Alias.KeyPairGenerator." + DH_PUBLIC_NUMBER, "ESDH");
    put("Alg.Alias.KeyPairGenerator.OID." + DH_PUBLIC_NUMBER, "ESDH");
    put("KeyFactory.ESDH", "iaik.security.dh.ESDHKeyFactory");
    put("Alg.Alias.KeyFactory." + DH_PUBLIC_NUMBER, "ESDH");
    put("Alg.Alias.KeyFactory.OID." + DH_PUBLIC_NUMBER, "ESDH");
    put("KeyAgreement.ESDH", "iaik.security.dh.ESDHKeyAgreement");
    put("Alg.Alias.KeyAgreement." + ID_ALG_ESDH, "ESDH");
    put("Alg.Alias.KeyAgreement.OID." + ID_ALG_ESDH, "ESDH");
    put("KeyPairGenerator.DH", "iaik.security.dh.DHKeyPairGenerator");
  }

  /**
   * Installs the IAIK provider, and BouncyCastle behind it, if they are not installed yet.
   *
   * @param first true to insert it as the most preferred provider,
   *        false to append it after the installed ones
   */
  public static void addAsProvider(boolean first) {
    synchronized (IAIK.class) {
      if (Security.getProvider("BC") == null) {
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
      }
      if (Security.getProvider("IAIK") != null) {
        return;
      }
      if (first) {
        Security.insertProviderAt(new IAIK(), 1);
      } else {
        Security.addProvider(new IAIK());
      }
    }
  }
}
