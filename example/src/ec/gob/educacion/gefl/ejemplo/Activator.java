/*
 * Migrates this bundle's tables, then inserts two institution rows through a runner that captures
 * generated keys, printing each key and then the whole table ordered by id. Finally it stops the
 * framework, so one start of the bundle is one complete run.
 */
package ec.gob.educacion.gefl.ejemplo;

import java.sql.Connection;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import ec.gob.educacion.gefl.db.ConnectionManager;
import ec.gob.educacion.gefl.db.GenKeyQueryRunner;
import ec.gob.educacion.gefl.db.MigrateDatabase;

/**
 * Migra las tablas de este plug-in (db/V1, V2), inserta dos instituciones con claves generadas,
 * imprime la tabla y detiene el framework para que termine la ejecucion.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		// Migration runs before the connection is opened, so the institucion table already exists
		// for the inserts.
		MigrateDatabase.migrate(context.getBundle().getSymbolicName());
		try (Connection conn = ConnectionManager.getConnection()) {
			// The runner keeps only the keys of its latest update, so getGeneratedKeys is read
			// right after each insert, before the next one.
			GenKeyQueryRunner<Number> run = new GenKeyQueryRunner<>(new ScalarHandler<Number>());
			String[][] instituciones = { { "Unidad Educativa Quito", "Quito" }, { "Colegio Vicente Rocafuerte", "Guayaquil" } };
			// Each String[] row is passed as the varargs Object[], binding name and city to the
			// two placeholders in order.
			for (Object[] institucion : instituciones) {
				run.update(conn, "insert into institucion(nombre, ciudad) values(?, ?)", institucion);
				System.out.println("clave generada: " + run.getGeneratedKeys());
			}
			System.out.println(new QueryRunner().query(conn, "select * from institucion order by id", new MapListHandler()));
		}
		// Bundle 0 is the OSGi system bundle, and stopping it shuts the whole framework down.
		context.getBundle(0).stop();
	}

	@Override
	public void stop(BundleContext context) {
	}
}
