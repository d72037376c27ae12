package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Administration class for message digest algorithms and results. 
 */
class MessageDigestList extends Vector {
  
    private final SignedDataStream signedDataStream;

  /**
   * Compute all contained message digests for given data.
   * @param data The data for which the message digests are computed.
   */  
  void computeDigests(byte[] data) throws NoSuchAlgorithmException { 
    MessageDigestEntry messageDigest = null; 
    for (int i=0; i<elementCount; i++) {
      messageDigest = (MessageDigestEntry)elementData[i];
      MessageDigest digestEngine;
      try {  
          digestEngine = signedDataStream.securityProvider_.getMessageDigest(messageDigest.algorithmID); 
      }
      catch (Exception ex) {
          throw new NoSuchAlgorithmException("No MessageDigest implementation for " + 
        		  messageDigest.algorithmID.getAlgorithm().getName());
      } 
      messageDigest.digest = digestEngine.digest(data);
    }
  }
  
  /**
   * Create a digest input stream using all message digest algorithms contained in this digest list.
   * @param inputStream The stream to digest.
   * @param forceDigests Should the digest be created even if there is already a result?
   * @return The digest input stream.
   */
  InputStream digestStream(InputStream inputStream, boolean forceDigests) throws NoSuchAlgorithmException { 
    MessageDigestEntry messageDigest = null;
    for (int i=0; i<elementCount; i++) {
      messageDigest = (MessageDigestEntry)elementData[i];
      if (forceDigests || (messageDigest.messageDigest == null)) {
    	  try {  
    		  messageDigest.messageDigest = signedDataStream.securityProvider_.
    		  					getMessageDigest(messageDigest.algorithmID);
    	  }
    	  catch (Exception ex) {
    		  throw new NoSuchAlgorithmException("No MessageDigest implementation for " + 
    				  messageDigest.algorithmID.getAlgorithm().getName());
    	  }
    	  
    	  inputStream = new DigestInputStream(inputStream, messageDigest.messageDigest); 
      }      
    }
    return inputStream;
  } 
  
  
  /** 
   * Adds all MessageDigest algorithms in array to this MessageDigestList
   * if they are not already present.
   *
   * @param messageDigests The message digest algorithms to add.
   */
  void addAllIfAbsent (AlgorithmID[] messageDigests) { 
    for (int i=0; i<messageDigests.length; i++) addIfAbsent(messageDigests[i]);
  }

  /**
   * Updates the given message digest entry with the given digest data.
   *
   * @param messageDigest The message digest algorithm to update.
   * @param digest The digest to set for the given algorithm.
   */
  void update (AlgorithmID messageDigest, byte[] digest) throws NoSuchAlgorithmException { 
    find(messageDigest).setDigest(digest); 
  } 


  /**
   * Get the algorithm ids of all contained message digests.
   * @return The algorithm ids of the message digests.
   */
  AlgorithmID[] getAlgorithmIDs () {
    AlgorithmID[] algorithmIDs = new AlgorithmID[elementCount];
    for (int i=0; i<elementCount; i++) algorithmIDs[i] = ((MessageDigestEntry)elementData[i]).algorithmID;
    return algorithmIDs;
  }



  /**
   * Get the index of the MessageDigestEntry for the given algorithm.
   * @param messageDigest The algorithm to search for.
   * @return The index of the matching MessageDigestEntry, or -1 if there is none.
   */
  private int indexOf (AlgorithmID messageDigest) {
    for (int i=0; i<elementCount; i++)
    	if ( ((MessageDigestEntry)elementData[i]).equals(messageDigest) )  return i;
    return -1;
  }
    
  /**
   * Finds the MessageDigestEntry for the given AlgorithmID in this list.
   * @param algorithm The AlgorithmID to search for.
   * @return The MessageDigestEntry for the given AlgorithmID.
   * @exception NoSuchAlgorithmException Entry not found.
   */ 
  private MessageDigestEntry find (AlgorithmID algorithm) throws NoSuchAlgorithmException {
    MessageDigestEntry entry;
    for (int i=0; i<elementCount; i++) {
    	if ( (entry = (MessageDigestEntry)elementData[i]).equals(algorithm) ) return entry;
    }
    throw new NoSuchAlgorithmException("No such MessageDigest: "+algorithm.getName());
  }
    
    
  /**
   * Get the message digests created for the given message digest algorithm.
   * @param algorithm The algorithm id of the requested digest.
   * @return The digest creates for the given algorithm.
   * @exception NoSuchAlgorithmException No such message digest algorithm contained in this message digest list.
   */
  byte[] getDigest (AlgorithmID algorithm) throws NoSuchAlgorithmException {
    return find(algorithm).getDigest();
  }
    
  /**
   * Query, if the given message digest algorithm is contained in this message digest list.
   * @param algorithm The algorithm to search for.
   * @return Is the given algorithm contained in this message digest list?
   */  
  boolean contains (AlgorithmID algorithm) {
    try { 
    	find(algorithm); return true; 
    } 
    catch (Exception x) { 
    	return false; 
    }
  }
    
  
  /**
   * Put the given message digest.
   * @param algorithm The algorithm of the message digest to put.
   * @param digest digest result for the given algorithm.
   */
  void put (AlgorithmID algorithm, byte[] digest) {
    MessageDigestEntry messageDigest = new MessageDigestEntry(signedDataStream, algorithm, digest);
    int index = indexOf(algorithm);
        
    if (index == -1)  this.addElement(messageDigest);
    else              this.setElementAt(messageDigest, index);
  }
    
    
  /** 
   * Adds message digest algorithm to this MessageDigestList
   * if it is not already present.
   *
   * @param messageDigest The algorithm id to add.
   * @return true if the algorithm was added, false if it was already present.
   */
  boolean addIfAbsent (AlgorithmID messageDigest) {
    if (!contains(messageDigest)) { 
      this.addElement(new MessageDigestEntry(signedDataStream, messageDigest));
      return true; 
    }
    return false;
  }


  /**
   * Creates a new message digest list.
   */
  MessageDigestList (SignedDataStream signedDataStream, AlgorithmID[] messageDigests) {
    this.signedDataStream = signedDataStream;
    addAllIfAbsent(messageDigests);
  }  

  /**
   * Creates a new message digest list.
   */
  MessageDigestList (SignedDataStream signedDataStream) {
    this.signedDataStream = signedDataStream;
  }  
  
}
