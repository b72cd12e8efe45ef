/*
 * Opens a JDBC connection to an embedded Derby database named geflDB in the working directory,
 * which is resolved on the first call and cached in a static field.
 */
package ec.gob.educacion.gefl.db;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionManager {
	/**
	 * Once set, later changes to the working directory have no effect.
	 */
	private static String path=null;
	private ConnectionManager(){}
	public static Connection getConnection(){
		Connection conn =null;
		//obtener el directorio de trabajo donde reside la base de datos
		if(path == null){
			Path currentRelativePath = Paths.get("");
		    path = currentRelativePath.toAbsolutePath().toString();					
		}		
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			conn = DriverManager.getConnection("jdbc:derby:"+path+ "/geflDB");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null if loading the driver or connecting fails, so callers must check it.
		return conn;
	}
}
