-- Esquema de geflDB: ultima version de los scripts db/V<n>*.sql aplicada a cada plug-in (MigrateDatabase)
CREATE TABLE control_versiones (
	plugin VARCHAR(255) NOT NULL PRIMARY KEY,
	version INTEGER NOT NULL
);
