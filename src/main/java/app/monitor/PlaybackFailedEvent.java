/*
 * Event implementing PlaybackEvent that carries a failure message. Equality, hash and text depend
 * only on that message.
 */
package app.monitor;

import java.util.Objects;

/** Event reporting that playback failed. */
public final class PlaybackFailedEvent implements PlaybackEvent {
  public final String message;

  public PlaybackFailedEvent(String message) {
    // Rejecting null here lets hashCode call message.hashCode without a check.
    Objects.requireNonNull(message, "message");
    this.message = message;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PlaybackFailedEvent)) {
      return false;
    }
    PlaybackFailedEvent other = (PlaybackFailedEvent) o;
    return Objects.equals(message, other.message);
  }

  @Override
  public int hashCode() {
    return message.hashCode();
  }

  @Override
  public String toString() {
    return "PlaybackFailed(message=" + message + ")";
  }
}
