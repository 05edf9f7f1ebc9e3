package matrix.util;

/**
 * STAND-IN for the PLM server's error (matrix.util.MatrixException), which can't be had here.
 */
public class MatrixException extends Exception {

  public MatrixException(String sMsg) {
    super(sMsg);
  }

  public MatrixException(Throwable cause) {
    super(cause);
  }
}
