/*
 * Publishes a diagram whose service task is of the Email type and starts it with five variables
 * through the fixture. It then checks that exactly one message is queued in TMDFMG for the
 * recipient, with the subject and body filled in by the getCampo expressions.
 */
package br.com.meldaria.workflow.model.engine.camunda.listener;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.workflow.programmabletask.TarefaServicoFixture;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/** An e-mail service task of a published process, started through the task list. */
public class EmailTaskListenerTest extends TarefaServicoFixture {

	@BeforeClass
	public static void prepara() throws Exception {
		// This static method hides the fixture's prepara of the same name, so the shared
		// preparation runs only through this explicit call.
		TarefaServicoFixture.prepara();
	}

	@Test
	public void emailTaskQueuesOneEmailFilledFromTheVariables() throws Exception {
		BigDecimal codPrn = publica(diagrama("snk:typeImplementation=\"Email\"",
				"<snk:emailExtension codSmtp=\"7\" emailTo=\"${getCampo('email')}\" subject=\"Pedido de ${getCampo('nome')}\">"
				+ "<snk:messageEmail>Total: ${getCampo('qtd')} x ${getCampo('preco')} em ${getCampo('data')}</snk:messageEmail>"
				+ "</snk:emailExtension>"));

		iniciaOk(codPrn, "nome", "Caderno", "qtd", "3", "preco", "2.5", "data", "12/03/2024", "email", "compras@exemplo.test");

		assertEquals(1L, value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'compras@exemplo.test'"));
		// The row joins STATUS, CODCONTA, ASSUNTO and MENSAGEM. Account 7 is the codSmtp of the
		// diagram, and qtd and preco print as they were given, 3 and 2.5.
		assertEquals("P 7 Pedido de Caderno|Total: 3 x 2.5 em 12/03/2024", value("SELECT STATUS || ' ' || CODCONTA || ' ' || ASSUNTO || '|' || MENSAGEM"
				+ " FROM TMDFMG WHERE EMAIL = 'compras@exemplo.test'"));
	}
}
