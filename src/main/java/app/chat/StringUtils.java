/*
 * Collects static string helpers with no state: validation, URL and JSON encoding of maps, lists
 * and arrays, random hex, file-size labels, and accent-free lowercase keys.
 */
package app.chat;

import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        // Whitespace-only strings count as empty, and null is checked first so trim is never
        // called on it.
        return str != null && !str.trim().isEmpty();
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static String urlEncode(String s) {
        try {
            // Uses form encoding, so a space becomes "+"; UTF-8 is always available, so the
            // checked exception is rethrown as unchecked.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public static String mapToJson(Map<?, ?> rawParameters) {
        JSONObject json = new JSONObject(rawParameters);
        return json.toString();
    }

    public static String toQueryString(Map<?, ?> map) {
        StringBuilder string = new StringBuilder();
        for (Map.Entry<?, ?> pair : map.entrySet()) {
            // The separator goes before every pair except the first, so a="x y", b="1" gives
            // "a=x+y&b=1" in the map's iteration order.
            if (string.length() > 0) {
                string.append("&");
            }
            String key = pair.getKey().toString();
            String value = pair.getValue().toString();
            string.append(String.format("%s=%s", urlEncode(key), urlEncode(value)));
        }
        return string.toString();
    }

    public static String keysAsString(Map<String, String> map) {
        String[] array = new String[map.size()];
        int index = -1;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Starting index at -1 and pre-incrementing fills positions 0 to size-1, giving output
            // such as "[k1, k2]".
            array[++index] = entry.getKey();
        }
        return Arrays.toString(array);
    }

    public static String keysToJson(Map<String, String> inputMap) {
        JSONArray array = new JSONArray();
        for (String key : inputMap.keySet()) {
            array.put(key);
        }
        return array.toString();
    }

    public static String arrayToJson(String[] input) {
        return new JSONArray(Arrays.asList(input)).toString();
    }

    public static String listToJson(List<?> input) {
        String[] array = new String[input.size()];
        for (int i = 0; i < input.size(); i++) {
            // String.valueOf turns null elements into the text "null", so the array holds only
            // strings.
            array[i] = String.valueOf(input.get(i));
        }
        return new JSONArray(Arrays.asList(array)).toString();
    }

    public static String randomHex(int length) {
        Random rng = new Random();
        StringBuffer hexChars = new StringBuffer();
        while (hexChars.length() < length) {
            // toHexString drops leading zeros, so each chunk adds 1 to 8 characters; chunks are
            // appended until length is reached, and then the result is trimmed.
            hexChars.append(Integer.toHexString(rng.nextInt()));
        }
        return hexChars.toString().substring(0, length);
    }

    public static String formatFileSize(long size) {
        DecimalFormat df1 = new DecimalFormat("0");
        // Sizes below 1 MiB show whole KB rounded up, so 1,500 bytes (1.46 KB) gives "2 KB". MB
        // and GB show one decimal, and 1 TiB or more gives an empty string.
        if (size < 1048576f) {
            df1.setRoundingMode(RoundingMode.CEILING);
            float temp = (float) size / 1024f;
            return df1.format(temp) + " KB";
        } else if (size < 1073741824f) {
            float temp = (float) size / 1048576;
            return new DecimalFormat("0.0").format(temp) + " MB";
        } else if (size < 1099511627776f) {
            float temp = (float) size / 1073741824;
            return new DecimalFormat("0.0").format(temp) + " GB";
        } else {
            return "";
        }
    }

    public static <T> T[] concatArrays(T[] first, T[] second) {
        // copyOf keeps the runtime element type of first, so the result has first's component
        // type.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String joinQuoted(String[] elements) {
        List<String> elementList = Arrays.asList(elements);
        if (elementList.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = elementList.iterator();
            // Every element gets quotes, with a comma and space between elements, so a and b give
            // "a", "b" with the quotes included.
            sb.append('"');
            sb.append(it.next());
            sb.append('"');
            while (it.hasNext()) {
                sb.append(", \"");
                sb.append(it.next());
                sb.append('"');
            }
            return sb.toString();
        }
    }

    public static String stripAccents(String toBeNormalized) {
        String normalized = "";
        try {
            // Lowercases with Locale.US, then NFD splits accents into combining marks, which are
            // removed. Dotless ı has no decomposition, so it is mapped to i, and "Çağrı" becomes
            // "cagri". A null input is caught and gives an empty string.
            normalized = toBeNormalized.toLowerCase(Locale.US);
            Pattern pattern = Pattern.compile("\\p{Mn}");
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD);
            normalized = pattern.matcher(normalized).replaceAll("");
            normalized = normalized.replace('\u0131', 'i');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return normalized;
    }
}
