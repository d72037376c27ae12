package iaik;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: makes the RSA keys and certificates the tests use (a CA and end entities signed by it),
 * algorithm identifiers and mailboxes, data sources that count their open streams, and reads streams and searches
 * encodings.
 */
public final class TestCerts {

  /** An end entity: its key pair and certificate. */
  public static final class Entity {
    public final KeyPair keys;
    public final X509Certificate cert;
    Entity(KeyPair keys, X509Certificate cert) {
      this.keys = keys;
      this.cert = cert;
    }
    public PrivateKey key() {
      return keys.getPrivate();
    }
  }

  /** A data source over bytes that counts the streams it handed out and that are not closed yet. */
  public static final class CountingDataSource extends ByteArrayDataSource {
    public int open;
    public CountingDataSource(byte[] data, String type) {
      super(data, type);
    }
    public InputStream getInputStream() throws IOException {
      // Counts up for each stream handed out and down on its first close, so 0 after a test means
      // every stream was closed.
      open++;
      return new FilterInputStream(super.getInputStream()) {
        private boolean closed;
        public void close() throws IOException {
          // Closing the same stream twice counts only once.
          if (!closed) {
            closed = true;
            open--;
          }
          super.close();
        }
      };
    }
  }

  /**
   * The next certificate serial number; the first certificate built gets 1. It is changed only
   * inside the synchronized build, so serials never repeat.
   */
  private static long serial = 1;
  private static Entity ca;

  private TestCerts() {
  }

  /** A new RSA key pair. */
  public static KeyPair rsaKeys() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024);
    return kpg.generateKeyPair();
  }

  /** The self-signed test CA (one for the whole run). */
  public static synchronized Entity ca() throws Exception {
    // Created once, lazily, and shared by every certificate and CRL of the run, so all of them
    // chain to the same key.
    if (ca == null) {
      KeyPair keys = rsaKeys();
      // Self-signed: the issuer and subject names are the same, and the CA signs with its own key.
      ca = new Entity(keys, build("CN=Test CA,O=Security", keys.getPublic(), "CN=Test CA,O=Security",
          keys.getPrivate(), true, null));
    }
    return ca;
  }

  /** An RSA end entity with emailAddress in its subject, issued by the test CA. */
  public static Entity user(String cn, String email) throws Exception {
    KeyPair keys = rsaKeys();
    return new Entity(keys, issue("CN=" + cn + ",E=" + email + ",O=Security", keys.getPublic(), null));
  }

  /**
   * An ESDH end entity issued by the test CA (key from the IAIK provider stand-in), with the given
   * domain parameters, or with new 512-bit X9.42 parameters if params is null.
   */
  public static Entity esdhUser(String cn, AlgorithmParameterSpec params) throws Exception {
    iaik.security.provider.IAIK.addAsProvider(false);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("ESDH", "IAIK");
    if (params == null) {
      kpg.initialize(512);
    } else {
      kpg.initialize(params, new SecureRandom());
    }
    KeyPair keys = kpg.generateKeyPair();
    return new Entity(keys, issue("CN=" + cn + ",O=Security", keys.getPublic(), null));
  }

  /** A certificate for the given public key issued by the test CA, with an rfc822Name alternative name if given. */
  public static X509Certificate issue(String subject, PublicKey key, String altEmail) throws Exception {
    // The issuer name is spelled exactly like the CA's subject so that certificates chain to it by
    // name.
    return build(subject, key, "CN=Test CA,O=Security", ca().key(), false, altEmail);
  }

  /** Builds and signs a certificate with a subject key identifier, parsed by the X.509 stand-in. */
  public static synchronized X509Certificate build(String subject, PublicKey key, String issuer,
      PrivateKey issuerKey, boolean isCA, String altEmail) throws Exception {
    long now = System.currentTimeMillis();
    SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(key.getEncoded());
    // Valid from one hour ago (3,600,000 ms) to 365 days ahead (86,400,000 ms × 365 =
    // 31,536,000,000 ms). The long literal matters because that product exceeds the int range.
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(serial++), new Date(now - 3600000L), new Date(now + 86400000L * 365),
        new X500Name(subject), spki);
    b.addExtension(Extension.subjectKeyIdentifier, false,
        new JcaX509ExtensionUtils().createSubjectKeyIdentifier(spki));
    if (isCA) {
      // Only the CA gets basicConstraints, marked critical, with cA true.
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    }
    if (altEmail != null) {
      b.addExtension(Extension.subjectAlternativeName, false,
          new GeneralNames(new GeneralName(GeneralName.rfc822Name, new DERIA5String(altEmail))));
    }
    // Signed with SHA256withRSA by the issuer key; the DER is then parsed into the library's own
    // X509Certificate.
    byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
    return new X509Certificate(new ByteArrayInputStream(der));
  }

  /** A CRL of the test CA that revokes serial number 4711, parsed by the X.509 stand-in. */
  public static X509CRL crl() throws Exception {
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CA,O=Security"), new Date());
    // Revokes serial 4711 with reason 1, issued and signed by the test CA.
    b.addCRLEntry(BigInteger.valueOf(4711), new Date(), 1);
    byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca().key())).getEncoded();
    return new X509CRL(new ByteArrayInputStream(der));
  }

  /** A copy of an algorithm identifier, for a use that may set its parameters. */
  public static AlgorithmID alg(AlgorithmID id) {
    // Constants such as AlgorithmID.sha1 are shared, so a use that sets parameters works on a
    // clone and the constant stays untouched.
    return (AlgorithmID)id.clone();
  }

  /** Recipient names of one rfc822 mailbox. */
  public static iaik.asn1.structures.GeneralNames[] mailbox(String address) {
    return new iaik.asn1.structures.GeneralNames[] { new iaik.asn1.structures.GeneralNames(
        new iaik.asn1.structures.GeneralName(iaik.asn1.structures.GeneralName.rfc822Name, address)) };
  }

  /** Reads a stream to its end, in small pieces. */
  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A 7-byte buffer makes reads end in the middle of 8-byte blocks, so parsers are exercised
    // across block borders.
    byte[] b = new byte[7];
    int n;
    // Stops only on -1; a read that returns 0 just loops again.
    while ((n = in.read(b)) >= 0) {
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }

  /** The index of part in a, or -1. */
  public static int indexOf(byte[] a, byte[] part) {
    // An empty part matches at 0; a part longer than a gives -1.
    for (int i = 0; i + part.length <= a.length; i++) {
      int j = 0;
      while (j < part.length && a[i + j] == part[j]) {
        j++;
      }
      if (j == part.length) {
        return i;
      }
    }
    return -1;
  }
}
