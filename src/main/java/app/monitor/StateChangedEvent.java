/*
 * Event implementing PlaybackEvent that carries a state name and a message. Both are used directly
 * in equals, hashCode and toString.
 */
package app.monitor;

/** Event reporting a new monitoring state and its message. */
public final class StateChangedEvent implements PlaybackEvent {
  public final String state;
  public final String message;

  /**
   * Neither argument is checked. Both must be non-null for equals and hashCode, which call their
   * methods directly.
   */
  public StateChangedEvent(String state, String message) {
    this.state = state;
    this.message = message;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StateChangedEvent)) {
      return false;
    }
    StateChangedEvent other = (StateChangedEvent) o;
    return state.equals(other.state) && message.equals(other.message);
  }

  @Override
  public int hashCode() {
    return state.hashCode() * 31 + message.hashCode();
  }

  @Override
  public String toString() {
    return "StateChanged(state=" + state + ", message=" + message + ")";
  }
}
