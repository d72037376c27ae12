// Stand-in for the maker's (IAIK) iaik.utils.SmtpMailer, written for this project from its callers.
// The SMTP dialogue itself is left to JavaMail's SMTP transport.
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a simple text mail to an SMTP server. The server's port is taken
 * from the system property <code>mail.smtp.port</code> (25 when unset).
 */
public class SmtpMailer {

  private String smtpServer;
  private InternetAddress from;
  private Vector to = new Vector();
  private Vector cc = new Vector();
  private Vector bcc = new Vector();
  private Vector fields = new Vector();
  private String text;

  /**
   * Creates a mailer that sends through the given SMTP server.
   *
   * @param smtpServer the host name of the SMTP server
   */
  public SmtpMailer(String smtpServer) {
    this.smtpServer = smtpServer;
  }

  /**
   * Sets the sender of the mail.
   *
   * @param name the sender's name
   * @param mailAddress the sender's e-mail address
   */
  public void setFrom(String name, String mailAddress) {
    from = address(name, mailAddress);
  }

  /**
   * Adds a "To" recipient.
   *
   * @param name the recipient's name
   * @param mailAddress the recipient's e-mail address
   */
  public void addTo(String name, String mailAddress) {
    to.addElement(address(name, mailAddress));
  }

  /**
   * Adds a "Cc" recipient.
   *
   * @param name the recipient's name
   * @param mailAddress the recipient's e-mail address
   */
  public void addCc(String name, String mailAddress) {
    cc.addElement(address(name, mailAddress));
  }

  /**
   * Adds a "Bcc" recipient (not shown in the headers).
   *
   * @param name the recipient's name
   * @param mailAddress the recipient's e-mail address
   */
  public void addBcc(String name, String mailAddress) {
    bcc.addElement(address(name, mailAddress));
  }

  /**
   * Adds a header line, e.g. "Subject: hello".
   *
   * @param field the complete header line
   */
  public void addAdditionalField(String field) {
    fields.addElement(field);
  }

  /**
   * Sets the text of the mail.
   *
   * @param text the mail text
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Writes the From, To and Cc headers and the additional fields; no
   * blank line follows them.
   *
   * @param pw where to write the headers
   */
  protected void writeHeaders(PrintWriter pw) {
    if (from != null) {
      pw.println("From: " + from.toString());
    }
    writeList(pw, "To: ", to);
    writeList(pw, "Cc: ", cc);
    for (int i = 0; i < fields.size(); i++) {
      pw.println(fields.elementAt(i));
    }
  }

  /**
   * Writes the blank line that ends the headers and the text.
   *
   * @param pw where to write the body
   */
  protected void writeBody(PrintWriter pw) {
    pw.println();
    if (text != null) {
      pw.println(text);
    }
    pw.flush();
  }

  /**
   * Sends headers and text to every To, Cc and Bcc recipient.
   *
   * @return true when the server accepted the mail
   * @exception SmtpException if the server cannot be reached or refuses the mail
   */
  public boolean sendMail() throws SmtpException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(out);
    writeHeaders(pw);
    writeBody(pw);
    pw.flush();

    Vector all = new Vector();
    all.addAll(to);
    all.addAll(cc);
    all.addAll(bcc);
    Address[] recipients = new Address[all.size()];
    all.copyInto(recipients);

    int port = Integer.parseInt(System.getProperty("mail.smtp.port", "25"));
    Session session = Session.getInstance(new Properties());
    try {
      MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
      Transport transport = session.getTransport("smtp");
      transport.connect(smtpServer, port, null, null);
      try {
        transport.sendMessage(msg, recipients);
      } finally {
        transport.close();
      }
    } catch (MessagingException e) {
      throw new SmtpException("Cannot send mail via " + smtpServer + ":" + port + ": " + e.getMessage());
    }
    return true;
  }

  private static void writeList(PrintWriter pw, String header, Vector addresses) {
    if (addresses.size() > 0) {
      Address[] a = new Address[addresses.size()];
      addresses.copyInto(a);
      pw.println(header + InternetAddress.toString(a));
    }
  }

  private static InternetAddress address(String name, String mailAddress) {
    try {
      return new InternetAddress(mailAddress, name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}
