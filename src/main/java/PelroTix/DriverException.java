package PelroTix;

import java.sql.SQLException;

/** Every error the core raises: bad SQL, an unknown name, a missing input, a server's refusal. */
public class DriverException extends SQLException {
  public DriverException(String message) {
    super(message);
  }

  public DriverException(String message, Throwable cause) {
    super(message, cause);
  }
}
