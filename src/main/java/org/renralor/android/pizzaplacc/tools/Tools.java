package org.renralor.android.pizzaplacc.tools;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Általános tools együttes
 */
public class Tools {
    /**
     * Megnézi, hogy érvényes-e az email
     *
     * @param email
     *            a vizsgálandó email
     * @return érvényes-e a formátuma
     */
    public static boolean isEmailValid(String email) {
        // Requires a 2 to 4 letter final label, matched case-insensitively. A null email throws.
        // The pattern is compiled on every call.
        return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(email)
                .matches();
    }

    /**
     * Entry i replaces unicode.charAt(i), so both strings must keep the same order and at least
     * the same length.
     */
    private static final String plainAscii = "\ufffd?\u00e1\u00c9\u00e9\u00cd\u00ed\u00d3\u00f3\u00da\u00fa\ufffd?\u00e1\u00c9\u00e9\u00cd\u00ed\u00d3\u00f3\u00da\u00fa\ufffd?\u00e1\u00c9\u00e9\u00cd\u00ed\u00d6\u00f6\u00dc\u00fc\ufffd?\u00e1\u00d6\u00f6\ufffd?\u00e1\u00c9\u00e9\u00cd\u00ed\u00d6\u00f6\u00dc\u00fc\ufffd?\u00e1\u00d6\u00f6\u00dc\u00fc";

    /**
     * Fifty source characters, indexed as in the tables in the comments below.
     */
    private static final String unicode = "\u00C0\u00E0\u00C8\u00E8\u00CC\u00EC\u00D2\u00F2\u00D9\u00F9\u00C1\u00E1\u00C9\u00E9\u00CD\u00ED\u00D3\u00F3\u00DA\u00FA\u00C2\u00E2\u00CA\u00EA\u00CE\u00EE\u00D4\u00F4\u00DB\u00FB\u00C3\u00E3\u00D5\u00F5\u00C4\u00E4\u00CB\u00EB\u00CF\u00EF\u00D6\u00F6\u00DC\u00FC\u00C5\u00E5\u0150\u0151\u0170\u0171";

