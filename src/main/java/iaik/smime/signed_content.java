package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/** This class can be used to write iaik.smime.JMailSMimeSigned, iaik.smime.SignedContent or
 * iaik.cms.SignedData objects to JavaMail bodies of type multipart/signed, and to parse such
 * bodies into a SignedContent. */

public class signed_content implements DataContentHandler {

    static Class dataFlavorClass;

    private ActivationDataFlavor dataFlavor
	= new ActivationDataFlavor((dataFlavorClass != null) ?
	    dataFlavorClass : 
	    (dataFlavorClass = classForName("iaik.smime.SignedContent")), "multipart/signed", 
	    "Multipart");

    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	}
	catch(ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    /** Write out the specified data object in multipart encoding */
    public void writeTo(Object object, String mimeType, OutputStream out) throws IOException {
	// Types are tested in this order, and the first match wins.
	if (object instanceof JMailSMimeSigned) {
	    try {
		((JMailSMimeSigned) object).writeTo(out);
		return;
	    }
	    catch (Exception ex) {
		// Any failure is reduced to an IOException carrying the exception's text.
		throw new IOException(ex.toString());
	    }
	} else if (object instanceof SignedContent) {
	    try {
	        ((SignedContent) object).writeTo(out);
		return;
	    } catch (MessagingException ex) {
		throw new IOException(ex.toString());
	    }    
        } else if (object instanceof SignedData) {
            try {
                SignedData signedData = (SignedData)object;
                // A bare SignedData is wrapped in a ContentInfo before DER encoding. The output
                // therefore carries the signedData content type OID.
                ASN1Object contentInfo = (new ContentInfo(signedData)).toASN1Object();
                DerCoder.encodeTo(contentInfo, out);
          	return;
            } catch (Exception ex) {
                throw new IOException(ex.toString());
            }
	} else {
	    throw new IOException("Cannot write this object. It "+
	        "has to be an instance of iaik.smime.JMailSMimeSigned or iaik.smime.SignedContent!");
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
	// Every source is parsed as SignedContent. There is no content type check here.
	return new SignedContent(ds);
    }
}
