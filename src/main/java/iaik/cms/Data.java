package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.StreamCopier;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data is the CMS type for arbitrary user data.
 *
 */
public class Data extends DataStream implements Content {
    /**
     * Returns a string representation of this object. This string keeps
     * information about this object including all components.
     *
     * @param verbose flag indicating whether a verbose output is requested.
     *
     * @return a string representation of this object.
     */
    public String toString(boolean verbose)
    {
       StringBuffer ret = new StringBuffer();

       if (data != null)
       {
          ret.append(data.length + " bytes");

          if (verbose)
          {
            // Verbose output adds the bytes from offset 0 with length 15. For a 40-byte array it
            // reads "40 bytes: ", those bytes, then "...".
            ret.append(": " + Util.toString(data, 0, 15));

            if (data.length > 15)
            {
              ret.append("...");
            }
          }
       }
       else
       {
          ret.append("No content!");
       }

       return ret.toString();
    }

    /**
     * Returns a DER-encoded form of this object.
     *
     * @return the DER-encoded form of this object.
     */
    public ASN1Object toASN1Object() throws CMSException
    {
       // A positive blockSize is passed to OCTET_STRING for block-wise encoding. A value of 0 or
       // less gives a single OCTET STRING.
       if (blockSize > 0) {
           return new OCTET_STRING(data, blockSize);
       } else {
          return new OCTET_STRING(data);
       }
    }

    /**
     * Returns an input stream to read the object data from.
     *
     * @return an input stream to read the object data from.
     */
    public InputStream getInputStream()
    {
       // When data is set, each call returns a fresh stream over it. Otherwise the inherited
       // content stream itself is returned.
       if (data != null)
       {
          return new ByteArrayInputStream(data);
       }
       else
       {
          return content;
       }
    }

    /**
     * Returns the encoded form of this object.
     *
     * @return the encoded form of this object.
     *
     * @exception CMSException  if an encoding error occurs.
     */
    public byte[] getEncoded() throws CMSException
    {
       try
       {
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          DerCoder.encodeTo(toASN1Object(), os);
          return os.toByteArray();
       }
       catch (IOException ex)
       {
          throw new CMSException(ex.getMessage());
       }
    }

    /**
     * Returns the content octets of this object.
     *
     * @return the content octets of this object or null.
     *
     * @see #getEncoded()
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * Decodes the data object from it's encoded form.
     *
     * @param in    The InputStream containing the Data object.
     *
     * @exception CMSParsingException  If the data object is incorrectly
     *            encoded.
     * @exception IOException  Thrown if errors while reading occur.
     */
    public void decode(InputStream in) throws CMSParsingException,
                                              IOException
    {
      // The superclass parses the OCTET STRING. Its payload stream is then copied fully into data
      // so that it can be read repeatedly.
      super.decode(in);

      // If the superclass left content null, data is not changed.
      if (content != null) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          new StreamCopier(content, out).copyStream();
          data = out.toByteArray();
      }
   }

    /**
     * Decodes the data object from an ASN.1 object.
     * <p>
     * Decodes the data object from an ASN.1 presentation.
     * The ASN.1 has to contain the data content octets in an
     * ASN.1 OCTET STRING.
     *
     * @param object           contains the content octets of a Data object.
     *
     * @exception CMSParsingException Thrown if errors parsing the object occur.
     */
    public void decode(ASN1Object object) throws CMSParsingException
    {
       if (object == null) {
           throw new CMSParsingException("Cannot decode a null object!");
       }

       // The object is re-encoded and parsed by the stream decoder, so both decode paths share one
       // parser.
       byte[] encodedData = DerCoder.encode(object);

       if (encodedData == null) {
           throw new CMSParsingException("Parsing error!");
       }

       try
       {
          decode(new ByteArrayInputStream(encodedData));
       }
       catch (IOException ex)
       {
          throw new CMSParsingException(ex.getMessage());
       }
    }

    /**
     * Creates a Data object from a ASN1Object.
     * <p>
     * The ASN.1 has to contain the data content octets in an
     * ASN.1 OCTET STRING.
     *
     * @param obj  the content octets of this object.
     *
     * @exception CMSParsingException If the content octets are
     *            incorrectly encoded.
     * @see #Data()
     */
    public Data(ASN1Object obj) throws CMSParsingException
    {
       this();
       decode(obj);
    }

    /**
     * Creates a Data object from a content octet string and a block size.
     *
     * @param content  the content octets of this object or <code>null</code>
     *                if to generate a DataStream.
     * @param blockSize the size of the block the data should be encoded with.
     *
     * @see #Data()
     */
    public Data(byte[] content, int blockSize)
    {
       this();
       // The array is stored without copying, so later changes by the caller show up in the
       // encoding.
       this.data = content;
       this.blockSize = blockSize;
    }

    /**
     * Creates a Data object from a content octet string.
     *
     * @param content  the content octets of this object or <code>null</code>
     *                if to generate a DataStream.
     *
     * @see #Data()
     */
    public Data(byte[] content)
    {
       this();
       this.data = content;
    }

    /**
     * Creates a Data object from an InputStream.
     * <p>
     * The ASN.1 has to contain correct DER encoded data in an
     * ASN.1 OCTET STRING.
     *
     * @param in       InputStream containing a DER encoded Data object.
     *
     * @exception CMSParsingException  Thrown if errors parsing the object occur.
     * @see #Data()
     */
    public Data(InputStream in)
       throws CMSParsingException, IOException
    {
       this();
       decode(in);
    }

    /**
     * Creates an empty Data object.
     * A decoding or creation of the internal data content must be done later by
     * calling decode(ASN1Object) or decode(InputStream) before this object can
     * be used.
     */
    protected Data()
    {

    }

    /**
     * The data of this object.
     */
    byte[] data;
}
