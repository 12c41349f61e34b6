/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

/** What the platform knows of the database a JdbcWrapper is connected to. */
public class DataSourceDescriptor {
    private final String databaseUserName;

    public DataSourceDescriptor(String databaseUserName) {
        this.databaseUserName = databaseUserName;
    }

    public String getDatabaseUserName() {
        return databaseUserName;
    }
}
