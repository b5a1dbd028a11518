package io.flutter.view;

/** Stand-in for the Flutter engine's accessibility text attributes; no job here calls them. Called members only. */
public class AccessibilityBridge {
    /** A range of the text and the attribute type over it. */
    public static class StringAttribute {
        public int start;
        public int end;
        public Enum<?> type;
    }

    /** An attribute that gives the locale of its range. */
    public static class LocaleStringAttribute extends StringAttribute {
        public String locale;
    }
}
