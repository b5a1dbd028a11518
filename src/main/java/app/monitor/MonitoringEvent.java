/*
 * Event implementing PlaybackEvent that carries a type, a description and a map of extra fields.
 * Equality and hashing use all three.
 */
package app.monitor;

import java.util.Map;
import java.util.Objects;

/** Event with a type, a description and extra fields. */
public final class MonitoringEvent implements PlaybackEvent {
  public final String type;
  public final String description;
  public final Map<String, Object> fields;

  public MonitoringEvent(String type, String description, Map<String, Object> fields) {
    // A null map throws NullPointerException with the message "fields". type and description are
    // not checked.
    Objects.requireNonNull(fields, "fields");
    this.type = type;
    this.description = description;
    // The map is stored by reference, not copied.
    this.fields = fields;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MonitoringEvent)) {
      return false;
    }
    MonitoringEvent other = (MonitoringEvent) o;
    // type and description must be non-null here and in hashCode, because their methods are called
    // directly. Maps compare by their entries.
    return type.equals(other.type)
        && description.equals(other.description)
        && Objects.equals(fields, other.fields);
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    result = result * 31 + description.hashCode();
    return result * 31 + fields.hashCode();
  }

  @Override
  public String toString() {
    return "Event(type=" + type + ", description=" + description + ", fields=" + fields + ")";
  }
}
