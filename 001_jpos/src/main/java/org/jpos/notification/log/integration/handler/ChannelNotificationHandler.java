package org.jpos.notification.log.integration.handler;

import java.time.LocalDateTime;
import java.util.List;

import org.jpos.iso.BaseChannel;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationType;
import org.jpos.util.LogEvent;

/**
 * Turns channel log events into alert notifications when the event's text mentions a refused
 * connection or a peer disconnect.
 */
public class ChannelNotificationHandler implements LogEventNotificationHandler {

  private static final List<String> messages = List.of("Connection refused", "connection-refused", "peer-disconnect");

  @Override
  public boolean process(final List<Notification<LogEvent>> ls, final LogEvent ev) {
    if (ev.getSource() instanceof BaseChannel && isNotifiable(ev)) {
      ls.add(new Notification<LogEvent>()
          .setTimestamp(LocalDateTime.now())
          .setType(NotificationType.ALERT)
          .setComponent(ev.getRealm())
          .setCode("channel-log")
          .setData(ev));
      return true;
    }
    return false;
  }

  /**
   * Matches on the full rendered event text, so any payload entry containing one of the phrases
   * qualifies; the match is case-sensitive.
   */
  private boolean isNotifiable(final LogEvent ev) {
    final String row = ev.toString();
    return messages.stream().anyMatch(row::contains);
  }
}
