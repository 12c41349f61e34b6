/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.event;

public class PersistenceEventAdapter {
    public void beforeInsert(PersistenceEvent p0) throws Exception {
        throw new UnsupportedOperationException();
    }
    public void beforeUpdate(PersistenceEvent p0) throws Exception {
        throw new UnsupportedOperationException();
    }
    public void beforeDelete(PersistenceEvent p0) throws Exception {
        throw new UnsupportedOperationException();
    }
    public void afterInsert(PersistenceEvent p0) throws Exception {
        throw new UnsupportedOperationException();
    }
    public void afterUpdate(PersistenceEvent p0) throws Exception {
        throw new UnsupportedOperationException();
    }
    public void afterDelete(PersistenceEvent p0) throws Exception {
        throw new UnsupportedOperationException();
    }
}
