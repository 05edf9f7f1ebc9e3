/*
 * Matrix exception carrying an error code, a severity and its root cause, which getCause returns.
 * Severity values other than 1, 2 or 3 make isWarning, isSevere and isFatal all false.
 */
package com.lanvebex.vplmposadminservices.cloud;

import matrix.util.MatrixException;

public class CloudException extends MatrixException {
  public static final int WARNING = 1;
  public static final int SEVERE = 2;
  public static final int FATAL = 3;

  private int _code;
  private int _severity;
  private Throwable _root_cause;
  
  public CloudException (int severity, String msg, Throwable root_cause, int code) {
    // When a cause is given, its message is appended: msg Bind failed with cause message timeout
    // gives Bind failed - Reason: timeout.
    super(root_cause==null? msg : new StringBuffer(msg).append(" - Reason: ").append(root_cause.getMessage()).toString());
    _code = code;
    _severity = severity;
    _root_cause = root_cause;
  }

  public CloudException (int severity, Throwable root_cause, int code) {
    super(root_cause);
    _code = code;
    _severity = severity;
    _root_cause = root_cause;
  }
  
  public int getErrorCode() {
    return _code;
  }

  @Override
  public Throwable getCause() {
    return _root_cause;
  }
  
  public boolean isWarning() {
    return _severity == WARNING;
  }
  
  public boolean isSevere() {
    return _severity == SEVERE;
  }
  
  public boolean isFatal() {
    return _severity == FATAL;
  }
  
  public int getSeverity() {
    return _severity;
  }

}
