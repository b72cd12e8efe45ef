package ec.gob.educacion.gefl.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * QueryRunner whose update also collects the keys the database generated, through the given
 * handler. One instance holds only the keys of its latest update, so updates sharing an instance
 * overwrite each other's keys.
 */
public class GenKeyQueryRunner<T> extends QueryRunner {


    /**
     * The constructors set at most one of these two arrays. If both were set, prepareStatement
     * would use the index list.
     */
    private final int[] keyColsByIndex;
    private final String[] keyColsByName;
    private final ResultSetHandler<T> keyHandler;
    /**
     * Written by every update call. It is null before the first update and after one that fails.
     */
    private T generatedKeys;


	/**
	 * All public constructors lead here. With a null data source, callers must pass their own
	 * Connection. keyHandler must not be null, since update calls it on every run.
	 */
	private GenKeyQueryRunner(DataSource ds, boolean pmdKnownBroken,
			int[] keyColsByIndex, String[] keyColsByName,
			ResultSetHandler<T> keyHandler) {
		super(ds, pmdKnownBroken);
		this.keyColsByIndex = keyColsByIndex;
		this.keyColsByName = keyColsByName;
		this.keyHandler = keyHandler;
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler.
	 *
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 */
	public GenKeyQueryRunner(ResultSetHandler<T> keyHandler) {
		this(null, false, null, null, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler.
	 *
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByIndex
	 *          COnstains the 1-based column index of the column containing
	 *          generated keys.
	 */
	public GenKeyQueryRunner(ResultSetHandler<T> keyHandler,
			int... keyColsByIndex) {
		this(null, false, keyColsByIndex, null, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler.
	 *
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByName
	 *          Array of column names that contain generated keys.
	 */
	public GenKeyQueryRunner(ResultSetHandler<T> keyHandler, String... keyColsByName) {
		this(null, false, null, keyColsByName, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler, and
	 * provides the <code>DataSource</code> for creating a connection.
	 *
	 * @param ds
	 *          The datasource used to get a connection to the database.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 */
	public GenKeyQueryRunner(DataSource ds, ResultSetHandler<T> keyHandler) {
		this(ds, false, null, null, keyHandler);
	}


	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler, and
	 * provides the <code>DataSource</code> for creating a connection.
	 *
	 * @param ds
	 *          The datasource used to get a connection to the database.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByIndex
	 *          COnstains the 1-based column index of the column containing
	 *          generated keys.
	 */
	public GenKeyQueryRunner(DataSource ds, ResultSetHandler<T> keyHandler,
			int... keyColsByIndex) {
		this(ds, false, keyColsByIndex, null, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler, and
	 * provides the <code>DataSource</code> for creating a connection.
	 *
	 * @param ds
	 *          The datasource used to get a connection to the database.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByName
	 *          Array of column names that contain generated keys.
	 */
	public GenKeyQueryRunner(DataSource ds, ResultSetHandler<T> keyHandler,
			String... keyColsByName) {
		this(ds, false, null, keyColsByName, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler.
	 *
	 * @param pmdKnownBroken
	 *          Some drivers don't support
	 *          {@link java.sql.ParameterMetaData#getParameterType(int)}; if
	 *          <code>pmdKnownBroken</code> is set to true, we won't even try it;
	 *          if false, we'll try it, and if it breaks, we'll remember not to use
	 *          it again.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 */
	public GenKeyQueryRunner(boolean pmdKnownBroken, ResultSetHandler<T> keyHandler) {
		this(null, pmdKnownBroken, null, null, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler.
	 *
	 * @param pmdKnownBroken
	 *          Some drivers don't support
	 *          {@link java.sql.ParameterMetaData#getParameterType(int)}; if
	 *          <code>pmdKnownBroken</code> is set to true, we won't even try it;
	 *          if false, we'll try it, and if it breaks, we'll remember not to use
	 *          it again.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByIndex
	 *          COnstains the 1-based column index of the column containing
	 *          generated keys.
	 */
	public GenKeyQueryRunner(boolean pmdKnownBroken,
			ResultSetHandler<T> keyHandler, int... keyColsByIndex) {
		this(null, pmdKnownBroken, keyColsByIndex, null, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler.
	 *
	 * @param pmdKnownBroken
	 *          Some drivers don't support
	 *          {@link java.sql.ParameterMetaData#getParameterType(int)}; if
	 *          <code>pmdKnownBroken</code> is set to true, we won't even try it;
	 *          if false, we'll try it, and if it breaks, we'll remember not to use
	 *          it again.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByName
	 *          Array of column names that contain generated keys.
	 */
	public GenKeyQueryRunner(boolean pmdKnownBroken,
			ResultSetHandler<T> keyHandler, String... keyColsByName) {
		this(null, pmdKnownBroken, null, keyColsByName, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler, and
	 * provides the <code>DataSource</code> for creating a connection.
	 *
	 * @param ds
	 *          The datasource used to get a connection to the database.
	 * @param pmdKnownBroken
	 *          Some drivers don't support
	 *          {@link java.sql.ParameterMetaData#getParameterType(int)}; if
	 *          <code>pmdKnownBroken</code> is set to true, we won't even try it;
	 *          if false, we'll try it, and if it breaks, we'll remember not to use
	 *          it again.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 */
	public GenKeyQueryRunner(DataSource ds, boolean pmdKnownBroken,
			ResultSetHandler<T> keyHandler) {
		this(ds, pmdKnownBroken, null, null, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler, and
	 * provides the <code>DataSource</code> for creating a connection.
	 *
	 * @param ds
	 *          The datasource used to get a connection to the database.
	 * @param pmdKnownBroken
	 *          Some drivers don't support
	 *          {@link java.sql.ParameterMetaData#getParameterType(int)}; if
	 *          <code>pmdKnownBroken</code> is set to true, we won't even try it;
	 *          if false, we'll try it, and if it breaks, we'll remember not to use
	 *          it again.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByIndex
	 *          COnstains the 1-based column index of the column containing
	 *          generated keys.
	 */
	public GenKeyQueryRunner(DataSource ds, boolean pmdKnownBroken,
			ResultSetHandler<T> keyHandler, int... keyColsByIndex) {
		this(ds, pmdKnownBroken, keyColsByIndex, null, keyHandler);
	}

	/**
	 * Constructor for GenKeyQueryRunner that takes a ResultSetHandler, and
	 * provides the <code>DataSource</code> for creating a connection.
	 *
	 * @param ds
	 *          The datasource used to get a connection to the database.
	 * @param pmdKnownBroken
	 *          Some drivers don't support
	 *          {@link java.sql.ParameterMetaData#getParameterType(int)}; if
	 *          <code>pmdKnownBroken</code> is set to true, we won't even try it;
	 *          if false, we'll try it, and if it breaks, we'll remember not to use
	 *          it again.
	 * @param keyHandler
	 *          The resultset handler used for generated keys.
	 * @param keyColsByName
	 *          Array of column names that contain generated keys.
	 */
	public GenKeyQueryRunner(DataSource ds, boolean pmdKnownBroken,
			ResultSetHandler<T> keyHandler, String... keyColsByName) {
		this(ds, pmdKnownBroken, null, keyColsByName, keyHandler);
	}

	/**
	 * Overridden to ensure that the generated keys are included in the statement
	 * as well
	 */

	protected PreparedStatement prepareStatement(Connection conn, String sql)
			throws SQLException {
		PreparedStatement ps;

		// A null or empty array counts as absent, so an empty varargs list falls back to
		// RETURN_GENERATED_KEYS. Column indexes are 1-based.
		if ((keyColsByIndex != null) && (keyColsByIndex.length > 0)) {
			ps = conn.prepareStatement(sql, keyColsByIndex);
		} else if ((keyColsByName != null) && (keyColsByName.length > 0)) {
			ps = conn.prepareStatement(sql, keyColsByName);
		} else {
			// The driver decides which generated columns to return.
			ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		}

		return ps;
	}

	@Override
	public int update(Connection conn, String sql, Object... params)
			throws SQLException {
		PreparedStatement stmt = null;
		int rows = 0;
		ResultSet autoKeyRs = null;
		// Cleared first so that a failed call never leaves the keys of an earlier update visible.
		generatedKeys = null;

		try {
			stmt = this.prepareStatement(conn, sql);
			this.fillStatement(stmt, params);
			rows = stmt.executeUpdate();
			autoKeyRs = stmt.getGeneratedKeys();
			// The handler must read everything it needs here, because the result set is closed in
			// the finally block below.
			generatedKeys = this.keyHandler.handle(autoKeyRs);
		} catch (SQLException e) {
			// rethrow wraps the error with the SQL and parameters and always throws. The return
			// below is reached only on success.
			this.rethrow(e, sql, params);
		} finally {
			// Nested so the statement is still closed when closing the result set throws. The
			// connection is left open, because the caller owns it.
			try {
				close(autoKeyRs);
			} finally {
				close(stmt);
			}
		}

		return rows;
	}

	/**
	 * Keys from the last update, in the form produced by keyHandler.
	 */
	public T getGeneratedKeys() {
		return generatedKeys;
	}




}
