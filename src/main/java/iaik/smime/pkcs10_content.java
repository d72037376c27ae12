package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/** This class can be used to encode a iaik.smime.PKCS10Content to a JavaMail body of type
 * application/pkcs10, and to parse such a body into a PKCS10Content. */

public class pkcs10_content implements DataContentHandler {

    static Class dataFlavorClass;

    /**
     * The representation class is PKCS10Content, loaded by name and cached in a static field.
     */
    private ActivationDataFlavor dataFlavor
	= new ActivationDataFlavor((dataFlavorClass != null) ?
	    dataFlavorClass : 
	    (dataFlavorClass = classForName("iaik.smime.PKCS10Content")), "application/pkcs10", 
	    "PKCS10 CertificateRequest");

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

    /** Write out the specified data object in application/pkcs10 encoding */
    public void writeTo(Object object, String mimeType, OutputStream out) throws IOException {
	try {
	    // Any other object is rejected, with the message passed on inside an IOException.
	    if (object instanceof PKCS10Content)
		((PKCS10Content) object).writeTo(out);
	    else
		throw new MessagingException("This data content handler only can process instances of PKCS10Content!");
	}
	catch (MessagingException ex) {
	    // DataContentHandler.writeTo may only throw IOException, so only the text of the
	    // MessagingException is kept.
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
	// A null source is reported as an IOException here, before the PKCS10Content constructor is
	// reached.
	if (ds == null)
	    throw new IOException("Cannot get content form null dataSource!");
	return new PKCS10Content(ds);
    }
}
