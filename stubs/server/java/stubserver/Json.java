// Stand-in app server (stubs/server): not part of the app; see StubServer and the README.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reading and writing for the stand-in server (part of stubs/, not the app). Objects are
 * LinkedHashMaps (key order kept), arrays Lists, numbers Long or BigDecimal.
 */
final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                if (it.hasNext()) sb.append(',');
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            Iterator<?> it = ((Collection<?>) v).iterator();
            while (it.hasNext()) {
                write(sb, it.next());
                if (it.hasNext()) sb.append(',');
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String str) {
        sb.append('"');
        for (int k = 0; k < str.length(); k++) {
            char c = str.charAt(k);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** Parses JSON text; throws IllegalArgumentException when it isn't valid. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.space();
        if (p.i != text.length()) throw p.error();
        return v;
    }

    /** The array in the text, or null when the text is not a JSON array. */
    @SuppressWarnings("unchecked")
    static List<Object> list(String text) {
        try {
            Object v = parse(text);
            return v instanceof List ? (List<Object>) v : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad JSON at " + i);
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
        space();
        if (i >= s.length()) throw error();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            space();
            if (s.startsWith("}", i)) {
                i++;
                return m;
            }
            do {
                space();
                if (!s.startsWith("\"", i)) throw error();
                String key = string();
                space();
                if (!s.startsWith(":", i++)) throw error();
                m.put(key, value());
                space();
            } while (s.startsWith(",", i) && ++i > 0);
            if (!s.startsWith("}", i++)) throw error();
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            space();
            if (s.startsWith("]", i)) {
                i++;
                return l;
            }
            do {
                l.add(value());
                space();
            } while (s.startsWith(",", i) && ++i > 0);
            if (!s.startsWith("]", i++)) throw error();
            return l;
        }
        if (c == '"') return string();
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(start, i);
        try {
            // Unlike the JSON grammar, which forbids a leading plus and leading zeros, this
            // accepts text such as +5 (read as BigDecimal 5) and 007 (read as Long 7), because any
            // run of 1 to 18 digits with an optional minus becomes a Long and everything else goes
            // to BigDecimal.
            return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : new BigDecimal(num);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        i++;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (i >= s.length()) break;
            char e = s.charAt(i++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 > s.length()) throw error();
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                // Escapes other than n, r, t, b, f and u keep the escaped character, which matches
                // JSON for \", \\ and \/, but unlike the JSON grammar it also turns \x into x
                // instead of rejecting it.
                default: sb.append(e);
            }
        }
        throw error();
    }
}
