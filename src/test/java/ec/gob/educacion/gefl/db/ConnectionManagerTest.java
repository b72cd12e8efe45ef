/*
 * Checks that ConnectionManager gives null while no geflDB directory exists in the working
 * directory. Once BaseDatos creates it, the manager gives a connection whose schema has
 * control_versiones.
 */
package ec.gob.educacion.gefl.db;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

public class ConnectionManagerTest {

	@Test
	public void abreGeflDBSoloCuandoExisteEnElDirectorioDeTrabajo() throws Exception {
		BaseDatos.borrar();
		assertNull(ConnectionManager.getConnection());

		BaseDatos.crear();
		try (Connection conn = ConnectionManager.getConnection()) {
			assertNotNull(conn);
			assertTrue(conn.createStatement().executeQuery("select count(*) from control_versiones").next());
		}
	}
}