    /**
     * Megcseréli az ékezetes karaktereket a plainAscii táblázat azonos
     * pozíciójú karaktereire
     *
     * A forrás táblázat:
     *
     * 0 \u00C0 À 1 \u00E0 à 2 \u00C8 È 3 \u00E8 è 4 \u00CC Ì 5 \u00EC ì 6 \u00D2 Ò
     * 7 \u00F2 ò 8 \u00D9 Ù 9 \u00F9 ù 10 \u00C1 Á 11 \u00E1 á 12 \u00C9 É 13
     * \u00E9 é 14 \u00CD Í 15 \u00ED í 16 \u00D3 Ó 17 \u00F3 ó 18 \u00DA Ú 19
     * \u00FA ú 20 \u00C2 Â 21 \u00E2 â 22 \u00CA Ê 23 \u00EA ê 24 \u00CE Î 25
     * \u00EE î 26 \u00D4 Ô 27 \u00F4 ô 28 \u00DB Û 29 \u00FB û 30 \u00C3 Ã 31
     * \u00E3 ã 32 \u00D5 Õ 33 \u00F5 õ 34 \u00C4 Ä 35 \u00E4 ä 36 \u00CB Ë 37
     * \u00EB ë 38 \u00CF Ï 39 \u00EF ï 40 \u00D6 Ö 41 \u00F6 ö 42 \u00DC Ü 43
     * \u00FC ü 44 \u00C5 Å 45 \u00E5 å 46 \u0150 Ő 47 \u0151 ő 48 \u0170 Ű 49
     * \u0171 ű
     *
     * @param source
     *            az ékezetes sztring
     * @return a lecserélt karaktereket tartalmazó sztring
     */
    public static String ekezetCsere(String source) {
        if (source == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(source.length());
        boolean modified = false;
        for (int i = 0, length = source.length(); i < length; i++) {
            char character = source.charAt(i);

            // Characters up to 126 skip the lookup and are copied unchanged.
            int pos = character > 126 ? unicode.indexOf(character) : -1;

            if (pos > -1) {
                character = plainAscii.charAt(pos);
                modified = true;
            }
            result.append(character);
        }

        // Returns the same instance when nothing was replaced.
        if (!modified) {
            return source;
        }

        return result.toString();
    }

    /**
     * Same positions as unicode. For example, "Őz": 'Ő' is at index 46, which maps to 'O', giving
     * "Oz".
     */
    private static final String plainAsciiNA = "AaEeIiOoUuAaEeIiOoUuAaEeIiOoUuAaOoAaEeIiOoUuAaOoUu";

    /**
     * Megcseréli az ékezetes karaktereket a megfelelő ékezetes nélküliekre
     *
     * A fordítási táblázat:
     *
     * 0 \u00C0 À 1 \u00E0 à 2 \u00C8 È 3 \u00E8 è 4 \u00CC Ì 5 \u00EC ì 6 \u00D2 Ò
     * 7 \u00F2 ò 8 \u00D9 Ù 9 \u00F9 ù 10 \u00C1 Á 11 \u00E1 á 12 \u00C9 É 13
     * \u00E9 é 14 \u00CD Í 15 \u00ED í 16 \u00D3 Ó 17 \u00F3 ó 18 \u00DA Ú 19
     * \u00FA ú 20 \u00C2 Â 21 \u00E2 â 22 \u00CA Ê 23 \u00EA ê 24 \u00CE Î 25
     * \u00EE î 26 \u00D4 Ô 27 \u00F4 ô 28 \u00DB Û 29 \u00FB û 30 \u00C3 Ã 31
     * \u00E3 ã 32 \u00D5 Õ 33 \u00F5 õ 34 \u00C4 Ä 35 \u00E4 ä 36 \u00CB Ë 37
     * \u00EB ë 38 \u00CF Ï 39 \u00EF ï 40 \u00D6 Ö 41 \u00F6 ö 42 \u00DC Ü 43
     * \u00FC ü 44 \u00C5 Å 45 \u00E5 å 46 \u0150 Ő 47 \u0151 ő 48 \u0170 Ű 49
     * \u0171 ű
     *
     * @param source
     *            az ékezetes sztring
     * @return az ékezetektől mentesített sztring
     */
    public static String ekezetNelkul(String source) {
        if (source == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(source.length());
        boolean modified = false;
        for (int i = 0, length = source.length(); i < length; i++) {
            char character = source.charAt(i);

            int pos = character > 126 ? unicode.indexOf(character) : -1;

            if (pos > -1) {
                character = plainAsciiNA.charAt(pos);
                modified = true;
            }
            result.append(character);
        }

        if (!modified) {
            return source;
        }

        return result.toString();
    }

    /**
     * Konvertálás UTF8-al
     *
     * @param original
     *            az eredeti karakterlánc
     * @return a konvertált karakterlánc
     */
    public static ByteBuffer convertToUtf8(String original) {
        try {
            // The returned buffer holds bytes only up to its limit, so read with remaining(), not
            // array().length. Returns null on failure.
            Charset charset = Charset.forName("UTF-8");
            return charset.encode(original);
        } catch (Exception e) {
            // Ignored
        }
        return null;
    }

    /**
     * Listát karakterlánccá összeillesztő metódus
     *
     * @param delim
     *            az elválasztó sztring
     * @param objects
     *            a konkatenálandó objektumok listája
     * @return A végeredment sztring
     */
    public static String implode(String delim, List<?> objects) {
        // index only marks the first element, so no delimiter is written before it. An empty list
        // gives "", and a null element throws.
        StringBuilder output = new StringBuilder();
        int index = 0;
        for (Object object : objects) {
            if (index == 0) {
                index = 1;
            } else {
                output.append(delim);
            }
            output.append(object.toString());
        }
        return output.toString();
    }

    /**
     * Tömböt karakterlánccá összeillesztő metódus
     *
     * @param delim
     *            az elválasztó sztring
     * @param objects
     *            a konkatenálandó objektumok tömbje
     * @return A végeredment sztring
     */
    public static <T> String implode(String delim, T[] objects) {
        // Same rules as the List version: no leading delimiter, "" when empty, and a null element
        // throws.
        StringBuilder output = new StringBuilder();
        int index = 0;
        for (T object : objects) {
            if (index == 0) {
                index = 1;
            } else {
                output.append(delim);
            }
            output.append(object.toString());
        }
        return output.toString();
    }

    /**
     * Webview-be HTML tartalom beadása
     *
     * @param webview
     *            a feltöltendő webview
     * @param content
     *            a feltöltendő HTML tartalom
     */
    public static void setWebviewContent(WebView webview, String content) {
        // content is inserted as-is, so it must already be HTML. The meta tag and the "utf-8"
        // argument keep non-ASCII text intact.
        webview.loadDataWithBaseURL(null, "<html><head>" + "<META HTTP-EQUIV='Content-Type' CONTENT='"
                + "text/html; charset=UTF-8'>" + "</head><body>" + content + "</body></html>", "text/html", "utf-8",
                null);
    }

    /**
     * MD5 generálásához string
     *
     * @param input
     *            az md5-al ellátandó string
     * @return az eredemény
     */
    public static String md5(String input) {
        String md5 = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(input.getBytes());

            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Two hex digits a byte, so 0x0a becomes "0a" and the result is always 32 characters.
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));

            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Ignored
            e.printStackTrace();
        }

