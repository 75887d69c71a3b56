/*
 * Serves JDBC reads over rows already held in memory: next() moves a cursor forward, and typed
 * getters convert the stored object at the current row. One constructor runs a procedure call
 * through the connection and wraps its single output array as one row. The package-private
 * constructor takes ready-made names and rows. Every getter goes through value(), which checks
 * that the set is open, that next() has put the cursor on a row and that the column index is in
 * range, and records NULL for wasNull(). Label getters turn a name into an index with findColumn
 * and then delegate to the index form.
 */
package PelroTix;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The result set: column names and rows held in memory, read forward only and never changed. A
 * procedure's result has exactly one row of its declared outputs; a table's has what the select
 * kept.
 */
public class wfc implements ResultSet {
  /**
   * Column names in output or select order. findColumn matches them ignoring case, and their count
   * bounds every column index that value() accepts.
   */
  private final String[] columns;
  /**
   * Each array holds one row's values by 0-based column position and must have at least
   * columns.length entries, or reading a later column fails with ArrayIndexOutOfBoundsException.
   * The list and arrays are stored as passed, not copied, so a change made through another
   * reference shows up here.
   */
  private final List<Object[]> rows;
  // 1-based position of the current row. 0 is before the first row, rows.size() + 1 after the last.
  private int row = 0;
  /**
   * Set by each read that passes value()'s checks. next() does not reset it, so wasNull() keeps
   * describing the last successful read even after the cursor moves.
   */
  private boolean lastWasNull = false;
  /**
   * Once true it stays true: close() only sets it, and the rows stay referenced.
   */
  private boolean closed = false;
  private int fetchSize = 0;

  /** Runs the procedure through the connection and holds its one row of outputs. */
  public wfc(dib spInfo, ofc connection) throws SQLException {
    // The connection runs the call first, and the array it returns becomes the only row. Its
    // entries must line up with spInfo.outputs, which become the column names. If execute throws,
    // no result set is made. Collections.singletonList makes the row list unmodifiable.
    this(spInfo.outputs, Collections.singletonList(connection.execute(spInfo)));
  }

  /**
   * Takes the names and rows as they are, with the cursor before the first row. Only code in this
   * package can call it.
   */
  wfc(String[] columns, List<Object[]> rows) {
    this.columns = columns;
    this.rows = rows;
  }

  /**
   * Returned rather than thrown, so each unsupported method can be written as throw unsupported(),
   * which compiles whatever the method's return type.
   */
  private static SQLFeatureNotSupportedException unsupported() {
    return new SQLFeatureNotSupportedException("Not supported: the result set is forward-only and read-only");
  }

  /**
   * Guards value(), next() and getRow(). wasNull(), isClosed(), findColumn and the settings
   * getters still answer after close.
   */
  private void checkOpen() throws SQLException {
    if (closed) {
      throw new DriverException("The result set is closed");
    }
  }

  /** The current row's value at a 1-based column index; remembers whether it was SQL NULL. */
  private Object value(int columnIndex) throws SQLException {
    // The checks run in this order, so a closed set reports closed even when there is also no
    // current row.
    checkOpen();
    // row is 0 before the first next() and rows.size() + 1 once next() has returned false, and
    // both fail here. With an empty list no read can ever pass this check.
    if (row < 1 || row > rows.size()) {
      throw new DriverException("No current row: call next() first");
    }
    // Example: with three columns, indexes 0 and 4 are rejected, and index 1 maps to array slot 0.
    if (columnIndex < 1 || columnIndex > columns.length) {
      throw new DriverException("Column index " + columnIndex + " is out of range 1.." + columns.length);
    }
    Object v = rows.get(row - 1)[columnIndex - 1];
    // A failed check above leaves the flag from the previous read unchanged.
    lastWasNull = v == null;
    return v;
  }

