package com.lanvebex.vplmsecurity.model;

import com.lanvebex.plmsecurity.util.Logger;

/**
 * Base of the objects that trace their work through their own logger.
 */
public abstract class PLMTraceableObject {

  /** @return the logger of the object */
  protected abstract Logger trace();

  public boolean isTraceOn() {
    return trace().isTracing(1);
  }

  protected void traceIn(String sMethod) {
    trace().traceText(">> " + sMethod);
  }

  protected void traceOut() {
    trace().traceText("<<");
  }

  protected void traceOut(String sMsg, Exception e) {
    trace().traceText(new StringBuffer("<< ").append(sMsg).append(" FAILED: ").append(e).toString());
  }

  protected void debug(String sMsg) {
    trace().traceText(sMsg);
  }
}
