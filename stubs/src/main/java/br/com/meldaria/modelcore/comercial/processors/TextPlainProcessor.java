/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.comercial.processors;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.xml.sax.InputSource;

/**
 * Fills in a plain text. The syntax:
 * <ul>
 * <li>A first line such as "*** SIADE ***" (starting and ending with ***) is the document header and
 * is not part of the result.</li>
 * <li>${NAME} is replaced by the variable NAME; when there is no such variable the text stays as
 * written.</li>
 * <li>${fn(arg, ...)} is replaced by what the function returns. An argument is a text in double or
 * single quotes (backslash escapes \" \' \\ \n \t), a number, true, false, null, a variable name,
 * another call, or a list [a, b] (for array parameters).</li>
 * <li>$${ gives a literal ${.</li>
 * </ul>
 * Values are written as text: null as nothing, numbers without exponent, dates as dd/MM/yyyy (with
 * HH:mm:ss when the time is not midnight), collections and arrays as their items joined by ", ".
 */
public class TextPlainProcessor {
    private final String source;
    private String document;

    private TextPlainProcessor(String source) {
        this.source = source;
    }

    public static TextPlainProcessor newInstance(InputSource input) {
        return new TextPlainProcessor(read(input));
    }

    public TextPlainProcessor run(EnvironmentProcessor env) {
        String text = dropHeader(source);
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("${", i);
            if (start < 0) {
                out.append(text, i, text.length());
                break;
            }
            if (start > 0 && text.charAt(start - 1) == '$') {
                out.append(text, i, start - 1).append("${");
                i = start + 2;
                continue;
            }
            out.append(text, i, start);
            Parser p = new Parser(text, start + 2, env);
            Object value;
            try {
                value = p.parseTop();
            } catch (RuntimeException e) {
                throw p.failure(e);
            }
            String written = text.substring(start, p.pos);
            out.append(value == UNKNOWN ? written : render(value));
            i = p.pos;
        }
        document = out.toString();
        return this;
    }

    /** The filled-in text; null before run. */
    public String getDocument() {
        return document;
    }

    /** Marks a lone ${NAME} whose variable does not exist. */
    private static final Object UNKNOWN = new Object();

    private static String read(InputSource input) {
        try {
            Reader reader = input.getCharacterStream();
            if (reader == null) {
                InputStream in = input.getByteStream();
                if (in == null && input.getSystemId() != null) {
                    in = new URL(input.getSystemId()).openStream();
                }
                if (in == null) {
                    throw new IllegalArgumentException("InputSource sem conteúdo");
                }
                String enc = input.getEncoding();
                reader = enc == null ? new InputStreamReader(in, StandardCharsets.UTF_8) : new InputStreamReader(in, enc);
            }
            try (Reader r = reader) {
                StringWriter w = new StringWriter();
                r.transferTo(w);
                return w.toString();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String dropHeader(String text) {
        int end = text.indexOf('\n');
        String first = (end < 0 ? text : text.substring(0, end)).trim();
        if (first.length() >= 6 && first.startsWith("***") && first.endsWith("***")) {
            return end < 0 ? "" : text.substring(end + 1);
        }
        return text;
    }

    private static String render(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Calendar) {
            value = ((Calendar) value).getTime();
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return midnight ? TimeUtils.formataDDMMYYYY(value) : TimeUtils.formataDDMMYYYYHHMMSS(value);
        }
        if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            value = items;
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                sb.append(sb.length() > 0 ? ", " : "").append(render(item));
            }
            return sb.toString();
        }
        return value.toString();
    }

    /** Reads and evaluates one expression, from just after "${" to just after its "}". */
    private static final class Parser {
        final String text;
        final EnvironmentProcessor env;
        final int begin;
        int pos;

        Parser(String text, int pos, EnvironmentProcessor env) {
            this.text = text;
            this.pos = pos;
            this.begin = pos - 2;
            this.env = env;
        }

        Object parseTop() {
            skipSpaces();
            int identStart = pos;
            Object value = parseExpr();
            skipSpaces();
            expect('}');
            String lone = text.substring(identStart, pos - 1).trim();
            if (lone.matches("[A-Za-z_][A-Za-z0-9_]*") && !isKeyword(lone) && !env.hasVariable(lone)) {
                return UNKNOWN;
            }
            return value;
        }

        Object parseExpr() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("expressão incompleta");
            }
            char c = text.charAt(pos);
            if (c == '"' || c == '\'') {
                return parseString(c);
            }
            if (c == '[') {
                pos++;
                return parseList(']');
            }
            if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                int start = pos++;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    pos++;
                    return call(name, parseList(')'));
                }
                switch (name) {
                    case "null": return null;
                    case "true": return Boolean.TRUE;
                    case "false": return Boolean.FALSE;
                    default: return env.getVariable(name);
                }
            }
            throw new IllegalArgumentException("caractere inesperado '" + c + "'");
        }

        List<Object> parseList(char close) {
            List<Object> items = new ArrayList<>();
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == close) {
                pos++;
                return items;
            }
            while (true) {
                items.add(parseExpr());
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect(close);
                return items;
            }
        }

        String parseString(char quote) {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == quote) {
                    return sb.toString();
                }
                if (c == '\\' && pos < text.length()) {
                    char e = text.charAt(pos++);
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("texto sem aspas de fechamento");
        }

        Object call(String name, List<Object> args) {
            Candidate best = null;
            for (EnvironmentProcessor.Function f : env.findFunctions(name, args.size())) {
                best = better(best, f.target, f.method, args);
            }
            if (best == null && !env.isUseOnlyKnowedFunctions() && !args.isEmpty() && args.get(0) != null) {
                Object target = args.get(0);
                List<Object> rest = args.subList(1, args.size());
                for (Method m : target.getClass().getMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == rest.size() && !Modifier.isStatic(m.getModifiers())
                            && m.getDeclaringClass() != Object.class) {
                        best = better(best, target, m, rest);
                    }
                }
            }
            if (best == null) {
                throw new IllegalArgumentException("função desconhecida ou argumentos incompatíveis: " + name + " com " + args.size() + " argumento(s)");
            }
            try {
                best.method.trySetAccessible();
                return best.method.invoke(best.target, best.args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException("erro em " + name + ": " + cause.getMessage(), cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("função inacessível: " + name, e);
            }
        }

        IllegalArgumentException failure(RuntimeException e) {
            int line = 1;
            for (int i = 0; i < begin; i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                }
            }
            String near = text.substring(begin, Math.min(text.length(), Math.max(pos, begin + 2) + 1));
            IllegalArgumentException failure = new IllegalArgumentException(
                    "Erro na expressão da linha " + line + " (" + near + "): " + e.getMessage(), e);
            return failure;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private void expect(char c) {
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("esperado '" + c + "'");
            }
            pos++;
        }

        private static boolean isKeyword(String s) {
            return s.equals("null") || s.equals("true") || s.equals("false");
        }
    }

    /** A method chosen for a call, with its arguments converted; higher score fits better. */
    private static final class Candidate {
        final Object target;
        final Method method;
        final Object[] args;
        final int score;

        Candidate(Object target, Method method, Object[] args, int score) {
            this.target = target;
            this.method = method;
            this.args = args;
            this.score = score;
        }
    }

    /** The better fit of the current candidate and the method; the earlier one wins a tie. */
    private static Candidate better(Candidate current, Object target, Method m, List<Object> args) {
        Class<?>[] types = m.getParameterTypes();
        Object[] converted = new Object[types.length];
        int score = 0;
        for (int i = 0; i < types.length; i++) {
            Object a = args.get(i);
            Class<?> t = wrap(types[i]);
            if (a == null) {
                if (types[i].isPrimitive()) {
                    return current;
                }
                score += 2;
            } else if (t.isInstance(a)) {
                score += a.getClass() == t ? 3 : 2;
                converted[i] = a;
                continue;
            } else {
                Object c = convert(a, types[i]);
                if (c == NO_CONVERSION) {
                    return current;
                }
                score += 1;
                converted[i] = c;
                continue;
            }
            converted[i] = null;
        }
        return current != null && current.score >= score ? current : new Candidate(target, m, converted, score);
    }

    private static final Object NO_CONVERSION = new Object();

    private static Object convert(Object a, Class<?> type) {
        Class<?> t = wrap(type);
        try {
            if (t == String.class) {
                return render(a);
            }
            if (Number.class.isAssignableFrom(t) && (a instanceof Number || a instanceof String)) {
                BigDecimal n = BigDecimalUtil.getBigDecimal(a);
                if (n == null) {
                    return type.isPrimitive() ? NO_CONVERSION : null;
                }
                if (t == BigDecimal.class) return n;
                if (t == Integer.class) return n.intValueExact();
                if (t == Long.class) return n.longValueExact();
                if (t == Double.class) return n.doubleValue();
                if (t == Float.class) return n.floatValue();
                if (t == Short.class) return n.shortValueExact();
                if (t == Byte.class) return n.byteValueExact();
                if (t == BigInteger.class) return n.toBigIntegerExact();
                return NO_CONVERSION;
            }
            if (t == Boolean.class && a instanceof String) {
                return StringUtils.toBoolean((String) a);
            }
            if (type.isArray() && (a instanceof Collection || a.getClass().isArray())) {
                List<?> items = a instanceof Collection ? new ArrayList<>((Collection<?>) a) : Arrays.asList(toObjects(a));
                Object array = Array.newInstance(type.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item != null && !wrap(type.getComponentType()).isInstance(item)) {
                        item = convert(item, type.getComponentType());
                        if (item == NO_CONVERSION) {
                            return NO_CONVERSION;
                        }
                    }
                    Array.set(array, i, item);
                }
                return array;
            }
            if (t.isAssignableFrom(List.class) && a.getClass().isArray()) {
                return Arrays.asList(toObjects(a));
            }
        } catch (ArithmeticException | NumberFormatException e) {
            return NO_CONVERSION;
        }
        return NO_CONVERSION;
    }

    private static Object[] toObjects(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