  /** The value as a number: booleans count as 1 and 0, text must read as a decimal. */
  private BigDecimal number(int columnIndex) throws SQLException {
    // value() does the open, row and column checks and sets the wasNull flag.
    Object v = value(columnIndex);
    // NULL stays null here, and each primitive getter turns it into its own zero.
    if (v == null) {
      return null;
    }
    if (v instanceof Boolean) {
      // true gives 1 and false gives 0, so getInt on a Boolean column returns 1 or 0.
      return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    try {
      // A BigDecimal is returned as stored. Any other object, Integer or Double included, goes
      // through toString. Example: " 42.50 " trims to "42.50" and becomes 42.50 with scale 2,
      // while "abc" throws NumberFormatException, which is reported below with the column name.
      return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      throw new DriverException("The value '" + v + "' of column " + columns[columnIndex - 1] + " is not a number");
    }
  }

  public boolean next() throws SQLException {
    checkOpen();
    // The cursor moves one step per call until it reaches rows.size() + 1 and then stays there.
    // Example with two rows: row goes 0→1 (true), 1→2 (true), 2→3 (false), and later calls leave
    // it at 3 and keep returning false.
    if (row <= rows.size()) {
      row++;
    }
    return row <= rows.size();
  }

  public void close() throws SQLException {
    // Only marks the set closed, and calling it again changes nothing. No statement or connection
    // is told about it here.
    closed = true;
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  /**
   * Refers to the most recent read that got past value()'s checks, including reads made through
   * number(). It is false before any read.
   */
  public boolean wasNull() throws SQLException {
    return lastWasNull;
  }

  /**
   * Compares names ignoring case and returns the first match as a 1-based index, so with duplicate
   * names the leftmost wins. Example: columns {id, Name} and label "NAME" give 2. It does not
   * check whether the set is closed; the getter it feeds does.
   */
  public int findColumn(String columnLabel) throws SQLException {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].equalsIgnoreCase(columnLabel)) {
        return i + 1;
      }
    }
    throw new DriverException("Unknown column: " + columnLabel);
  }

  public int getRow() throws SQLException {
    checkOpen();
    // After the last row the cursor sits at rows.size() + 1, which is reported as 0. Before the
    // first next(), row is already 0.
    return row <= rows.size() ? row : 0;
  }

  public String getString(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    // Any stored object is rendered with toString, so a BigDecimal 1.50 reads as "1.50" and a
    // Boolean as "true".
    return v == null ? null : v.toString();
  }

  public int getInt(int columnIndex) throws SQLException {
    BigDecimal n = number(columnIndex);
    // intValue drops any fraction, so 42.9 gives 42 and -1.5 gives -1. A NULL gives 0, and
    // wasNull() then returns true.
    return n == null ? 0 : n.intValue();
  }

  public long getLong(int columnIndex) throws SQLException {
    BigDecimal n = number(columnIndex);
    // Same conversion as getInt but with longValue, so 42.9 gives 42 and NULL gives 0L.
    return n == null ? 0L : n.longValue();
  }

  public double getDouble(int columnIndex) throws SQLException {
    BigDecimal n = number(columnIndex);
    // Text such as "2.5" and Booleans (1.0 or 0.0) convert through number(). NULL gives 0.0.
    return n == null ? 0.0 : n.doubleValue();
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    // Unlike the primitive getters, this returns NULL as null.
    return number(columnIndex);
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    // NULL reads as false, and a stored Boolean reads as itself.
    if (v == null || v instanceof Boolean) {
      return v != null && (Boolean) v;
    }
    if (v instanceof Number) {
      // number() reads the value again and must parse it. Any nonzero value is true, so 0.0 is
      // false and -3 is true.
      return number(columnIndex).signum() != 0;
    }
    // Other objects are compared as trimmed text: "TRUE", " true " and "1" are true, while "yes",
    // "1.0" and "01" are false without an error.
    return "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
  }

  public Date getDate(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null || v instanceof Date) {
      // A stored java.sql.Date is returned as that same object.
      return (Date) v;
    }
    if (v instanceof java.util.Date) {
      // Timestamps and other java.util.Date values keep their millisecond count, with no
      // truncation to midnight here.
      return new Date(((java.util.Date) v).getTime());
    }
    try {
      // Text must use the yyyy-[m]m-[d]d form that Date.valueOf accepts. Its
      // IllegalArgumentException becomes a DriverException naming the column.
      return Date.valueOf(v.toString().trim());
    } catch (IllegalArgumentException e) {
      throw new DriverException("The value '" + v + "' of column " + columns[columnIndex - 1] + " is not a date");
    }
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null || v instanceof Timestamp) {
      // A stored Timestamp is returned as that same object.
      return (Timestamp) v;
    }
    if (v instanceof java.util.Date) {
      // This branch also covers java.sql.Date, which extends java.util.Date, so the timestamp gets
      // the same millisecond count.
      return new Timestamp(((java.util.Date) v).getTime());
    }
    try {
      // Text must follow the yyyy-mm-dd hh:mm:ss[.f...] form that Timestamp.valueOf accepts, so a
      // date with no time fails and is reported as not a timestamp.
      return Timestamp.valueOf(v.toString().trim());
    } catch (IllegalArgumentException e) {
      throw new DriverException("The value '" + v + "' of column " + columns[columnIndex - 1] + " is not a timestamp");
    }
  }

  public Object getObject(int columnIndex) throws SQLException {
    // Returns the stored object with no conversion, so its class depends on how the row was built.
    return value(columnIndex);
  }

  public String getString(String columnLabel) throws SQLException {
    // Each label getter resolves the name with findColumn first, so an unknown label throws before
    // any row or open check.
    return getString(findColumn(columnLabel));
  }

  public int getInt(String columnLabel) throws SQLException {
    return getInt(findColumn(columnLabel));
  }

  public long getLong(String columnLabel) throws SQLException {
    return getLong(findColumn(columnLabel));
  }

  public double getDouble(String columnLabel) throws SQLException {
    return getDouble(findColumn(columnLabel));
  }

  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    return getBigDecimal(findColumn(columnLabel));
  }

  public boolean getBoolean(String columnLabel) throws SQLException {
    return getBoolean(findColumn(columnLabel));
  }

  public Date getDate(String columnLabel) throws SQLException {
    return getDate(findColumn(columnLabel));
  }

  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    return getTimestamp(findColumn(columnLabel));
  }

  public Object getObject(String columnLabel) throws SQLException {
    return getObject(findColumn(columnLabel));
  }

  public int getType() throws SQLException {
    // Only next() moves the cursor, which matches TYPE_FORWARD_ONLY.
    return TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() throws SQLException {
    return CONCUR_READ_ONLY;
  }

  public int getHoldability() throws SQLException {
    return HOLD_CURSORS_OVER_COMMIT;
  }

  public int getFetchDirection() throws SQLException {
    return FETCH_FORWARD;
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  // Every row is already in memory, so the size is kept only to be answered back.
  public void setFetchSize(int rows) throws SQLException {
    fetchSize = rows;
  }

  public SQLWarning getWarnings() throws SQLException {
    // No warnings are ever recorded, so this is always null and clearWarnings has nothing to
    // clear.
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  // Updates, scrolling, streams, LOBs, arrays, metadata and the rest are not offered.
  public boolean absolute(int x) throws SQLException { throw unsupported(); }
  public void afterLast() throws SQLException { throw unsupported(); }
  public void beforeFirst() throws SQLException { throw unsupported(); }
  public void cancelRowUpdates() throws SQLException { throw unsupported(); }
  public void deleteRow() throws SQLException { throw unsupported(); }
  public boolean first() throws SQLException { throw unsupported(); }
  public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
  public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
  public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported(); }
  public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
  /**
   * The scale-taking form is refused. The one-argument form returns the value with its own scale.
   */
  public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException { throw unsupported(); }
  public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException { throw unsupported(); }
  public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported(); }
  public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported(); }
  public Blob getBlob(String columnLabel) throws SQLException { throw unsupported(); }
  public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
  public byte getByte(String columnLabel) throws SQLException { throw unsupported(); }
  public byte getByte(int columnIndex) throws SQLException { throw unsupported(); }
  public byte[] getBytes(String columnLabel) throws SQLException { throw unsupported(); }
  public byte[] getBytes(int columnIndex) throws SQLException { throw unsupported(); }
  public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
  public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
  public Clob getClob(String columnLabel) throws SQLException { throw unsupported(); }
  public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
  public String getCursorName() throws SQLException { throw unsupported(); }
  public Date getDate(String columnLabel, Calendar x) throws SQLException { throw unsupported(); }
  public Date getDate(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
  /**
   * Among numeric reads only int, long, double and BigDecimal convert. Float, short and byte reads
   * throw even where getDouble would succeed.
   */
  public float getFloat(String columnLabel) throws SQLException { throw unsupported(); }
  public float getFloat(int columnIndex) throws SQLException { throw unsupported(); }
  /**
   * No metadata object exists. Column positions can be looked up by name with findColumn.
   */
  public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
  public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
  public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
  public NClob getNClob(String columnLabel) throws SQLException { throw unsupported(); }
  public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
  public String getNString(String columnLabel) throws SQLException { throw unsupported(); }
  public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
  /**
   * The typed getObject forms throw, while the plain getObject returns the stored object.
   */
  public <T> T getObject(String columnLabel, Class<T> x) throws SQLException { throw unsupported(); }
  public Object getObject(String columnLabel, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  public <T> T getObject(int columnIndex, Class<T> x) throws SQLException { throw unsupported(); }
  public Object getObject(int columnIndex, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
  public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
  public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
  public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
  public short getShort(String columnLabel) throws SQLException { throw unsupported(); }
  public short getShort(int columnIndex) throws SQLException { throw unsupported(); }
  /**
   * The set keeps no reference to a statement, so it has none to report.
   */
  public Statement getStatement() throws SQLException { throw unsupported(); }
  public Time getTime(String columnLabel, Calendar x) throws SQLException { throw unsupported(); }
  public Time getTime(String columnLabel) throws SQLException { throw unsupported(); }
  public Time getTime(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
  /**
   * getTime throws in every form, while getDate and getTimestamp convert.
   */
  public Time getTime(int columnIndex) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException { throw unsupported(); }
  /**
   * Calendar-taking variants are refused. The plain getDate and getTimestamp forms do the
   * conversion.
   */
  public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
  public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
  public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
  public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
  public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
  public void insertRow() throws SQLException { throw unsupported(); }
  public boolean isAfterLast() throws SQLException { throw unsupported(); }
  public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
  public boolean isFirst() throws SQLException { throw unsupported(); }
  public boolean isLast() throws SQLException { throw unsupported(); }
  /**
   * Wrapper queries throw rather than answering false.
   */
  public boolean isWrapperFor(Class<?> x) throws SQLException { throw unsupported(); }
  public boolean last() throws SQLException { throw unsupported(); }
  public void moveToCurrentRow() throws SQLException { throw unsupported(); }
  public void moveToInsertRow() throws SQLException { throw unsupported(); }
  public boolean previous() throws SQLException { throw unsupported(); }
  public void refreshRow() throws SQLException { throw unsupported(); }
  public boolean relative(int x) throws SQLException { throw unsupported(); }
  public boolean rowDeleted() throws SQLException { throw unsupported(); }
  public boolean rowInserted() throws SQLException { throw unsupported(); }
  public boolean rowUpdated() throws SQLException { throw unsupported(); }
  /**
   * Every direction is refused, FETCH_FORWARD included, even though getFetchDirection reports it.
   */
  public void setFetchDirection(int x) throws SQLException { throw unsupported(); }
  public <T> T unwrap(Class<T> x) throws SQLException { throw unsupported(); }
  /**
   * Every update method throws, in line with CONCUR_READ_ONLY from getConcurrency.
   */
  public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
  public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
  public void updateBlob(String columnLabel, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
  public void updateBlob(int columnIndex, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
  public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
  public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
  public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
  public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
  public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String columnLabel, Reader x, int y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int columnIndex, Reader x, int y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
  public void updateClob(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
  public void updateClob(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
  public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
  public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
  public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
  public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
  public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
  public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
  public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
  public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
  public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported(); }
  public void updateNClob(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported(); }
  public void updateNClob(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported(); }
  public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported(); }
  public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
  public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
  public void updateObject(String columnLabel, Object x, int y) throws SQLException { throw unsupported(); }
  public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
  public void updateObject(int columnIndex, Object x, int y) throws SQLException { throw unsupported(); }
  public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
  public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
  public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
  public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
  public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
  /**
   * Row changes are refused just as column updates are, since the rows are never changed.
   */
  public void updateRow() throws SQLException { throw unsupported(); }
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported(); }
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported(); }
  public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
  public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
  public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
  public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
  public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
  public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
}
