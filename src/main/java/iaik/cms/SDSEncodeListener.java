package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

/**
 * Listener that is called before and after the signature calculation
 * of a SignedDataStream.
 **/
public abstract class SDSEncodeListener {

    /**
     * The SDSEncodeListener Output Stream.
     **/
    protected OutputStream outputStream_;

    /**
     * The SDSEncodeListener DigestAlgorithms.
     **/
    protected AlgorithmID [] digestAlgorithms_;

    /**
     * Some report can be given here.
     **/
    protected Object report_;


   /**
     * Sets the outputStream.
     **/
    public void setOutputStream (OutputStream outputStream) {
        // Stores the reference that is passed in; the stream is not copied.
        outputStream_ = outputStream;
    }

    /**
     * Sets the digestAlgorithms.
     **/
    public void setDigestAlgorithms (AlgorithmID [] digestAlgorithms) {
        digestAlgorithms_ = digestAlgorithms;
    }

    /**
     * Called with the stream before its signature is computed. Subclasses can leave results in
     * report_ for getReport.
     */
    protected abstract void beforeComputeSignature(SignedDataStream sds) throws CMSException;


    /**
     * Called with the same stream after the signature has been computed.
     */
    protected abstract void afterComputeSignature(SignedDataStream sds) throws CMSException;

    public Object getReport() {
        return report_;
    }

    public OutputStream getOutputStream() {
        return outputStream_;
    }

    public AlgorithmID [] getDigestAlgorithms() {
        return digestAlgorithms_;
    }
}
