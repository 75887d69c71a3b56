/*
 * Turns a small SQL subset into calls on the connection. executeQuery cuts the text into tokens
 * with one regular expression, and small helpers then consume them from a deque, checking each
 * expected word, name or literal. A SELECT becomes connection.select with the column list, table,
 * equality conditions, row limit and timeout. An EXEC builds a dib and hands it to the subclass's
 * createProcedureResultSet. Only one result set is open at a time, because each execution and
 * close() first close the previous one through getMoreResults.
 */
package PelroTix;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The statement. It reads two forms of SQL:
 *   SELECT * | col [, col]... FROM table [WHERE col = literal [AND col = literal]...]
 *   EXEC[UTE] procedure [name = literal [, name = literal]...]
 * Keywords and names ignore case. A literal is 'text' ('' for a quote), a number, true or false.
 */
public abstract class xfc implements Statement {
  // One token: a quoted literal, a number, a word, or one of * , =. Leading whitespace is skipped.
  private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|(\\w+)|([*,=]))");

  /**
   * Runs every SELECT and is passed on to each procedure call.
   */
  private final ofc connection;
  // The second int of the constructor. It is kept as given and selects no behaviour here.
  private final int fixed;
  private final int stmtType;
  /**
   * Read at each SELECT and passed to connection.select. Procedure calls do not use it.
   */
  private int maxRows;
  /**
   * Read at each execution, for SELECT and for a procedure's dib, so setQueryTimeout affects later
   * executions only.
   */
  private int timeoutSeconds;
  private int fetchSize = 0;
  private boolean closed = false;
  private wfc resultSet = null;

  public xfc(ofc connection, int fixed, int stmtType, int maxRows, int timeoutSeconds) throws SQLException {
    this.connection = connection;
    this.fixed = fixed;
    this.stmtType = stmtType;
    this.maxRows = maxRows;
    this.timeoutSeconds = timeoutSeconds;
  }

  /**
   * Makes the result set of one procedure call. Each driver package implements it with its own
   * result set class, whose constructor only that package can reach.
   */
  protected abstract wfc createProcedureResultSet(dib spInfo, ofc connection) throws SQLException;

  private static SQLFeatureNotSupportedException unsupported() {
    return new SQLFeatureNotSupportedException("Not supported: the statement only reads");
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    if (closed) {
      throw new DriverException("The statement is closed");
    }
    // The previous result set is closed first, as close() does.
    getMoreResults();
    // The whole text is tokenised first, so a stray character such as ';' fails here before any
    // keyword is checked.
    Deque<String> t = tokens(sql);
    if (skip(t, "SELECT")) {
      resultSet = select(t);
    } else if (skip(t, "EXEC") || skip(t, "EXECUTE")) {
      resultSet = exec(t);
    } else {
      // Also reached for empty SQL, where the deque is empty. The old result set was already
      // closed above, so getResultSet now returns null.
      throw new DriverException("Bad SQL: expected SELECT or EXEC at the start of: " + sql);
    }
    return resultSet;
  }

  private wfc select(Deque<String> t) throws SQLException {
    // null stands for *, every column of the table.
    List<String> columns = null;
    // Example: "SELECT a, b FROM t WHERE x = 'o''k' AND y = 3" gives columns [a, b], table t and
    // conditions [x, "o'k"] and [y, 3].
    if (!skip(t, "*")) {
      columns = new ArrayList<String>();
      do {
        columns.add(name(t, "a column name"));
      } while (skip(t, ","));
    }
    expect(t, "FROM");
    String table = name(t, "a table name");
    // Each condition is a column name and the literal it must equal.
    List<Object[]> where = new ArrayList<Object[]>();
    if (skip(t, "WHERE")) {
      do {
        String column = name(t, "a column name");
        expect(t, "=");
        where.add(new Object[] {column, literal(t)});
      } while (skip(t, "AND"));
    }
    // Any token left over, such as an OR, is rejected before the connection is called.
    end(t);
    return connection.select(table, columns, where, maxRows, timeoutSeconds);
  }

  private wfc exec(Deque<String> t) throws SQLException {
    String procedure = name(t, "a procedure name");
    Map<String, Object> inputs = new LinkedHashMap<String, Object>();
    if (!t.isEmpty()) {
      do {
        String input = name(t, "an input name");
        expect(t, "=");
        // A repeated name overwrites the earlier value but keeps its first position, so "EXEC p a
        // = 1, a = 2" gives {a=2}.
        inputs.put(input, literal(t));
      } while (skip(t, ","));
    }
    end(t);
    // The statement's current timeout goes into the dib. maxRows is not applied to procedures.
    return createProcedureResultSet(new dib(connection, procedure, inputs, timeoutSeconds), connection);
  }

  private static Deque<String> tokens(String sql) throws DriverException {
    Deque<String> out = new ArrayDeque<String>();
    String s = sql.trim();
    Matcher m = TOKEN.matcher(s);
    // lookingAt anchors each match at the region start, and the region then moves past it. The
    // text was trimmed, so the loop ends on the last token. Example: "SELECT * FROM t;" yields
    // SELECT, *, FROM and t, then fails on ';'.
    while (m.regionStart() < s.length()) {
      if (!m.lookingAt()) {
        throw new DriverException("Bad SQL near: " + s.substring(m.regionStart()));
      }
      // trim drops the whitespace that the pattern's leading \s* consumed. Every token is
      // non-empty, which name() and literal() rely on for charAt(0).
      out.add(m.group().trim());
      m.region(m.end(), s.length());
    }
    return out;
  }

  private static boolean skip(Deque<String> t, String word) {
    // Compares ignoring case. On an empty deque peek gives null, which equalsIgnoreCase treats as
    // no match.
    if (word.equalsIgnoreCase(t.peek())) {
      t.poll();
      return true;
    }
    return false;
  }

  private static String found(Deque<String> t) {
    return t.isEmpty() ? "the end" : "'" + t.peek() + "'";
  }

  private static void expect(Deque<String> t, String word) throws DriverException {
    if (!skip(t, word)) {
      throw new DriverException("Bad SQL: expected " + word + " but found " + found(t));
    }
  }

  private static void end(Deque<String> t) throws DriverException {
    if (!t.isEmpty()) {
      throw new DriverException("Bad SQL: unexpected " + found(t));
    }
  }

  private static String name(Deque<String> t, String what) throws DriverException {
    String s = t.peek();
    // Quoted literals, numbers and punctuation fail here. The number alternative matches first, so
    // no word token starts with a digit.
    if (s == null || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) {
      throw new DriverException("Bad SQL: expected " + what + " but found " + found(t));
    }
    return t.poll();
  }

  /** A quoted literal gives its text, a number a BigDecimal, true and false a Boolean. */
  private static Object literal(Deque<String> t) throws DriverException {
    String s = t.peek();
    if (s != null && s.startsWith("'")) {
      t.poll();
      // Strips the outer quotes and turns each doubled quote back into one, so 'it''s' gives it's.
      return s.substring(1, s.length() - 1).replace("''", "'");
    }
    if (s != null && (Character.isDigit(s.charAt(0)) || s.charAt(0) == '-')) {
      t.poll();
      // The token already matched the number pattern, so parsing succeeds: "-1.50" becomes -1.50
      // with scale 2.
      return new BigDecimal(s);
    }
    if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
      t.poll();
      return Boolean.valueOf(s);
    }
    // Words such as NULL are not literals, so "x = NULL" fails here.
    throw new DriverException("Bad SQL: expected a literal but found " + found(t));
  }

  public boolean execute(String sql) throws SQLException {
    executeQuery(sql);
    return true;
  }

  // Every table script has only a GET handler, so nothing can be written.
  public int executeUpdate(String sql) throws SQLException {
    throw new DriverException("The tables are read-only: executeUpdate is not available");
  }

  public ResultSet getResultSet() throws SQLException {
    return resultSet;
  }

  public int getUpdateCount() throws SQLException {
    return -1;
  }

  public boolean getMoreResults() throws SQLException {
    // Each execution makes only one result, so this closes it and reports no more. executeQuery
    // and close() rely on it for cleanup.
    if (resultSet != null) {
      resultSet.close();
      resultSet = null;
    }
    return false;
  }

  public void close() throws SQLException {
    getMoreResults();
    closed = true;
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  public void setMaxRows(int max) throws SQLException {
    maxRows = max;
  }

  public int getQueryTimeout() throws SQLException {
    return timeoutSeconds;
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    timeoutSeconds = seconds;
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  public void setFetchSize(int rows) throws SQLException {
    fetchSize = rows;
  }

  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  public int getResultSetType() throws SQLException {
    return stmtType;
  }

  public int getResultSetConcurrency() throws SQLException {
    return ResultSet.CONCUR_READ_ONLY;
  }

  public int getResultSetHoldability() throws SQLException {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  // Batches, updates, generated keys, cursor names, cancel and the rest are not offered.
  public void addBatch(String sql) throws SQLException { throw unsupported(); }
  public void cancel() throws SQLException { throw unsupported(); }
  public void clearBatch() throws SQLException { throw unsupported(); }
  public void closeOnCompletion() throws SQLException { throw unsupported(); }
  public boolean execute(String sql, String[] y) throws SQLException { throw unsupported(); }
  public boolean execute(String sql, int[] y) throws SQLException { throw unsupported(); }
  public boolean execute(String sql, int y) throws SQLException { throw unsupported(); }
  public int[] executeBatch() throws SQLException { throw unsupported(); }
  public int executeUpdate(String sql, String[] y) throws SQLException { throw unsupported(); }
  public int executeUpdate(String sql, int[] y) throws SQLException { throw unsupported(); }
  public int executeUpdate(String sql, int y) throws SQLException { throw unsupported(); }
  public Connection getConnection() throws SQLException { throw unsupported(); }
  public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
  public int getMaxFieldSize() throws SQLException { throw unsupported(); }
  public boolean getMoreResults(int x) throws SQLException { throw unsupported(); }
  public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
  public boolean isPoolable() throws SQLException { throw unsupported(); }
  public boolean isWrapperFor(Class<?> x) throws SQLException { throw unsupported(); }
  public void setCursorName(String x) throws SQLException { throw unsupported(); }
  public void setEscapeProcessing(boolean x) throws SQLException { throw unsupported(); }
  public void setFetchDirection(int x) throws SQLException { throw unsupported(); }
  public void setMaxFieldSize(int x) throws SQLException { throw unsupported(); }
  public void setPoolable(boolean x) throws SQLException { throw unsupported(); }
  public <T> T unwrap(Class<T> x) throws SQLException { throw unsupported(); }
}
