// Stand-in for the maker's (IAIK) class iaik.utils.InternalErrorException,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

/**
 * Unchecked exception signalling an internal error that should not occur.
 */
public class InternalErrorException extends RuntimeException {

  /**
   * Creates an InternalErrorException with the given message.
   *
   * @param message the error message
   */
  public InternalErrorException(String message) {
    super(message);
  }

  /**
   * Creates an InternalErrorException with the given message and cause.
   *
   * @param message the error message
   * @param cause the exception that caused this error
   */
  public InternalErrorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates an InternalErrorException for the given cause.
   *
   * @param cause the exception that caused this error
   */
  public InternalErrorException(Throwable cause) {
    super(cause);
  }
}
