/*
 * Stand-in for MuPDF's MuPDFCore (com.artifex.mupdfdemo). No registry serves MuPDF and a renderer
 * is not rebuilt. This reads the PDF's objects itself: it counts the pages by walking the page
 * tree (also inside compressed object streams), checks a user or owner password with the standard
 * security handler (revisions 2-4: MD5/RC4/AES-128; 5-6: SHA-2/AES-256) and then decrypts the
 * streams, and finds text as far as it stands as plain strings in the pages' content streams
 * (glyphs in custom font encodings are not read).
 */
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MuPDFCore {

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final byte[] PAD = bytes("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A");

    private final String pdf; // the file's bytes, one char per byte
    private final Map<Integer, String> objects = new TreeMap<>();
    private final Map<Integer, Integer> gens = new HashMap<>();
    private final List<String> pages = new ArrayList<>();
    private final Map<Integer, String> pageTexts = new HashMap<>();
    private final Map<String, String> encryption;
    private boolean locked;
    private byte[] key; // the file key, once a password opened the document

    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        pdf = new String(buffer, StandardCharsets.ISO_8859_1);
        if (!pdf.substring(0, Math.min(1024, pdf.length())).contains("%PDF-")) {
            throw new Exception("not a PDF document");
        }
        readObjects();
        findPages();
        Matcher m = Pattern.compile("/Encrypt\\s+(\\d+)\\s+\\d+\\s+R").matcher(pdf);
        encryption = m.find() ? readEncryption(objects.get(Integer.valueOf(m.group(1)))) : null;
        locked = encryption != null && !authenticatePassword("");
    }

    public int countPages() {
        return pages.size();
    }

    public boolean needsPassword() {
        return locked;
    }

    public boolean authenticatePassword(String password) {
        if (encryption == null) {
            return true;
        }
        try {
            byte[] k = fileKey(password);
            if (k == null) {
                return false;
            }
            if (key == null) { // read again, now decrypting the streams
                key = k;
                objects.clear();
                pages.clear();
                pageTexts.clear();
                readObjects();
                findPages();
            }
            locked = false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the page's plain text holds the text, case and spacing aside. */
    boolean pageHasText(int page, String text) {
        String needle = text.trim().replaceAll("\\s+", " ").toLowerCase();
        return !needle.isEmpty() && page >= 0 && page < pages.size()
                && pageText(page).toLowerCase().contains(needle);
    }

    // ---- objects and pages

    private void readObjects() {
        Matcher m = OBJ.matcher(pdf);
        List<Integer> objectStreams = new ArrayList<>();
        while (m.find()) {
            int end = pdf.indexOf("endobj", m.end());
            String body = pdf.substring(m.end(), end < 0 ? pdf.length() : end);
            Integer num = Integer.valueOf(m.group(1));
            objects.put(num, body);
            gens.put(num, Integer.valueOf(m.group(2)));
            if (dict(body).contains("/ObjStm")) {
                objectStreams.add(num);
            }
        }
        for (Integer num : objectStreams) {
            String body = objects.get(num);
            try {
                String data = streamData(num, body);
                int first = Integer.parseInt(value(body, "First"));
                String[] head = data.substring(0, first).trim().split("\\s+");
                for (int i = 0; i + 1 < head.length; i += 2) {
                    int from = first + Integer.parseInt(head[i + 1]);
                    int to = i + 3 < head.length ? first + Integer.parseInt(head[i + 3]) : data.length();
                    objects.putIfAbsent(Integer.valueOf(head[i]), data.substring(from, to));
                }
            } catch (Exception e) {
                // an encrypted or damaged object stream: its objects stay unknown
            }
        }
    }

    private void findPages() {
        for (Map.Entry<Integer, String> e : objects.entrySet()) {
            String dict = dict(e.getValue());
            if (dict.matches("(?s).*/Type\\s*/Pages\\b.*") && !dict.contains("/Parent")) {
                addKids(dict, new HashSet<>());
                return;
            }
        }
    }

    private void addKids(String pagesDict, Set<Integer> seen) {
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(pagesDict);
        if (!kids.find()) {
            return;
        }
        Matcher ref = REF.matcher(kids.group(1));
        while (ref.find()) {
            Integer n = Integer.valueOf(ref.group(1));
            String kid = objects.get(n);
            if (kid == null || !seen.add(n)) {
                continue;
            }
            if (dict(kid).contains("/Kids")) {
                addKids(dict(kid), seen);
            } else {
                pages.add(dict(kid));
            }
        }
    }

    private String pageText(int page) {
        String text = pageTexts.get(page);
        if (text == null) {
            StringBuilder sb = new StringBuilder();
            Matcher contents = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)").matcher(pages.get(page));
            if (contents.find()) {
                Matcher ref = REF.matcher(contents.group(1));
                while (ref.find()) {
                    Integer num = Integer.valueOf(ref.group(1));
                    try {
                        if (objects.containsKey(num)) {
                            sb.append(contentText(streamData(num, objects.get(num)))).append(' ');
                        }
                    } catch (Exception e) {
                        // a stream that cannot be read holds no plain text
                    }
                }
            }
            text = sb.toString().trim().replaceAll("\\s+", " ");
            pageTexts.put(page, text);
        }
        return text;
    }

    /** The strings shown by a content stream, with a space where the text moves on. */
    private static String contentText(String content) {
        StringBuilder out = new StringBuilder();
        int[] pos = {0};
        boolean inArray = false;
        while (pos[0] < content.length()) {
            char c = content.charAt(pos[0]);
            if (c == '(' || (c == '<' && !content.startsWith("<<", pos[0]))) {
                out.append(string(content, pos));
            } else if (c == '[' || c == ']') {
                inArray = c == '[';
                pos[0]++;
            } else if (inArray && (c == '-' || Character.isDigit(c))) {
                int end = pos[0] + 1;
                while (end < content.length() && (Character.isDigit(content.charAt(end)) || content.charAt(end) == '.')) {
                    end++;
                }
                try {
                    if (Double.parseDouble(content.substring(pos[0], end)) < -200) {
                        out.append(' ');
                    }
                } catch (NumberFormatException e) {
                    // not a number
                }
                pos[0] = end;
            } else if (Character.isLetter(c) || c == '\'' || c == '"' || c == '*') {
                int end = pos[0] + 1;
                while (end < content.length() && (Character.isLetter(content.charAt(end)) || content.charAt(end) == '*')) {
                    end++;
                }
                if (content.substring(pos[0], end).matches("Td|TD|T\\*|Tm|ET|'|\"")) {
                    out.append(' ');
                }
                pos[0] = end;
            } else {
                pos[0] += c == '<' ? 2 : 1;
            }
        }
        return out.toString();
    }

    // ---- low-level syntax

    /** The dictionary part of an object's body (before any stream data). */
    private static String dict(String body) {
        int s = body.indexOf("stream");
        return s < 0 ? body : body.substring(0, s);
    }

    private static String value(String dict, String key) {
        Matcher m = Pattern.compile("/" + key + "(?![A-Za-z0-9])\\s*([^/\\s>\\]]+)").matcher(dict);
        return m.find() ? m.group(1) : null;
    }

    /** Object num's stream data, decrypted once a password opened the file, and inflated. */
    private String streamData(int num, String body) throws Exception {
        int s = body.indexOf("stream");
        int start = s + 6 + (body.startsWith("\r\n", s + 6) ? 2 : 1);
        int end = body.lastIndexOf("endstream");
        byte[] raw = body.substring(start, Math.max(start, end)).getBytes(StandardCharsets.ISO_8859_1);
        if (key != null && !dict(body).contains("/XRef")) {
            raw = decrypt(num, raw);
        }
        if (!dict(body).contains("/FlateDecode")) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break;
            }
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toString("ISO-8859-1");
    }

    /** Reads the literal "(...)" or hex "<...>" string at pos[0] and moves pos[0] past it. */
    private static String string(String s, int[] pos) {
        StringBuilder out = new StringBuilder();
        int i = pos[0] + 1;
        if (s.charAt(pos[0]) == '<') {
            int end = s.indexOf('>', i);
            String hex = s.substring(i, end < 0 ? s.length() : end).replaceAll("\\s", "");
            for (int k = 0; k < hex.length(); k += 2) {
                out.append((char) Integer.parseInt((hex + "0").substring(k, k + 2), 16));
            }
            pos[0] = end < 0 ? s.length() : end + 1;
            return out.toString();
        }
        for (int depth = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if (e >= '0' && e <= '7') {
                    int end = i;
                    while (end < s.length() && end < i + 3 && s.charAt(end) >= '0' && s.charAt(end) <= '7') {
                        end++;
                    }
                    out.append((char) (Integer.parseInt(s.substring(i, end), 8) & 0xff));
                    i = end - 1;
                } else if (e != '\r' && e != '\n') {
                    int k = "nrtbf".indexOf(e);
                    out.append(k < 0 ? e : "\n\r\t\b\f".charAt(k));
                }
            } else if (c == '(') {
                depth++;
                out.append(c);
            } else if (c == ')' && --depth == 0) {
                break;
            } else {
                out.append(c);
            }
        }
        pos[0] = i + 1;
        return out.toString();
    }

    // ---- standard security handler

    private Map<String, String> readEncryption(String body) {
        Map<String, String> e = new HashMap<>();
        String d = body == null ? "" : dict(body);
        e.put("R", value(d, "R"));
        e.put("P", value(d, "P"));
        e.put("EncryptMetadata", value(d, "EncryptMetadata"));
        int bits = 40; // the key length; a crypt filter gives it in bytes
        for (Matcher m = Pattern.compile("/Length\\s+(\\d+)").matcher(d); m.find(); ) {
            int v = Integer.parseInt(m.group(1));
            bits = Math.max(bits, v <= 32 ? v * 8 : v);
        }
        e.put("Length", String.valueOf(bits));
        e.put("AES", String.valueOf(d.contains("/AESV2") || d.contains("/AESV3")));
        for (String key : new String[]{"O", "U", "OE", "UE"}) {
            Matcher m = Pattern.compile("/" + key + "\\s*(?=[(<])").matcher(d);
            e.put(key, m.find() ? string(d, new int[]{m.end()}) : "");
        }
        Matcher id = Pattern.compile("/ID\\s*\\[\\s*(?=[(<])").matcher(pdf);
        e.put("ID", id.find() ? string(pdf, new int[]{id.end()}) : "");
        return e;
    }

    private byte[] enc(String key) {
        return encryption.get(key).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The file key for a user or owner password, or null for a wrong one. */
    private byte[] fileKey(String password) throws Exception {
        int r = Integer.parseInt(encryption.get("R"));
        byte[] o = enc("O"), u = enc("U");
        if (r >= 5) {
            byte[] pw = password.getBytes(StandardCharsets.UTF_8);
            pw = Arrays.copyOf(pw, Math.min(pw.length, 127));
            for (boolean owner : new boolean[]{false, true}) {
                byte[] h = owner ? o : u, udata = owner ? Arrays.copyOf(u, 48) : new byte[0];
                if (Arrays.equals(hash(r, pw, Arrays.copyOfRange(h, 32, 40), udata), Arrays.copyOf(h, 32))) {
                    Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash(r, pw, Arrays.copyOfRange(h, 40, 48), udata), 0, 32, "AES"),
                            new IvParameterSpec(new byte[16]));
                    return aes.doFinal(enc(owner ? "OE" : "UE"));
                }
            }
            return null;
        }
        byte[] key = userKey(r, pad(password.getBytes(StandardCharsets.ISO_8859_1)));
        if (key == null) { // an owner password decrypts O to the user password
            byte[] k = digest("MD5", pad(password.getBytes(StandardCharsets.ISO_8859_1)));
            for (int i = 0; r >= 3 && i < 50; i++) {
                k = digest("MD5", k);
            }
            k = Arrays.copyOf(k, keyLength(r));
            byte[] user = Arrays.copyOf(o, 32);
            for (int i = r == 2 ? 0 : 19; i >= 0; i--) {
                user = rc4(xor(k, i), user);
            }
            key = userKey(r, user);
        }
        return key;
    }

    /** The file key if pw (padded to 32 bytes) is the user password, else null. */
    private byte[] userKey(int r, byte[] pw) throws Exception {
        int p = (int) Long.parseLong(encryption.get("P"));
        byte[] meta = r >= 4 && "false".equals(encryption.get("EncryptMetadata")) ? new byte[]{-1, -1, -1, -1} : new byte[0];
        byte[] key = digest("MD5", pw, enc("O"), new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)}, enc("ID"), meta);
        int n = keyLength(r);
        for (int i = 0; r >= 3 && i < 50; i++) {
            key = digest("MD5", Arrays.copyOf(key, n));
        }
        key = Arrays.copyOf(key, n);
        byte[] u = enc("U");
        if (r == 2) {
            return Arrays.equals(rc4(key, PAD), Arrays.copyOf(u, 32)) ? key : null;
        }
        byte[] x = digest("MD5", PAD, enc("ID"));
        for (int i = 0; i <= 19; i++) {
            x = rc4(xor(key, i), x);
        }
        return Arrays.equals(x, Arrays.copyOf(u, 16)) ? key : null;
    }

    private int keyLength(int r) {
        return r == 2 ? 5 : Integer.parseInt(encryption.get("Length")) / 8;
    }

    /** Decrypts the data of object num with the file key (RC4, or AES with the IV in front). */
    private byte[] decrypt(int num, byte[] data) throws Exception {
        boolean aes = Boolean.parseBoolean(encryption.get("AES"));
        byte[] k = key;
        if (key.length < 32) {
            int gen = gens.getOrDefault(num, 0);
            k = Arrays.copyOf(digest("MD5", key, new byte[]{(byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8)},
                    aes ? "sAlT".getBytes(StandardCharsets.ISO_8859_1) : new byte[0]), Math.min(key.length + 5, 16));
        }
        if (!aes) {
            return rc4(k, data);
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(data, 0, 16));
        return c.doFinal(data, 16, data.length - 16);
    }

    private static byte[] hash(int r, byte[] pw, byte[] salt, byte[] udata) throws Exception {
        return r == 5 ? digest("SHA-256", pw, salt, udata) : hash2B(pw, salt, udata);
    }

    private static byte[] pad(byte[] pw) {
        byte[] out = Arrays.copyOf(pw, 32);
        int given = Math.min(pw.length, 32);
        System.arraycopy(PAD, 0, out, given, 32 - given);
        return out;
    }

    private static byte[] xor(byte[] key, int i) {
        byte[] k = key.clone();
        for (int j = 0; j < k.length; j++) {
            k[j] ^= i;
        }
        return k;
    }

    /** The revision 6 password hash (ISO 32000-2, 7.6.4.3.4). */
    private static byte[] hash2B(byte[] pw, byte[] salt, byte[] udata) throws Exception {
        byte[] k = digest("SHA-256", pw, salt, udata);
        byte[] e;
        int round = 0;
        do {
            int len = pw.length + k.length + udata.length;
            byte[] k1 = new byte[64 * len];
            for (int i = 0; i < 64; i++) {
                System.arraycopy(pw, 0, k1, i * len, pw.length);
                System.arraycopy(k, 0, k1, i * len + pw.length, k.length);
                System.arraycopy(udata, 0, k1, i * len + pw.length + k.length, udata.length);
            }
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
            e = aes.doFinal(k1);
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                sum += e[i] & 0xff;
            }
            k = digest(new String[]{"SHA-256", "SHA-384", "SHA-512"}[sum % 3], e);
            round++;
        } while (round < 64 || (e[e.length - 1] & 0xff) > round - 32);
        return Arrays.copyOf(k, 32);
    }

    private static byte[] digest(String algorithm, byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    private static byte[] rc4(byte[] key, byte[] in) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[in.length];
        for (int k = 0, i = 0, j = 0; k < in.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] = (byte) (in[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
