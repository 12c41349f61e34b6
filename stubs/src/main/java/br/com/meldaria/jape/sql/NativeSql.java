/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The platform's native SQL statement, run on the connection of a {@link JdbcWrapper} (H2 here).
 *
 * <p>The text is built with {@link #appendSql(String)}. It may hold named parameters {@code :NAME}
 * (a name may appear several times; names are matched without regard to case; a {@code :} inside a
 * string literal, a quoted identifier or a comment, and {@code ::}, are left alone) and positional
 * parameters {@code ?}, which take, in order, the values given to {@link #addParameter(Object)}
 * followed by those of the collection handed to {@link #executeQuery(String, Collection)}. A named
 * parameter that the text uses must have been set; values set for names the text does not use are
 * ignored. The platform macros {@code dbdate()} (the database's current timestamp) and
 * {@code onlydate(x)} (the date of x, without time) become H2's {@code LOCALTIMESTAMP} and
 * {@code CAST(x AS DATE)}.
 *
 * <p>Statements and result sets stay open until {@link #releaseResources(NativeSql)}, which closes
 * them but never the connection. Database errors come out as {@link IllegalStateException} with
 * the database's message and the {@link SQLException} as cause.
 */
public class NativeSql {
    private final JdbcWrapper jdbc;
    private final StringBuilder sql = new StringBuilder();
    /** Named parameters by upper-case name. */
    private final Map<String, Object> namedParameters = new HashMap<>();
    private final List<Object> positionalParameters = new ArrayList<>();
    private final List<Statement> statements = new ArrayList<>();
    private final List<ResultSet> resultSets = new ArrayList<>();

    private boolean reuseStatements;
    private int batchUpdateSize;
    private int maxRows;

    /** The statement kept for reuse (setReuseStatements) and the JDBC text it was prepared with. */
    private PreparedStatement reusedStatement;
    private String reusedSql;

    /** The statement collecting the batch, its JDBC text and how many rows wait in it. */
    private PreparedStatement batchStatement;
    private String batchSql;
    private int pendingBatchRows;

    public NativeSql(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    public NativeSql appendSql(String text) {
        if (text != null) {
            sql.append(text);
        }
        return this;
    }

    /** Binds the value to every {@code :name} of the text. */
    public void setNamedParameter(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Nome de parâmetro nulo.");
        }
        String key = name.startsWith(":") ? name.substring(1) : name;
        namedParameters.put(key.toUpperCase(Locale.ROOT), value);
    }

    /** Adds the value of the next {@code ?} of the text. */
    public void addParameter(Object value) {
        positionalParameters.add(value);
    }

    /** Forgets the values of the named and positional parameters (the text stays). */
    public void cleanParameters() {
        namedParameters.clear();
        positionalParameters.clear();
    }

    /** Runs the appended text as a query. */
    public ResultSet executeQuery() {
        return query(sql.toString(), Collections.emptyList());
    }

    /** Runs the given text (instead of the appended one) as a query, with the parameters set so far. */
    public ResultSet executeQuery(String text) {
        return query(text, Collections.emptyList());
    }

    /**
     * Runs the given text (instead of the appended one) as a query; the values of the collection
     * follow those given to {@link #addParameter(Object)} as positional parameters.
     */
    public ResultSet executeQuery(String text, Collection params) {
        return query(text, params == null ? Collections.emptyList() : params);
    }

    public ResultSet executeQuery(StringBuffer text) {
        return executeQuery(text == null ? null : text.toString());
    }

    public ResultSet executeQuery(StringBuffer text, Collection params) {
        return executeQuery(text == null ? null : text.toString(), params);
    }

    /** Runs the appended text as an update (INSERT, UPDATE, DELETE, DDL...). */
    public void executeUpdate() {
        update(sql.toString());
    }

    /** When true, running the same text again reuses its prepared statement. */
    public void setReuseStatements(boolean reuse) {
        this.reuseStatements = reuse;
    }

    /** Number of rows {@link #addBatch()} gathers before it sends them; 0 or less waits for {@link #flushBatchTail()}. */
    public void setBatchUpdateSize(int size) {
        this.batchUpdateSize = size;
    }

    /**
     * Adds one execution of the appended text, with the current parameter values, to the batch;
     * the batch is sent each time it reaches the batch size, and its tail by {@link #flushBatchTail()}.
     */
    public void addBatch() {
        Parsed parsed = Parsed.of(sql.toString());
        try {
            if (batchStatement != null && !parsed.jdbcSql.equals(batchSql)) {
                flushBatchTail();
                batchStatement = null;
            }
            if (batchStatement == null) {
                batchStatement = prepareNew(parsed.jdbcSql);
                batchSql = parsed.jdbcSql;
            }
            bind(batchStatement, parsed, Collections.emptyList());
            batchStatement.addBatch();
            pendingBatchRows++;
            if (batchUpdateSize > 0 && pendingBatchRows >= batchUpdateSize) {
                pendingBatchRows = 0;
                batchStatement.executeBatch();
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Sends the rows of the batch not yet sent. */
    public void flushBatchTail() {
        if (batchStatement != null && pendingBatchRows > 0) {
            try {
                pendingBatchRows = 0;
                batchStatement.executeBatch();
            } catch (SQLException e) {
                throw failure(e);
            }
        }
    }

    /** Closes the result sets and statements of the query (a batch not flushed is dropped); the connection stays open. */
    public static void releaseResources(NativeSql query) {
        if (query == null) {
            return;
        }
        for (ResultSet rs : query.resultSets) {
            try {
                rs.close();
            } catch (SQLException ignore) {
                // closing quietly
            }
        }
        for (Statement st : query.statements) {
            try {
                st.close();
            } catch (SQLException ignore) {
                // closing quietly
            }
        }
        query.resultSets.clear();
        query.statements.clear();
        query.reusedStatement = null;
        query.reusedSql = null;
        query.batchStatement = null;
        query.batchSql = null;
        query.pendingBatchRows = 0;
    }

    /**
     * {@code SELECT expression FROM table WHERE where}, the {@code ?} of where bound to params in
     * order, on a connection of the platform (in the caller's transaction): the value of the first
     * row as a BigDecimal, or null when there is no row.
     */
    public static BigDecimal getBigDecimal(String expression, String table, String where, Object[] params) {
        JdbcWrapper jdbc = new JdbcWrapper();
        NativeSql query = new NativeSql(jdbc);
        try {
            query.appendSql("SELECT ").appendSql(expression).appendSql(" FROM ").appendSql(table);
            if (where != null && !where.isBlank()) {
                query.appendSql(" WHERE ").appendSql(where);
            }
            if (params != null) {
                for (Object p : params) {
                    query.addParameter(p);
                }
            }
            ResultSet rs = query.executeQuery();
            return rs.next() ? rs.getBigDecimal(1) : null;
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /** The text of the UTF-8 resource {@code name} beside the class. */
    public static StringBuffer getStringBufferSQLFromResource(Class<?> type, String name) {
        try (InputStream in = type.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("Recurso não encontrado: " + name + " (junto de " + type.getName() + ").");
            }
            return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Falha ao ler o recurso " + name + ": " + e.getMessage(), e);
        }
    }

    // ---- used by EasySQL ------------------------------------------------------------------

    /** Replaces the appended text. */
    void setSql(String text) {
        sql.setLength(0);
        appendSql(text);
    }

    String getSql() {
        return sql.toString();
    }

    /** Limit of rows of the queries run from now on; 0 means no limit. */
    void setMaxRows(int rows) {
        this.maxRows = Math.max(0, rows);
    }

    /** Runs the text as an update and returns the number of rows it touched. */
    int update(String text) {
        Parsed parsed = Parsed.of(text);
        try {
            PreparedStatement ps = prepare(parsed.jdbcSql);
            bind(ps, parsed, Collections.emptyList());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    // ---- running ------------------------------------------------------------------------

    private ResultSet query(String text, Collection<?> extraPositional) {
        Parsed parsed = Parsed.of(text);
        try {
            PreparedStatement ps = prepare(parsed.jdbcSql);
            bind(ps, parsed, extraPositional);
            ResultSet rs = ps.executeQuery();
            resultSets.add(rs);
            return rs;
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    private PreparedStatement prepare(String jdbcSql) throws SQLException {
        if (reuseStatements && reusedStatement != null && jdbcSql.equals(reusedSql) && !reusedStatement.isClosed()) {
            reusedStatement.clearParameters();
            return reusedStatement;
        }
        PreparedStatement ps = prepareNew(jdbcSql);
        if (reuseStatements) {
            reusedStatement = ps;
            reusedSql = jdbcSql;
        }
        return ps;
    }

    private PreparedStatement prepareNew(String jdbcSql) throws SQLException {
        if (jdbc == null) {
            throw new IllegalStateException("NativeSql sem JdbcWrapper.");
        }
        Connection con = jdbc.getConnection();
        checkCompiles(con, jdbcSql);
        PreparedStatement ps = con.prepareStatement(jdbcSql);
        statements.add(ps);
        if (maxRows > 0) {
            ps.setMaxRows(maxRows);
        }
        return ps;
    }

    /**
     * Prepares the text once on the physical connection under the pool's handle, so that a text
     * H2 rejects fails there: the JTA pool (Atomikos) marks its connection as broken when a call on
     * the handle itself (such as prepareStatement) throws, and the rest of the transaction would
     * then get another connection, one that does not see the transaction's work. Errors while
     * executing come from the statement and do not do that.
     */
    private static void checkCompiles(Connection con, String jdbcSql) throws SQLException {
        Connection physical;
        try {
            physical = con.unwrap(Connection.class);
        } catch (SQLException | RuntimeException e) {
            return;
        }
        if (physical != null && physical != con) {
            physical.prepareStatement(jdbcSql).close();
        }
    }

    private void bind(PreparedStatement ps, Parsed parsed, Collection<?> extraPositional) throws SQLException {
        List<Object> positional = positionalParameters;
        if (!extraPositional.isEmpty()) {
            positional = new ArrayList<>(positionalParameters);
            positional.addAll(extraPositional);
        }
        ParameterTypes types = new ParameterTypes(ps);
        int next = 0;
        for (int i = 0; i < parsed.slots.size(); i++) {
            String name = parsed.slots.get(i);
            Object value;
            if (name == null) {
                if (next >= positional.size()) {
                    throw new IllegalStateException("Parâmetro posicional " + (next + 1) + " não informado: " + parsed.originalSql);
                }
                value = positional.get(next++);
            } else {
                String key = name.toUpperCase(Locale.ROOT);
                if (!namedParameters.containsKey(key)) {
                    throw new IllegalStateException("Parâmetro não informado: " + name + " em " + parsed.originalSql);
                }
                value = namedParameters.get(key);
            }
            setValue(ps, i + 1, value, types);
        }
    }

    private static final Pattern BR_DATE = Pattern.compile("\\d{1,2}/\\d{1,2}/(\\d{2}|\\d{4})( \\d{1,2}:\\d{2}(:\\d{2})?)?");

    private static void setValue(PreparedStatement ps, int index, Object value, ParameterTypes types) throws SQLException {
        value = unwrapScriptValue(value);
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else if (value instanceof BigDecimal) {
            ps.setBigDecimal(index, (BigDecimal) value);
        } else if (value instanceof String) {
            String s = (String) value;
            Timestamp ts = types.isDateTime(index) ? parseBrazilianDate(s) : null;
            if (ts != null) {
                ps.setTimestamp(index, ts);
            } else {
                ps.setString(index, s);
            }
        } else if (value instanceof Timestamp) {
            ps.setTimestamp(index, (Timestamp) value);
        } else if (value instanceof java.sql.Date) {
            ps.setDate(index, (java.sql.Date) value);
        } else if (value instanceof java.sql.Time) {
            ps.setTime(index, (java.sql.Time) value);
        } else if (value instanceof java.util.Date) {
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof Calendar) {
            ps.setTimestamp(index, new Timestamp(((Calendar) value).getTimeInMillis()));
        } else if (value instanceof Boolean) {
            boolean b = (Boolean) value;
            // The platform keeps its flags as 'S'/'N' characters.
            if (types.isCharacter(index)) {
                ps.setString(index, b ? "S" : "N");
            } else {
                ps.setBoolean(index, b);
            }
        } else if (value instanceof byte[]) {
            ps.setBytes(index, (byte[]) value);
        } else if (value instanceof char[]) {
            char[] chars = (char[]) value;
            ps.setCharacterStream(index, new CharArrayReader(chars), chars.length);
        } else if (value instanceof Character || value instanceof CharSequence) {
            ps.setString(index, value.toString());
        } else if (value instanceof Clob) {
            ps.setClob(index, (Clob) value);
        } else if (value instanceof Blob) {
            ps.setBlob(index, (Blob) value);
        } else if (value instanceof Reader) {
            ps.setCharacterStream(index, (Reader) value);
        } else if (value instanceof InputStream) {
            ps.setBinaryStream(index, (InputStream) value);
        } else if (value instanceof Enum) {
            ps.setString(index, ((Enum<?>) value).name());
        } else {
            ps.setObject(index, value);
        }
    }

    /** Values from a script (Rhino): wrapped Java objects are unwrapped, undefined is null. */
    private static Object unwrapScriptValue(Object value) {
        if (value instanceof org.mozilla.javascript.Wrapper) {
            return ((org.mozilla.javascript.Wrapper) value).unwrap();
        }
        if (value instanceof org.mozilla.javascript.Undefined) {
            return null;
        }
        return value;
    }

    /** A date given as text the Brazilian way (dd/MM/yy[yy] [HH:mm[:ss]]), as the platform's databases accept it. */
    private static Timestamp parseBrazilianDate(String s) {
        String text = s.trim();
        if (!BR_DATE.matcher(text).matches()) {
            return null;
        }
        String datePart = text.split(" ")[0];
        boolean fourDigitYear = datePart.substring(datePart.lastIndexOf('/') + 1).length() == 4;
        String pattern = fourDigitYear ? "dd/MM/yyyy" : "dd/MM/yy";
        int colons = text.length() - text.replace(":", "").length();
        if (colons == 1) {
            pattern += " HH:mm";
        } else if (colons == 2) {
            pattern += " HH:mm:ss";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return new Timestamp(format.parse(text).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    private static IllegalStateException failure(SQLException e) {
        return new IllegalStateException(e.getMessage(), e);
    }

    /** The types H2 infers for the parameters of a statement, read only when a value needs them. */
    private static final class ParameterTypes {
        private final PreparedStatement ps;
        private ParameterMetaData metaData;
        private boolean unavailable;

        ParameterTypes(PreparedStatement ps) {
            this.ps = ps;
        }

        private int type(int index) {
            if (metaData == null && !unavailable) {
                try {
                    metaData = ps.getParameterMetaData();
                } catch (SQLException e) {
                    unavailable = true;
                }
            }
            if (metaData == null) {
                return Types.OTHER;
            }
            try {
                return metaData.getParameterType(index);
            } catch (SQLException e) {
                return Types.OTHER;
            }
        }

        boolean isDateTime(int index) {
            int t = type(index);
            return t == Types.DATE || t == Types.TIMESTAMP || t == Types.TIMESTAMP_WITH_TIMEZONE;
        }

        boolean isCharacter(int index) {
            int t = type(index);
            return t == Types.CHAR || t == Types.VARCHAR || t == Types.NCHAR || t == Types.NVARCHAR;
        }
    }

    /**
     * The platform's text turned into JDBC text for H2: parameters become {@code ?} (slots holds,
     * for each, its name or null for a positional one) and the macros are expanded.
     */
    private static final class Parsed {
        final String originalSql;
        final String jdbcSql;
        final List<String> slots;

        private Parsed(String originalSql, String jdbcSql, List<String> slots) {
            this.originalSql = originalSql;
            this.jdbcSql = jdbcSql;
            this.slots = slots;
        }

        static Parsed of(String text) {
            if (text == null || text.isBlank()) {
                throw new IllegalStateException("Comando SQL vazio.");
            }
            return parse(text);
        }

        private static Parsed parse(String text) {
            StringBuilder out = new StringBuilder(text.length() + 16);
            List<String> slots = new ArrayList<>();
            // One entry per open parenthesis: true when it opened onlydate(...).
            Deque<Boolean> parens = new ArrayDeque<>();
            int n = text.length();
            int i = 0;
            while (i < n) {
                char c = text.charAt(i);
                if (c == '\'' || c == '"') {
                    int end = i + 1;
                    while (end < n) {
                        if (text.charAt(end) == c) {
                            if (end + 1 < n && text.charAt(end + 1) == c) {
                                end += 2; // doubled quote inside the literal
                                continue;
                            }
                            break;
                        }
                        end++;
                    }
                    end = Math.min(end + 1, n);
                    out.append(text, i, end);
                    i = end;
                } else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                    int end = text.indexOf('\n', i);
                    end = end < 0 ? n : end;
                    out.append(text, i, end);
                    i = end;
                } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                    int end = text.indexOf("*/", i + 2);
                    end = end < 0 ? n : end + 2;
                    out.append(text, i, end);
                    i = end;
                } else if (c == ':') {
                    if (i + 1 < n && text.charAt(i + 1) == ':') {
                        out.append("::");
                        i += 2;
                    } else if (i + 1 < n && isIdentifierStart(text.charAt(i + 1))) {
                        int end = i + 1;
                        while (end < n && isIdentifierPart(text.charAt(end))) {
                            end++;
                        }
                        slots.add(text.substring(i + 1, end));
                        out.append('?');
                        i = end;
                    } else {
                        out.append(c);
                        i++;
                    }
                } else if (c == '?') {
                    slots.add(null);
                    out.append('?');
                    i++;
                } else if (c == '(') {
                    parens.push(Boolean.FALSE);
                    out.append(c);
                    i++;
                } else if (c == ')') {
                    Boolean onlyDate = parens.isEmpty() ? Boolean.FALSE : parens.pop();
                    out.append(onlyDate ? " AS DATE)" : ")");
                    i++;
                } else if (isIdentifierStart(c)) {
                    int end = i;
                    while (end < n && isIdentifierPart(text.charAt(end))) {
                        end++;
                    }
                    String word = text.substring(i, end);
                    boolean qualified = i > 0 && text.charAt(i - 1) == '.';
                    int open = skipSpaces(text, end);
                    if (!qualified && open < n && text.charAt(open) == '(' && word.equalsIgnoreCase("dbdate")) {
                        int close = skipSpaces(text, open + 1);
                        if (close < n && text.charAt(close) == ')') {
                            out.append("LOCALTIMESTAMP");
                            i = close + 1;
                            continue;
                        }
                    }
                    if (!qualified && open < n && text.charAt(open) == '(' && word.equalsIgnoreCase("onlydate")) {
                        out.append("CAST(");
                        parens.push(Boolean.TRUE);
                        i = open + 1;
                        continue;
                    }
                    out.append(word);
                    i = end;
                } else {
                    out.append(c);
                    i++;
                }
            }
            return new Parsed(text, out.toString(), Collections.unmodifiableList(slots));
        }

        private static int skipSpaces(String text, int from) {
            int i = from;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        private static boolean isIdentifierStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        private static boolean isIdentifierPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
        }
    }
}
