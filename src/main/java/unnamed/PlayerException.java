/*
 * A checked IOException subtype whose four constructors pass an optional message and cause
 * straight to IOException.
 */
package unnamed;

import java.io.IOException;

public class PlayerException extends IOException {
  public PlayerException() {}

  public PlayerException(String message) {
    super(message);
  }

  public PlayerException(String message, Throwable cause) {
    super(message, cause);
  }

  public PlayerException(Throwable cause) {
    super(cause);
  }
}
