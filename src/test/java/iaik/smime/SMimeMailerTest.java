/*
 * Sends S/MIME mail through SMimeMailer to an SMTP server from the Wiser library on a free
 * loopback port. The server is started before each test and stopped after it. The test points the
 * mail.smtp.port system property at the server and restores the old value afterwards. One test
 * sends an ENCRYPTED mail from alice to bob and carol. It checks the envelope receivers, the outer
 * headers and that each of alice, bob and carol can decrypt the inner message. The other test
 * shows that a SIGNED mailer throws SmtpException and delivers nothing.
 */
package iaik.smime;

import static iaik.TestCerts.alg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EnvelopedDataStream;
import iaik.utils.SmtpException;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * SMimeMailer: an ENCRYPTED mail sent to an SMTP server on loopback arrives as S/MIME enveloped data
 * that every recipient can decrypt; other mail types give SmtpException.
 */
public class SMimeMailerTest {

  private static final String TEXT = "Meet me at the usual place at noon.";

  private Wiser wiser;
  private String oldPort;

  private static int freePort() throws Exception {
    // Port 0 asks the system for a free port, which is read and then released so the server can
    // bind it.
    ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Before
  public void startServer() throws Exception {
    int port = freePort();
    wiser = new Wiser();
    wiser.setPort(port);
    // The server binds only loopback, the same host the mailers are given.
    wiser.getServer().setBindAddress(InetAddress.getByName("127.0.0.1"));
    wiser.start();
    // The previous value is kept so stopServer can put it back, or clear the property if none was
    // set.
    oldPort = System.getProperty("mail.smtp.port");
    // SMimeMailer is given only the host name, so the server's port goes through this system
    // property.
    System.setProperty("mail.smtp.port", String.valueOf(port));
  }

  @After
  public void stopServer() {
    wiser.stop();
    if (oldPort == null) {
      System.clearProperty("mail.smtp.port");
    } else {
      System.setProperty("mail.smtp.port", oldPort);
    }
  }

  @Test
  public void encryptedMailArrivesAndDecryptsForEachRecipient() throws Exception {
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.org");
    TestCerts.Entity bob = TestCerts.user("Bob", "bob@example.org");
    TestCerts.Entity carol = TestCerts.user("Carol", "carol@example.org");

    SMimeMailer mailer = new SMimeMailer("127.0.0.1", SMimeMailer.ENCRYPTED);
    // alice's certificate is given with RSA too, and the decrypt loop below expects her to open
    // the mail as well.
    mailer.setFrom("Alice", "alice@example.org", alice.cert, alg(AlgorithmID.rsaEncryption));
    mailer.addTo("Bob", "bob@example.org", bob.cert, alg(AlgorithmID.rsaEncryption));
    mailer.addTo("Carol", "carol@example.org", carol.cert, alg(AlgorithmID.rsaEncryption));
    mailer.setEncryption(alg(AlgorithmID.des_EDE3_CBC), 192);
    mailer.addAdditionalField("Subject: secret meeting");
    // a summer date in a zone that observes daylight saving time, on a machine with a German locale
    Date sent = new Date(1720000000000L);
    TimeZone zone = TimeZone.getDefault();
    Locale locale = Locale.getDefault();
    try {
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
      Locale.setDefault(Locale.GERMANY);
      // The defaults are changed only around addDate and put back in finally. getSentDate below
      // must still give the same instant under these defaults.
      mailer.addDate(sent);
    } finally {
      TimeZone.setDefault(zone);
      Locale.setDefault(locale);
    }
    mailer.setText(TEXT);
    assertTrue(mailer.sendMail());

    // Wiser keeps one message per envelope receiver, so the receivers must be exactly bob and
    // carol; alice, the sender, is not one.
    List messages = wiser.getMessages();
    Set receivers = new HashSet();
    for (int i = 0; i < messages.size(); i++) {
      receivers.add(((WiserMessage)messages.get(i)).getEnvelopeReceiver());
    }
    Set expected = new HashSet();
    expected.add("bob@example.org");
    expected.add("carol@example.org");
    assertEquals(expected, receivers);

    WiserMessage arrived = (WiserMessage)messages.get(0);
    // The raw bytes as received must not contain the text.
    assertFalse("plain text travels in the clear", new String(arrived.getData(), "ISO-8859-1").contains(TEXT));
    MimeMessage mail = arrived.getMimeMessage();
    assertEquals("alice@example.org", ((InternetAddress)mail.getFrom()[0]).getAddress());
    ContentType ct = new ContentType(mail.getContentType());
    // Either the new or the old S/MIME media type is accepted.
    assertTrue(ct.getBaseType(), ct.match("application/pkcs7-mime") || ct.match("application/x-pkcs7-mime"));
    assertEquals("enveloped-data", ct.getParameter("smime-type"));
    assertEquals("base64", mail.getEncoding());
    // getInputStream undoes the base64 transfer encoding, leaving the DER of the enveloped data.
    byte[] der = TestCerts.readAll(mail.getInputStream());

    TestCerts.Entity[] all = { alice, bob, carol };
    for (int i = 0; i < all.length; i++) {
      // The DER is parsed anew for each entity because reading consumes the stream.
      EnvelopedDataStream env = new EnvelopedDataStream(new ByteArrayInputStream(der));
      env.setupCipher(all[i].key(), all[i].cert);
      // The decrypted bytes form a whole MIME message with its own Subject and Date headers.
      MimeMessage inner = new MimeMessage(Session.getInstance(new Properties()),
          new ByteArrayInputStream(TestCerts.readAll(env.getInputStream())));
      assertEquals("secret meeting", inner.getSubject());
      assertEquals(sent, inner.getSentDate());
      assertEquals(TEXT, ((String)inner.getContent()).trim());
    }
  }

  @Test
  public void signedMailGivesSmtpException() throws Exception {
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.org");
    TestCerts.Entity bob = TestCerts.user("Bob", "bob@example.org");

    SMimeMailer signed = new SMimeMailer("127.0.0.1", SMimeMailer.SIGNED);
    signed.setFrom("Alice", "alice@example.org", alice.cert, alg(AlgorithmID.rsaEncryption));
    signed.addTo("Bob", "bob@example.org", bob.cert, alg(AlgorithmID.rsaEncryption));
    signed.setText(TEXT);
    // toString names the mail type.
    assertTrue(signed.toString().indexOf("SIGNED") >= 0);
    try {
      signed.sendMail();
      fail("SIGNED mail was sent");
    } catch (SmtpException e) {
      // expected: only ENCRYPTED is supported
    }
    // The server received nothing, so the exception came before any mail was sent.
    assertEquals(0, wiser.getMessages().size());
  }
}
