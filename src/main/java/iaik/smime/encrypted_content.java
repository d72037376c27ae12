package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/** This class can be used to write iaik.smime.EncryptedContent, iaik.smime.SignedContent or
 * iaik.smime.ess.ReceiptContent objects to JavaMail bodies of type multipart/encrypted, and to
 * parse such bodies into the matching content object (signed receipt, CMS SignedData or
 * CMS EnvelopedData). */

public class encrypted_content implements DataContentHandler {

    static Class dataFlavorClass;

    /**
     * The representation class is Object because three content classes are handled. The class
     * lookup is cached in a static field after the first instance.
     */
    private ActivationDataFlavor dataFlavor
	= new ActivationDataFlavor((dataFlavorClass != null) ?
	    dataFlavorClass : 
	    (dataFlavorClass = classForName("java.lang.Object")), "multipart/encrypted", 
	    "S/MIME Encrypted");

    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	}
	catch(ClassNotFoundException ex) {
	    // A missing class is turned into an error, since field initializers cannot throw checked
	    // exceptions.
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    /** Write out the specified data object in multipart/encrypted encoding */
    public void writeTo(Object object, String mimeType, OutputStream out) throws IOException {
	try {
	    if (object instanceof EncryptedContent)
		((EncryptedContent) object).writeTo(out);
	    else if (object instanceof SignedContent)
		((SignedContent) object).writeTo(out);
	    else if (object instanceof iaik.smime.ess.ReceiptContent)
		((iaik.smime.ess.ReceiptContent) object).writeTo(out);
	    else
		throw new MessagingException(
			"Cannot write this object. It has to be an instance of iaik.smime.EncryptedContent "
			+"or iaik.smime.SignedContent or iaik.smime.ess.ReceiptContent!");
	}
	catch (MessagingException ex) {
	    // DataContentHandler.writeTo may only throw IOException. The MessagingException survives
	    // only as its text.
	    throw new IOException(ex.toString());
	}
    }

    /** Returns the data flavor supported by this DataContentHandler */
    public DataFlavor[] getTransferDataFlavors() {
	return new DataFlavor[] { dataFlavor };
    }

    /** Returns a Java object from the MIME data of this DataSource. */
    public Object getTransferData(final DataFlavor df, DataSource ds) throws IOException {
	// Any other flavor yields null, not an exception.
	if (dataFlavor.equals(df))
	    return getContent(ds);
	else
	    return null;
    }

    /** Returns a Java object from the MIME data of this DataSource. */
    public Object getContent(DataSource ds) throws IOException {
	// A signed receipt is recognized by content type alone, case-insensitively, before the data is
	// read.
	if (ds.getContentType().toLowerCase().indexOf("signed-receipt") != -1) {
	    return new iaik.smime.ess.ReceiptContent(ds);
	}
	InputStream in = ds.getInputStream();
	DerInputStream dis = new DerInputStream(in);
	// Reads only the outer SEQUENCE and its first OID, the CMS content type, to pick the class.
	// The probe stream is closed, and the content object is built from ds again. So ds must supply
	// a fresh stream on each call.
	ObjectID classID = dis.readSequence().readObjectID();
	in.close();
	if (classID.equals(ObjectID.cms_signedData))
	    return new SignedContent(ds);
	else if (classID.equals(ObjectID.cms_envelopedData))
	    return new EncryptedContent(ds);
	else
	    throw new IOException("Unsupported CMS type!");
    }
}
