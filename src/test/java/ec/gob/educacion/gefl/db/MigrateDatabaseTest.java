/*
 * Boots a real OSGi framework found through ServiceLoader, after BaseDatos has created geflDB. It
 * installs the dependency jars, the library from classes and every test plug-in, then starts them.
 * The tests reach MigrateDatabase and ConnectionManager only through the installed library
 * bundle's class loader, via reflection. They then check which script tables exist and the version
 * that control_versiones records per plug-in. One framework and one database serve the whole
 * class, so tests see each other's leftover state.
 */
package ec.gob.educacion.gefl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * migrate en un Equinox real con el runtime de Eclipse, la biblioteca (target/classes) y los
 * plug-ins de prueba de src/test/plugins.
 */
public class MigrateDatabaseTest {
	private static final String PLUGIN = "ec.gob.educacion.gefl.prueba";
	private static Framework framework;
	private static Bundle biblioteca;

	@BeforeClass
	public static void iniciarEquinox() throws Exception {
		BaseDatos.crear();
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File("osgi").getAbsolutePath());
		// The storage area is wiped on the framework's first initialisation, so bundles installed
		// by an earlier run do not linger.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory on the classpath; if none is present, next() throws.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext contexto = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (File jar : new File("dependency").listFiles()) {
			try (JarFile archivo = new JarFile(jar)) {
				// The org.eclipse.osgi jar is the framework already running, and jars without
				// Bundle-SymbolicName cannot be installed as bundles.
				if (!jar.getName().startsWith("org.eclipse.osgi")
						&& archivo.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME) != null) {
					bundles.add(contexto.installBundle(jar.toURI().toString()));
				}
			}
		}
		// A reference: location installs the directory in place. classes and dependency resolve
		// against the working directory, while the plug-ins sit one level up.
		biblioteca = contexto.installBundle("reference:" + new File("classes").toURI());
		bundles.add(biblioteca);
		for (File plugin : new File("../src/test/plugins").listFiles()) {
			bundles.add(contexto.installBundle("reference:" + plugin.getAbsoluteFile().toURI()));
		}
		// Everything is installed before anything starts, so resolution can see every bundle.
		for (Bundle bundle : bundles) {
			bundle.start();
		}
	}

	@AfterClass
	public static void detenerEquinox() throws Exception {
		framework.stop();
		// Waits at most ten seconds for the framework to finish stopping.
		framework.waitForStop(10000);
	}

	@Test
	public void ejecutaLosScriptsPendientesYRegistraLaVersion() throws Exception {
		migrar(PLUGIN);
		assertTrue(existeTabla("PRUEBA_V1"));
		assertTrue(existeTabla("PRUEBA_V2"));
		// Two scripts, V1 and V2, leave the recorded version at 2.
		assertEquals(2, version(PLUGIN));

		ejecutar("drop table prueba_v1");
		ejecutar("drop table prueba_v2");
		// With version 2 already recorded, a second run must execute nothing, so the dropped
		// tables stay absent.
		migrar(PLUGIN);
		assertFalse("un script volvio a ejecutarse", existeTabla("PRUEBA_V1") || existeTabla("PRUEBA_V2"));
		assertEquals(2, version(PLUGIN));
	}

	/** Su db/ solo tiene V10: cualquiera que sea el orden del listado, V10 no es el script de V1. */
	@Test
	public void noTomaV10PorV1() throws Exception {
		migrar("ec.gob.educacion.gefl.prueba.v10");
		assertFalse(existeTabla("PRUEBA_V10"));
		assertEquals(0, version("ec.gob.educacion.gefl.prueba.v10"));
	}

	private static void migrar(String pluginID) throws Exception {
		// Going through the bundle's copy of the class makes migration run inside the framework
		// rather than with the test classpath's copy.
		biblioteca.loadClass(MigrateDatabase.class.getName()).getMethod("migrate", String.class).invoke(null, pluginID);
	}

	/** Conexion del ConnectionManager que carga el bundle, con el motor Derby del framework. */
	private static Connection conectar() throws Exception {
		return (Connection) biblioteca.loadClass(ConnectionManager.class.getName()).getMethod("getConnection").invoke(null);
	}

	private static boolean existeTabla(String nombre) throws Exception {
		try (Connection conn = conectar(); ResultSet tablas = conn.getMetaData().getTables(null, null, nombre, null)) {
			return tablas.next();
		}
	}

	private static void ejecutar(String sql) throws Exception {
		try (Connection conn = conectar()) {
			conn.createStatement().execute(sql);
		}
	}

	private static int version(String pluginID) throws Exception {
		try (Connection conn = conectar();
				PreparedStatement consulta = conn.prepareStatement("select version from control_versiones where plugin = ?")) {
			consulta.setString(1, pluginID);
			ResultSet fila = consulta.executeQuery();
			// A missing row fails here, so even a plug-in with nothing executed must have a row;
			// noTomaV10PorV1 expects it to hold version 0.
			assertTrue(fila.next());
			return fila.getInt(1);
		}
	}
}
