package com.seldato.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.util.Patterns;

import com.seldato.general.UplayData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some extra utils
 *
 */

public class Utils {
    // ====================================================================================================
    // Constants
    // ====================================================================================================
    public static final int USERNAME_MIN_LEN = 3;
    // starts with a letter, 3 to 15 characters, must not begin with "ubi_" nor end with "_ubi"
    public static final String USERNAME_PATTERN = "^(?!ubi_)([a-zA-Z][a-zA-Z0-9_\\.-]{2,14})(?<!_ubi)$";

    // ====================================================================================================
    // Public Methods
    // ====================================================================================================

    public static boolean ContainsIllegalCharacters(String str) {
        // Each character is checked together with the next one, so a surrogate pair is judged as
        // one code point. The last character gets 0 as its partner. Empty input returns false.
        boolean illegal = false;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            char d = 0;
            if (i < len - 1) d = str.charAt(i + 1);
            if (isCharacterIllegal(c, d) == true) {
                illegal = true;
                break;
            }
        }
        return illegal;
    }

    /**
     * Copies until end of stream in 1024-byte chunks. A read or write exception ends the copy
     * and is passed on to the caller, and neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){ throw ex; }
    }

    /**
     * A stringLen of zero or less returns an empty string.
     */
    public static String GenerateRandomString(int stringLen) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int N = chars.length();
        String result = new String();
        for (int i = 0; i < stringLen; i++) {
            result = result + chars.charAt((int) ((Math.random() * N) % N));
        }
        return result;
    }

    /**
     * Keeps only characters that US-ASCII can encode and isCharacterIllegal accepts. Everything
     * else is dropped, not replaced.
     */
    public static String eliminateNonLatinCharacters(String str) {
        if (asciiEncoder == null)  asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        int len = str.length();
        int Ind = 0;
        char[] chArray = str.toCharArray();

        char c;
        char d;
        // One spare slot, so the trailing 0 fits even when every character is kept. The returned
        // String covers only the first Ind characters.
        char[] newArray = new char[len + 1];

        for (int i = 0; i < len; i++) {
            c = chArray[i];
            if (asciiEncoder.canEncode(c)) {
                d = 0;
                if (i < len - 1) d = chArray[i + 1];
                if (isCharacterIllegal(c, d) == false) {
                    newArray[Ind++] = c;
                }
            }
        }
        newArray[Ind] = 0;
        return new String(newArray, 0, Ind);
    }

    /**
     * d is the character after c, or 0 when c is last. A high surrogate with no following
     * character is never rejected.
     */
    public static boolean isCharacterIllegal(char c, char d) {
        boolean illegal = false;
        int codePoint;
        // high surrogate range: U+D800 to U+DBFF
        if ((Character.MIN_HIGH_SURROGATE <= c && c <= Character.MAX_HIGH_SURROGATE) && d != 0) {
            // Rebuilds the code point from the pair. Example: U+D83D, U+DE00 gives 61 * 1024 + 512
            // + 65536 = 128512 (0x1F600), which is inside the rejected range.
            codePoint = (c - Character.MIN_HIGH_SURROGATE) * 1024 + (d - Character.MIN_LOW_SURROGATE) + Character.MIN_SUPPLEMENTARY_CODE_POINT;
            if (codePoint >= 118784 && // 0x1D000 - first code point of the rejected range outside BMP
                    codePoint <= 128895 // 0x1F77F - last code point of Symbols outside BMP
                    ) {
                illegal = true;
            }
        } else {
            // U+20E3 COMBINING ENCLOSING KEYCAP after any character
            if (d == '\u20e3') {
                illegal = true;
                /*
            U+2100 to U+27FF (letter-like symbols, arrows, mathematical and technical symbols, dingbats and related blocks)
                */
            } else if (('\u2100' <= c && c <= '\u27ff') ||
                    /* U+2B05 to U+2B07 (Miscellaneous Symbols and Arrows: leftwards, up, down black arrows) */
                    ('\u2b05' <= c && c <= '\u2b07') ||
                    /* U+2934 to U+2935  (Supplemental Arrows-B) */
                    ('\u2934' <= c && c <= '\u2935') ||
                    /* U+3297 to U+3299 (circled ideographs) */
                    ('\u3297' <= c && c <= '\u3299') ||
                    /* U+00A9 & U+00AE (Latin 1 supplement, (C) & (R)) */
                    (c == '\u00a9' || c == '\u00ae') ||
                    /* U+303D PART ALTERNATION MARK */
                    c == '\u303d' ||
                    /* other symbols: 	U+3030 WAVY DASH, U+2B55 HEAVY LARGE CIRCLE, U+2B1C WHITE LARGE SQUARE,
                                        U+2B1B BLACK LARGE SQUARE, U+2B50 WHITE MEDIUM STAR  */
                    c == '\u3030' || c == '\u2b55' || c == '\u2b1c' || c == '\u2b1b' || c == '\u2b50') {
                illegal = true;
            }
        }
        return illegal;
    }

    public static boolean isEFGS(String country) {
        // Exact, case-sensitive match on the four codes. A null argument throws.
        return country.equals("en") || country.equals("fr") || country.equals("de") || country.equals("es");
    }

    public static boolean isPureAscii(String v) {
        if (asciiEncoder == null)  asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        boolean b = asciiEncoder.canEncode(v);
        if (b == true) {
            if (ContainsIllegalCharacters(v) == false) {
                b = true;
            } else b = false;
        }
        return b;
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    public static boolean isStrEmpty(String s) {
        if (s != null) s = s.trim();
        return (s == null || s.length() == 0);
    }

    public static boolean isValidEmail(String email) {
        if (isStrEmpty(email)) return false;
        email = email.trim();
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        // Any non-empty string passes, including one of only spaces.
        return password != null && password.length() != 0;
    }

    public static boolean isValidUsername(String username) {
        // Examples: "a1b" matches. "ubi_abc", "abc_ubi", "1abc" and any name over 15 characters do
        // not.
        if (username != null && username.length() >= USERNAME_MIN_LEN) {
            Pattern pattern = Pattern.compile(Utils.USERNAME_PATTERN);
            Matcher matcher = pattern.matcher(username);
            return matcher.matches();
        } else return false;
    }

    public static int memorySize() {
        int memory = 0;
        if (UplayData.INSTANCE != null && !UplayData.INSTANCE.isActivityFinishing()) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) UplayData.INSTANCE.getCurrentActivity()
                    .getSystemService(Activity.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Whole MiB, truncated: 1,610,612,736 bytes available gives 1536. Returns 0 when there
            // is no UplayData instance or its activity is finishing.
            memory = (int) (mi.availMem / 1024L / 1024L);
        }
        return memory;
    }

    // ====================================================================================================
    // Members
    // ====================================================================================================

    private static CharsetEncoder asciiEncoder = null;

}
