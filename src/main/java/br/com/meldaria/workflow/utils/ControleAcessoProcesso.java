/*
 * Grants menu access by parsing atributo as a process code and applying that process's start
 * permissions to the one resource ID; codUsu is not used.
 */
package br.com.meldaria.workflow.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.facades.MenuAccessManager;

import java.math.BigDecimal;

public class ControleAcessoProcesso implements MenuAccessManager {

	public void grant(JdbcWrapper jdbc, BigDecimal codUsu, String resourceID, String atributo) throws Exception {		
		// A non-numeric atributo makes the BigDecimal constructor throw NumberFormatException.
		WorkflowUtils.aplicaAcessoInicializacao(jdbc, resourceID, new BigDecimal(atributo));		
	}
}
