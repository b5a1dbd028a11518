package app.monitor;

import app.runtime.CaregiverConfig;
import app.text.StringHelpers;

public abstract class TextSanitizer {
   /**
    * Accepts the empty string, plus digits, +, (, ), dot, space and hyphen only.
    */
   public static final CaregiverConfig PHONE_PATTERN = new CaregiverConfig("^[+0-9(). -]*$");
   public static final CaregiverConfig EMAIL_PATTERN = new CaregiverConfig("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

   // Removes NUL characters before truncating; a null result becomes an empty string.
   public static final String sanitize(String text, int maxLength) {
      String result;
      if (text != null) {
         result = StringHelpers.truncate(text.replace("\0", ""), maxLength);
      } else {
         result = null;
      }

      if (result == null) {
         return "";
      }

      return result;
   }
}
