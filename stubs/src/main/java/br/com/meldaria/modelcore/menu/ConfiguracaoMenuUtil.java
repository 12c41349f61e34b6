/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.menu;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The platform's menu launchers (TSILAN): menu resources that open a screen of a given type and code. */
public class ConfiguracaoMenuUtil {
    /** Access code of a permission with every right and no passing it on. */
    public static String ACESSO_TOTAL_SEM_REPASSE = "T";

    /** The launchers of the given type for the given code, each row as column name to value. */
    public static List<Map<String, Object>> getLancadores(String codigo, String tipo, EntityFacade facade, JdbcWrapper jdbc) {
        List<Map<String, Object>> lancadores = new ArrayList<>();
        try (PreparedStatement ps = jdbc.getConnection().prepareStatement("SELECT * FROM TSILAN WHERE TIPO = ? AND CODIGO = ? ORDER BY RESOURCEID")) {
            ps.setString(1, tipo);
            ps.setString(2, codigo);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnName(i), rs.getObject(i));
                    }
                    lancadores.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return lancadores;
    }
}
