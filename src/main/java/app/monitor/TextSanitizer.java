/*
 * Holds text helpers: a truncator that strips NUL characters, and patterns for phone-like and
 * email-like strings.
 */
package app.monitor;

import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public abstract class TextSanitizer {
   /**
    * PHONE_PATTERN also matches the empty string, since every character in it is optional.
    */
   public static final Pattern PHONE_PATTERN = Pattern.compile("^[+0-9(). -]*$");
   public static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

   // Removes NUL characters before truncating; a null result becomes an empty string.
   public static final String sanitize(String text, int maxLength) {
      String result;
      if (text != null) {
         // For example, 'ab\0cd' with maxLength 3 gives 'abc'; a negative maxLength makes take
         // throw.
         result = StringsKt.take(text.replace("\0", ""), maxLength);
      } else {
         result = null;
      }

      if (result == null) {
         return "";
      }

      return result;
   }
}
