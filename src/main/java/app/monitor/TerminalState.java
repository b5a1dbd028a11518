/*
 * Immutable record of how a monitoring run ended: a state name, a user-facing message and an event
 * type. AudioFocusListener, PlaybackWatchdog, RecordingConfigCallback and SystemEventReceiver each
 * build one to pass to stopWithEvent.
 */
package app.monitor;

import java.util.Objects;

/** Final state of a monitoring run with its message and event type. */
public final class TerminalState {
  public final String state;
  public final String message;
  public final String eventType;

  public TerminalState(String state, String message, String eventType) {
    this.state = state;
    this.message = message;
    this.eventType = eventType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TerminalState)) {
      return false;
    }
    TerminalState other = (TerminalState) o;
    // state and eventType must be non-null, because their equals and hashCode are called directly.
    return state.equals(other.state)
        && Objects.equals(message, other.message)
        && eventType.equals(other.eventType);
  }

  @Override
  public int hashCode() {
    int result = state.hashCode();
    result = result * 31 + message.hashCode();
    return result * 31 + eventType.hashCode();
  }

  @Override
  public String toString() {
    return "TerminalState(state=" + state + ", message=" + message + ", eventType=" + eventType + ")";
  }
}
