/*
 * Tests GenKeyQueryRunner against a Derby table whose identity id starts at 1 and grows by one per
 * insert. The tests cover the default constructor, requesting the key by column index or by name,
 * and a failed insert. Each test gets a fresh persona table, so its expected keys start again at
 * 1.
 */
package ec.gob.educacion.gefl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenKeyQueryRunnerTest {
	private static final String INSERTAR = "insert into persona(nombre) values(?)";
	private Connection conn;

	@Before
	public void crearTabla() throws SQLException {
		// The in-memory database outlives the connection, so borrarTabla must drop the table after
		// each test; otherwise the next create would fail.
		conn = DriverManager.getConnection("jdbc:derby:memory:claves;create=true");
		conn.createStatement().execute(
				"create table persona(id int generated always as identity primary key, nombre varchar(40))");
	}

	@After
	public void borrarTabla() throws SQLException {
		conn.createStatement().execute("drop table persona");
		conn.close();
	}

	@Test
	public void entregaLaClaveGeneradaAlManejador() throws SQLException {
		GenKeyQueryRunner<Number> run = new GenKeyQueryRunner<>(new ScalarHandler<Number>());
		// update returns the affected row count, 1 here, and Ana gets key 1, then Luis key 2.
		assertEquals(1, run.update(conn, INSERTAR, "Ana"));
		assertEquals(1, run.getGeneratedKeys().intValue());
		run.update(conn, INSERTAR, "Luis");
		assertEquals(2, run.getGeneratedKeys().intValue());
	}

	@Test
	public void pideLaClavePorIndiceOPorNombreDeColumna() throws SQLException {
		GenKeyQueryRunner<Number> porIndice = new GenKeyQueryRunner<>(new ScalarHandler<Number>(), 1);
		porIndice.update(conn, INSERTAR, "Ana");
		assertEquals(1, porIndice.getGeneratedKeys().intValue());
		// "ID" is upper case because Derby stores unquoted identifiers that way.
		GenKeyQueryRunner<Number> porNombre = new GenKeyQueryRunner<>(new ScalarHandler<Number>(), "ID");
		porNombre.update(conn, INSERTAR, "Luis");
		assertEquals(2, porNombre.getGeneratedKeys().intValue());
		// Derby rechaza una columna sin clave generada: el indice y el nombre llegan al driver
		for (GenKeyQueryRunner<Number> run : Arrays.asList(new GenKeyQueryRunner<>(new ScalarHandler<Number>(), 2),
				new GenKeyQueryRunner<>(new ScalarHandler<Number>(), "NOMBRE"))) {
			try {
				run.update(conn, INSERTAR, "Eva");
				fail();
			} catch (SQLException esperada) {
			}
		}
	}

	@Test
	public void unaInsercionFallidaLanzaConSuSqlYNoDejaClaves() throws SQLException {
		GenKeyQueryRunner<Number> run = new GenKeyQueryRunner<>(new ScalarHandler<Number>());
		run.update(conn, INSERTAR, "Ana");
		// id is generated always, so supplying 7 for it makes Derby reject the insert.
		String fallida = "insert into persona(id, nombre) values(?, ?)";
		try {
			run.update(conn, fallida, 7, "Luis");
			fail();
		} catch (SQLException e) {
			// The thrown exception's message carries the SQL text that failed.
			assertTrue(e.getMessage().contains(fallida));
		}
		// After the failure, the key from Ana's earlier insert is no longer reported.
		assertNull(run.getGeneratedKeys());
	}
}
