/*
 * Transaction participant that removes the trace id field from the ISOMsg the context holds under
 * a configured key, default SS_RESPONSE. It does this on both commit and abort.
 */
package org.jpos.trace;

import java.io.Serializable;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;
import org.jpos.transaction.ProtectDebugInfo;

public class RemoveTraceIDFromResponseParticipant extends ProtectDebugInfo {

  private String field;

  @Override
  public int prepare(final long id, final Serializable o) {
    return PREPARED | READONLY;
  }

  @Override
  public int prepareForAbort(final long id, final Serializable o) {
    return PREPARED | READONLY;
  }

  @Override
  public void commit(final long id, final Serializable o) {
    wipe((Context) o);
  }

  @Override
  public void abort(final long id, final Serializable o) {
    wipe((Context) o);
  }

  private void wipe(final Context ctx) {
    // A missing key or a value that is not an ISOMsg leaves everything unchanged.
    final Object toClean = ctx.get(field);
    if (toClean instanceof ISOMsg) {
      TraceIdGenerator.cleanTraceId((ISOMsg) toClean);
    }
  }

  @Override
  public void setConfiguration(final Configuration cfg) throws ConfigurationException {
    super.setConfiguration(cfg);
    this.field = cfg.get("response", "SS_RESPONSE");
  }
}
