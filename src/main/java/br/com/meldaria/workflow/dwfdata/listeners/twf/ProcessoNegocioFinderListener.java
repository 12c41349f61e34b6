/*
 * Limits business process queries to rows the logged user owns or that are shared with them
 * directly, through their group, or through one of their active teams. beforeExecute reads the
 * user's teams, optionally keeps only the latest VERSAO of each CODPRN, and wraps the caller's
 * filter in parentheses. It then replaces the finder's where clause with the combined text.
 */
package br.com.meldaria.workflow.dwfdata.listeners.twf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.workflow.utils.WorkflowUtils;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class ProcessoNegocioFinderListener implements FinderListener
{
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeExecute( EntityMetaData entity, FinderWrapper finder ) throws Exception
	{
		// The team codes are fetched before the SQL is built because they are inlined as literal
		// values in the 'E' branch rather than bound as parameters.
		BigDecimal codUsuario = WorkflowUtils.getCodUsuarioLogado();
		Collection<BigDecimal> equipes = WorkflowUtils.getMinhasEquipes( codUsuario, EntityFacadeFactory.getDWFFacade() );

		StringBuffer where = new StringBuffer();

		// Unless this session property reads as true, older versions of each process are hidden.
		if( !StringUtils.toBoolean( JapeSession.getPropertyAsString( "mostrar_versoes_antigas_processo_negocio" ) ) )
		{
			where.append( SQLUtils.appendAnd( " this.VERSAO = (SELECT MAX(PRN2.VERSAO) FROM TWFPRN PRN2 WHERE PRN2.CODPRN = this.CODPRN) " ) );
		}

		where.append( SQLUtils.appendAnd( StringUtils.getEmptyAsNull( finder.getWhere() ) == null ? "" : "(" + finder.getWhere() + ")" ) );
		where.append( "( this.CODUSUDONO = ctx[usuario_logado] " );
		where.append( " OR (EXISTS ( " );
		where.append( "             SELECT 1 " );
		where.append( "             FROM TWFCPN CPN " );
		where.append( "             WHERE " );
		where.append( "             	 CPN.CODPRN = this.CODPRN " );
		where.append( "             AND ( " );
		where.append( "                   (CPN.TIPUSUGRU = 'U' AND CPN.CODUSU = ctx[usuario_logado] )" );
		where.append( "                    OR (CPN.TIPUSUGRU = 'G' AND CPN.CODUSU = ctx[grupo_usuario_logado] )" );

		// se não possuir equipes não exibe essa linha
		if( equipes.size() > 0 )
		{
			where.append( " 	              OR (CPN.TIPUSUGRU = 'E' AND " );
			where.append( SQLUtils.buildINClauseByValues( "CPN.CODUSU", equipes ) );
			where.append( "                   ) " );
		}

		where.append( ")))) " );

		// This replaces the finder's where clause entirely, so the caller's own filter survives
		// only through the parenthesised copy appended above.
		finder.setWhere( where.toString() );
	}
}
