/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

public class DataSourceDescriptor {
    public String getDatabaseUserName() {
        throw new UnsupportedOperationException();
    }
}
