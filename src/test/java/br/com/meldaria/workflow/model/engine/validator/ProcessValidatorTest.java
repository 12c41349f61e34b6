/*
 * Publishes a diagram built so that each element breaks one validation rule, and checks that
 * publishing reports every expected message and no others. The messages from validationErrors are
 * collected into a list, and each expected message is removed once. Messages reported twice are
 * then removed a second time. What remains must be a single failure of Tarefa_B's candidate
 * expression. A refused publish must leave no TWFELE rows and no deployment.
 */
package br.com.meldaria.workflow.model.engine.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.workflow.ModelerTestSupport;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** ProcessValidator's rules, as publishing reports them for a diagram that breaks one rule per element. */
public class ProcessValidatorTest extends ModelerTestSupport {

	@Test
	public void eachBrokenRuleIsReportedAndOnlyThose() throws Exception {
		// Registers user 450 in group 49 as the process owner.
		user(450, 49);
		BigDecimal codPrn = newProcess(450, "Regras", "/bpmn/quebra-regras.bpmn");

		List<String> errors = new ArrayList<>();
		// The response is non-null here because validation refused the publish. A successful
		// publish answers with null.
		for (JsonElement e : publish(450, codPrn, 1).response.getAsJsonArray("validationErrors")) {
			errors.add(e.getAsJsonObject().get("message").getAsString());
		}

		String[] expected = {
			"A variável obrigatoria é obrigatória e por isso deve ser marcada como de inicialização.",
			"A variável lista é do tipo lista e não tem as opções da lista.",
			"A variável decimal é do tipo decimal e não tem as propriedades do tipo (casas decimais).",
			"A variável pesquisa é do tipo pesquisa e não tem a entidade a pesquisar.",
			"A variável semDescricao não tem descrição.",
			"O processo deve ter um único evento de início, mas tem 2.",
			"O evento de início InicioSolto não tem fluxo de saída.",
			"O evento de fim FimSolto não tem fluxo de entrada.",
			"O gateway Gateway_SemPadrao não tem fluxo padrão.",
			"Gateway Gateway_SemPadrao: todo fluxo de saída precisa de uma condição ou ser o fluxo padrão.",
			"A tarefa Servico_Script tem mais de um fluxo de entrada.",
			"Existe mais de uma tarefa com o nome Revisar.",
			"A tarefa de serviço Script vazio não tem o script.",
			"A tarefa de e-mail Avisar (Servico_Email) não tem o servidor SMTP.",
			"A tarefa de e-mail Avisar (Servico_Email) não tem assunto.",
			"O evento intermediário Espera não tem a definição do tempo preenchida.",
			"O evento de borda Borda não tem fluxo de saída.",
			"O formulário FormularioQueNaoExiste não existe ou não é um formulário formatado.",
			"A tarefa Tarefa_SemCandidato não tem usuário candidato.",
			"A tarefa Tarefa_Vazia tem múltiplas instâncias, mas não tem a condição de conclusão ou a linguagem dela.",
			"A tarefa Tarefa_Vazia tem múltiplas instâncias, mas não tem a quantidade de instâncias (cardinalidade).",
			"A tarefa Tarefa_Vazia não tem variáveis nem formulários.",
		};
		// List.remove(Object) removes one occurrence and reports whether it found one. A missing
		// message therefore fails the test and shows the list that is left.
		for (String message : expected) {
			assertTrue(message + " in " + errors, errors.remove(message));
		}
		// The gateway rule and the duplicate-name rule are each reported twice, so a second
		// removal must also succeed.
		assertTrue(errors.remove("Gateway Gateway_SemPadrao: todo fluxo de saída precisa de uma condição ou ser o fluxo padrão."));
		assertTrue(errors.remove("Existe mais de uma tarefa com o nome Revisar."));
		// After every removal, exactly one message must be left.
		assertEquals("the failing candidate script, and nothing about inicializada, daTarefa or the well-formed tasks", 1, errors.size());
		// Only the prefix is fixed. The text after the colon is whatever the candidate expression
		// failed with.
		assertTrue(errors.get(0), errors.get(0).startsWith("A expressão de usuários candidatos da tarefa Tarefa_B falhou: "));
		assertFalse(errors.get(0).contains("inicializada"));
		assertEquals(0, count("SELECT COUNT(*) FROM TWFELE WHERE CODPRN = ?", codPrn));
		assertFalse(deployed(codPrn, 1));
	}
}
