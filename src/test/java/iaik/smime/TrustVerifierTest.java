package iaik.smime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.TestCerts;
import iaik.x509.X509Certificate;

import java.security.KeyPair;

import org.junit.Test;

/**
 * Trust verification: chains to a trusted CA, e-mail checks, trusted certificates.
 */
public class TrustVerifierTest {

  private static final String CA_DN = "CN=Test CA,O=Security";

  /** A self-signed CA that is not the test CA. */
  private static X509Certificate otherCA(String dn) throws Exception {
    KeyPair keys = TestCerts.rsaKeys();
    // Self-signed: subject and issuer share one DN and the certificate is signed with its own key.
    return TestCerts.build(dn, keys.getPublic(), dn, keys.getPrivate(), true, null);
  }

  /** [leaf, CA] verifies with the CA trusted; untrusted or forged chains do not. */
  @Test
  public void testVerifyChain() throws Exception {
    X509Certificate ca = TestCerts.ca().cert;
    X509Certificate leaf = TestCerts.user("Alice", "alice@example.com").cert;
    TrustVerifier tv = new TrustVerifier();
    tv.addTrustedCertificate(ca);
    assertTrue(tv.verifyChain(new X509Certificate[] { leaf, ca }));
    // A chain of only the leaf verifies, so the issuer is found among the trusted certificates.
    assertTrue(tv.verifyChain(new X509Certificate[] { leaf }));

    // signed by another key, claiming the test CA as issuer
    KeyPair forger = TestCerts.rsaKeys();
    // The issuer DN matches the test CA but the signature does not. The chain fails with the CA
    // included and without it.
    X509Certificate forged = TestCerts.build("CN=Mallory,O=Security", forger.getPublic(), CA_DN,
        forger.getPrivate(), false, null);
    assertFalse(tv.verifyChain(new X509Certificate[] { forged, ca }));
    assertFalse(tv.verifyChain(new X509Certificate[] { forged }));

    // issued by an end entity, which may not act as a CA
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.com");
    // The issuer DN is spelled as Alice's subject so the chain links by name. Only Alice's status
    // as an end entity can make it fail.
    X509Certificate byLeaf = TestCerts.build("CN=Mallory,O=Security", forger.getPublic(),
        "CN=Alice,E=alice@example.com,O=Security", alice.key(), false, null);
    assertFalse(tv.verifyChain(new X509Certificate[] { byLeaf, alice.cert, ca }));

    // a verifier that trusts only another CA
    TrustVerifier other = new TrustVerifier();
    other.addTrustedCertificate(otherCA("CN=Other CA,O=Elsewhere"));
    assertFalse(other.verifyChain(new X509Certificate[] { leaf, ca }));
    assertFalse(other.verifyChain(new X509Certificate[] { leaf }));
  }

  /** The address from the subject's emailAddress or an rfc822Name alternative name matches, another does not. */
  @Test
  public void testCheckEMail() throws Exception {
    TrustVerifier tv = new TrustVerifier();
    X509Certificate alice = TestCerts.user("Alice", "alice@example.com").cert;
    assertTrue(tv.checkEMail("alice@example.com", alice));
    // A display name and a differently cased local part still match.
    assertTrue(tv.checkEMail("Alice Sample <ALICE@example.com>", alice));
    assertFalse(tv.checkEMail("bob@example.com", alice));

    // Carol's subject has no emailAddress, so her address is found only through the alternative
    // name.
    X509Certificate carol = TestCerts.issue("CN=Carol,O=Security", TestCerts.rsaKeys().getPublic(),
        "carol@example.com");
    assertTrue(tv.checkEMail("carol@example.com", carol));
    assertFalse(tv.checkEMail("bob@example.com", carol));

    // no address at all: only a CA certificate passes
    X509Certificate dave = TestCerts.issue("CN=Dave,O=Security", TestCerts.rsaKeys().getPublic(), null);
    assertFalse(tv.checkEMail("dave@example.com", dave));
    // A CA certificate passes with any address.
    assertTrue(tv.checkEMail("ca@example.com", TestCerts.ca().cert));
  }

  /** A certificate with the subject DN of a trusted CA but another key is not trusted. */
  @Test
  public void testTrustedSet() throws Exception {
    TrustVerifier tv = new TrustVerifier();
    tv.addTrustedCertificate(TestCerts.ca().cert);
    assertTrue(tv.isTrustedCertificate(TestCerts.ca().cert));
    // Trust is decided by the certificate itself, not by subject DN alone.
    assertFalse(tv.isTrustedCertificate(otherCA(CA_DN)));
  }
}
