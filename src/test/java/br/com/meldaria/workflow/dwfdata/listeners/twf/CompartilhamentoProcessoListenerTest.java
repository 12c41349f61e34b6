package br.com.meldaria.workflow.dwfdata.listeners.twf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.workflow.ModelerTestSupport;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sharing a process through the record service, and the menu access that follows it. */
public class CompartilhamentoProcessoListenerTest extends ModelerTestSupport {
	/**
	 * OWNER and SHARER are in group 47; the rest are in group 48.
	 */
	private static final int OWNER = 430;
	private static final int SHARER = 431;
	private static final int STRANGER = 432;
	private static final int MEMBER = 433;
	private static final int GRANTED = 434;

	@BeforeClass
	public static void users() throws Exception {
		user(OWNER, 47);
		user(SHARER, 47);
		user(STRANGER, 48);
		user(MEMBER, 48);
		user(GRANTED, 48);
		// Team 47 has MEMBER, while team 46 is created with no member at all.
		team(47, MEMBER);
		sql("INSERT INTO TCSEQP (NUEQUIPE, NOMEEQUIPE) VALUES (46, 'EQUIPE 46')");
	}

	@Test
	public void onlyTheOwnerOrASharingShareMayShareAndNeverTwice() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Compartilhado", "/bpmn/compra.bpmn");
		// SHARER may share but may not edit.
		assertNull(share(OWNER, codPrn, "U", SHARER, "N", "S", "S").error);

		assertEquals("Você não tem permissão para compartilhar este processo.", share(STRANGER, codPrn, "U", STRANGER, "N", "N", "S").error);
		assertEquals("Você não pode dar permissão de edição, pois não a tem neste processo.", share(SHARER, codPrn, "U", STRANGER, "S", "N", "N").error);
		assertNull(share(SHARER, codPrn, "U", STRANGER, "N", "N", "S").error);
		// Sharing twice with the same code is refused even to the owner.
		assertEquals("Este processo já está compartilhado com o código 432.", share(OWNER, codPrn, "U", STRANGER, "N", "N", "N").error);
		// SEQUENCIA 1 is SHARER's share.
		assertEquals("Você não tem permissão para compartilhar este processo.", call(STRANGER, "DatasetSP.removeRecord",
				obj("entityName", "CompartilhamentoProcesso", "pks", arr(obj("CODPRN", codPrn, "SEQUENCIA", 1))).toString()).error);
		// A sharer without edit or start permission may still remove a share that has them.
		assertNull(share(OWNER, codPrn, "U", GRANTED, "S", "N", "S").error);
		// Sequences follow save order: 1 SHARER, 2 STRANGER, 3 GRANTED. Removing 3 leaves 2.
		ok(SHARER, "DatasetSP.removeRecord", obj("entityName", "CompartilhamentoProcesso", "pks", arr(obj("CODPRN", codPrn, "SEQUENCIA", 3))).toString());
		assertEquals(2, count("SELECT COUNT(*) FROM TWFCPN WHERE CODPRN = ?", codPrn));
	}

	/**
	 * Start shares grant the process's launchers to the user, the group or the team's members, a share without start grants
	 * nothing, nor does a start share of a team without members; moving a share to another user moves the grant, removing the share takes it back.
	 */
	@Test
	public void menuAccessFollowsTheStartShares() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Acesso", "/bpmn/compra.bpmn");
		String menus = "teste.share." + codPrn + ".";
		launcher(menus + "a", codPrn);
		launcher(menus + "b", codPrn);

		assertNull(share(OWNER, codPrn, "U", SHARER, "N", "N", "S").error);
		assertNull(share(OWNER, codPrn, "G", 48, "N", "N", "S").error);
		assertNull(share(OWNER, codPrn, "E", 47, "N", "N", "N").error);
		assertNull(share(OWNER, codPrn, "E", 46, "N", "N", "S").error);
		// 4 is two launchers times the two start shares that can reach someone (SHARER and group
		// 48). Team 47's share lacks start, and team 46 has no members.
		assertEquals(4, count("SELECT COUNT(*) FROM TDDPER WHERE IDACESSO LIKE ?", menus + "%"));
		assertEquals(2, grants(menus, SHARER, 0));
		assertEquals(2, grants(menus, 0, 48));
		assertEquals(0, grants(menus, MEMBER, 0));

		// SEQUENCIA 1 (SHARER) moves to GRANTED, and SEQUENCIA 3 (team 47) gains start.
		ok(OWNER, "DatasetSP.save", obj("entityName", "CompartilhamentoProcesso", "records", arr(
				obj("pk", obj("CODPRN", codPrn, "SEQUENCIA", 1), "values", obj("CODUSU", GRANTED)),
				obj("pk", obj("CODPRN", codPrn, "SEQUENCIA", 3), "values", obj("PERMITEINICIAR", "S")))).toString());
		assertEquals(0, grants(menus, SHARER, 0));
		assertEquals(2, grants(menus, GRANTED, 0));
		assertEquals(2, grants(menus, MEMBER, 0));

		ok(OWNER, "DatasetSP.removeRecord", obj("entityName", "CompartilhamentoProcesso", "pks", arr(obj("CODPRN", codPrn, "SEQUENCIA", 3))).toString());
		assertEquals(0, grants(menus, MEMBER, 0));
		assertEquals(2, grants(menus, GRANTED, 0));
	}

	/** When the platform grants a process launcher to a user, ControleAcessoProcesso grants it to the process's start shares too. */
	@Test
	public void grantingALauncherGrantsItToTheStartShares() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Lançador", "/bpmn/compra.bpmn");
		assertNull(share(OWNER, codPrn, "U", SHARER, "N", "N", "S").error);
		assertNull(share(OWNER, codPrn, "U", STRANGER, "N", "N", "N").error);
		String menu = "teste.grant." + codPrn;
		launcher(menu, codPrn);

		// User 0 grants the launcher to GRANTED; SHARER has a start share, and STRANGER's share
		// lacks start.
		ok(0, "DatasetSP.save", obj("entityName", "dd.Permissao", "records", arr(obj("values", obj("idAcesso", menu, "codUsu", GRANTED, "codGrupo", 0, "acesso", "T")))).toString());

		assertEquals(1, grants(menu, GRANTED, 0));
		assertEquals(1, grants(menu, SHARER, 0));
		assertEquals(0, grants(menu, STRANGER, 0));
	}
}
