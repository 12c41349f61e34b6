/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import org.apache.commons.fileupload.FileItem;

public class StringUtils {
    /** null for null, empty or blank text; the text unchanged otherwise. */
    public static String getEmptyAsNull(String text) {
        return isEmpty(text) ? null : text;
    }

    /** null for null and for empty or blank text; any other value unchanged. */
    public static Object getEmptyAsNull(Object value) {
        if (value instanceof String) {
            return getEmptyAsNull((String) value);
        }
        return value;
    }

    /** "" for null; numbers without exponent; anything else as its text. */
    public static String getNullAsEmpty(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /** true for null, empty or blank text. */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** true for "S" and "true" (any case, surrounding blanks ignored); false for anything else, null included. */
    public static boolean toBoolean(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        return "S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
    }

    /** Replaces, in place, every occurrence of oldText in the buffer by newText (null as ""). */
    public static void replaceString(String oldText, String newText, StringBuffer buffer) {
        if (buffer == null || oldText == null || oldText.isEmpty()) {
            return;
        }
        String replacement = newText == null ? "" : newText;
        int index = buffer.indexOf(oldText);
        while (index >= 0) {
            buffer.replace(index, index + oldText.length(), replacement);
            index = buffer.indexOf(oldText, index + replacement.length());
        }
    }

    /** The whole text of the CLOB; null for a null CLOB. */
    public static String clobAsString(Clob clob) {
        if (clob == null) {
            return null;
        }
        try (Reader reader = clob.getCharacterStream()) {
            return readAll(reader);
        } catch (SQLException e) {
            throw new IllegalStateException("Erro ao ler CLOB: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of a CLOB (or text) column of the current row, read as a character stream; null for SQL NULL. */
    public static String getClobFromStream(ResultSet rs, String column) {
        try (Reader reader = rs.getCharacterStream(column)) {
            return reader == null ? null : readAll(reader);
        } catch (SQLException e) {
            throw new IllegalStateException("Erro ao ler a coluna " + column + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The uploaded file's name without any folder the client sent with it ("C:\\dir\\a.pdf" gives "a.pdf"). */
    public static String getNameFile(FileItem item) {
        if (item == null || item.getName() == null) {
            return null;
        }
        String name = item.getName();
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    /** Reads, as UTF-8, the resource with that name beside the class (a name starting with "/" is from the classpath root). */
    public static String loadStringFromResource(Class<?> base, String name) {
        try (InputStream in = base.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("Recurso não encontrado: " + name + " (junto de " + base.getName() + ")");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Two lower-case hex digits per byte. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** The text cut to at most size characters; a size of zero or less means no limit. */
    public static String limitSize(String text, int size) {
        if (text == null || size <= 0 || text.length() <= size) {
            return text;
        }
        return text.substring(0, size);
    }

    /** "A, B,,C" gives [A, B, C]: items trimmed, empty ones left out; null or empty text gives an empty list. */
    public static Collection<String> commaSeparetedToCollection(String text) {
        Collection<String> items = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static String readAll(Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        return out.toString();
    }
}
