package ec.gob.educacion.gefl.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

import com.ibatis.common.jdbc.ScriptRunner;

/**
 * geflDB en el directorio de trabajo de las pruebas, creada con el esquema que se distribuye
 * (geflDB.sql).
 */
class BaseDatos {
	static final File DIRECTORIO = new File("geflDB").getAbsoluteFile();

	private BaseDatos() {
	}

	static void borrar() throws IOException {
		if (DIRECTORIO.exists()) {
			try (Stream<Path> rutas = Files.walk(DIRECTORIO.toPath())) {
				rutas.sorted(Comparator.reverseOrder()).forEach(ruta -> ruta.toFile().delete());
			}
		}
	}

	/**
	 * Crea la base vacia con el esquema y la cierra, para que el motor Derby del framework OSGi
	 * pueda abrirla.
	 */
	static void crear() throws Exception {
		borrar();
		String url = "jdbc:derby:" + DIRECTORIO;
		try (Connection conn = DriverManager.getConnection(url + ";create=true")) {
			new ScriptRunner(conn, true, true).runScript(
					new InputStreamReader(BaseDatos.class.getResourceAsStream("/geflDB.sql")));
		}
		try {
			DriverManager.getConnection(url + ";shutdown=true");
		} catch (SQLException cerrada) {
			// Derby siempre responde al cierre con una excepcion
		}
	}
}
