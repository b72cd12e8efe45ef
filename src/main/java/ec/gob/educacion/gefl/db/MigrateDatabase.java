package ec.gob.educacion.gefl.db;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import com.ibatis.common.jdbc.ScriptRunner;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class MigrateDatabase {
	private MigrateDatabase() {
	}
	/**
	 * Runs scripts named V<n>*.sql, where what follows V<n> is not a digit (V1 never takes V10),
	 * from the bundle's db folder for n = stored version + 1, + 2, and so on, stopping at the
	 * first missing number. Example: stored 2, files V3 and V4 exist,
	 * so both run, V5 is absent, and 4 is stored.
	 */
	public static void migrate(String pluginID){
		int ultimaVersion = consultarUltimaMigracion(pluginID);
		int versionActual=0;
		boolean actualizar=false;		
		Bundle bundle = Platform.getBundle(pluginID);
		URL fileURL = bundle.getEntry("db");
		boolean continuar=true;
		try {

			ScriptRunner scriptRunner = 
					new ScriptRunner(ConnectionManager.getConnection(), false, true);

			if(FileLocator.resolve(fileURL)!=null){
				URL url =FileLocator.resolve(fileURL);
				File directory = new File(url.getPath());
				// listFiles returns null when the resolved path is not a local directory, and then
				// no script runs.
				File[] fList = directory.listFiles();
				if(fList!=null && fList.length>0){
					// ejecutar los scripts V<n>*.sql consecutivos a partir de la ultima version registrada
					do{
						ultimaVersion++;						
						continuar=false;
						// Only the first matching file for each number runs; after V<n> comes a non-digit.
						for (File file : fList) {
							if (file.isFile() && file.getName().matches("V"+ultimaVersion+"(\\D.*)?\\.sql")) {					
								actualizar=true;	
								versionActual=ultimaVersion;	
								continuar=true;	
								scriptRunner.runScript(new FileReader(file));
								break;
							}
						}
					}while(continuar);
				}
				// The version is written once, after all scripts. If a script throws, nothing is
				// recorded, and the scripts run this time run again on the next start.
				if(actualizar){
					actualizarVersion(pluginID, versionActual);
				}
			}
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}


	private static  int consultarUltimaMigracion(String idPlugin){
		Connection conn=ConnectionManager.getConnection();
		QueryRunner run = new QueryRunner();
		ResultSetHandler<Integer> rsh =  new ScalarHandler();
		int version =0;
		try {
			try{
				// ScalarHandler yields null when no row matches. Unboxing that null throws the
				// NullPointerException caught below.
				version=run.query(conn, "select version from control_versiones where plugin = ?",rsh,idPlugin);
			}catch(NullPointerException ex){
				// sin registro para el plugin: se crea con version 0
				run.update(conn, "insert into control_versiones(plugin, version) values(?,?)",idPlugin,0);
			}

		} catch (SQLException e) {
			// Any database error is treated as version 0.
			return 0;					
		}finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
			}
		}
		return version;
	}

	private static void actualizarVersion(String idPlugin, int version){
		Connection conn=ConnectionManager.getConnection();
		QueryRunner run = new QueryRunner();
		try {
			run.update(conn, "update control_versiones set version = ? where plugin = ?",version,idPlugin);
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
			}
		}
	}
}