        return md5;
    }

    private static final String allowedCharacters = "'\"\u00f6\u00d6\u00fc\u00dc\u00f3\u00d3\u0171\u0170\u0151\u0150\u00fa\u00da\u00e1\u00c1\u00e9\u00c9\u00ed\u00cd-_@/\\~[]{}()!?&#<>$\u00df|*+:%=;., \r\n";
    private static Set<Character> allowedSet = new TreeSet<Character>();

    /**
     * A nem megjeleníthető karakterek eltávolítása
     *
     * @param input
     *            a bemeneti karakterlánc
     * @return a kimeneti karakterlánc
     */
    public static String removeUnprintable(String input) {
        // Filled on the first call. Afterwards, only the characters listed in allowedCharacters
        // are in the set.
        if (allowedSet.isEmpty()) {
            for (int i = 0; i < allowedCharacters.length(); i++) {
                char datum = allowedCharacters.charAt(i);
                allowedSet.add(datum);
            }
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0, length = input.length(); i < length; i++) {
            char chr = input.charAt(i);

            // ASCII letters and digits always pass. Anything else is kept only if listed, so tab
            // is dropped while CR and LF are kept. A null input throws.
            if (((chr >= 'a') && (chr <= 'z')) || ((chr >= 'A') && (chr <= 'Z')) || ((chr >= '0') && (chr <= '9'))) {
                result.append(chr);
            } else {
                if (allowedSet.contains(chr)) {
                    result.append(chr);
                }
            }
        }

        return result.toString();
    }

    /**
     * Ha valamelyik stringet NULL-ra állítottuk, akkor ezt visszaállítjuk ""-re
     *
     * @param object
     *            a bemeneti objektum
     */
    public static void removeNullStrings(Object object) {
        // getFields returns only public fields, including inherited and static ones. Fields that
        // cannot be set, such as final ones, are skipped silently.
        Field fields[] = object.getClass().getFields();

        for (Field field : fields) {
            Class<?> clazz = field.getType();
            if (String.class.isAssignableFrom(clazz)) {
                try {
                    if (field.get(object) == null) {
                        field.set(object, "");
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A TextView szövegében a megadott rész első előfordulásának kattinthatóvá
     * tétele.
     *
     * @param view
     *            a TextView amelynek egy része kattinthatóvá válik
     * @param clickableText
     *            a kattinthatóvá teendő szövegrész
     * @param listener
     *            a kattintási esemény kezelője
     */
    public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
        CharSequence text = view.getText();
        String originalText = text.toString();
        ClickSpan clickSpan = new ClickSpan(listener);

        // Only the first occurrence is made clickable. An empty clickableText matches at 0 and
        // gives a zero-length span.
        int startIndex = originalText.indexOf(clickableText);
        int endIndex = startIndex + clickableText.length();

        if (startIndex == -1) {
            return;
        }

        // An already spannable text is changed in place without calling setText.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(clickSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString spannedString = SpannableString.valueOf(text);
            spannedString.setSpan(clickSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannedString);
        }

        MovementMethod m = view.getMovementMethod();
        // Any other movement method is replaced with LinkMovementMethod, which dispatches taps to
        // clickable spans.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
