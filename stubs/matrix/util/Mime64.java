package matrix.util;

import java.io.IOException;
import java.util.Base64;

/**
 * STAND-IN for the PLM server's base64 codec (matrix.util.Mime64), which can't be had here: hands
 * on to java.util.Base64.
 */
public class Mime64 {

  /** @throws IOException when the text is not base64 */
  public static byte[] decode(String sText) throws IOException {
    try {
      return Base64.getDecoder().decode(sText);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
