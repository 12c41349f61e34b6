package br.com.meldaria.workflow.dwfdata.listeners.twf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.utils.TipoUsuario;
import br.com.meldaria.workflow.utils.WorkflowUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Guards TWFCPN sharing rows: only the process owner or someone shared with permission to share
 * may change them, and menu access follows each change.
 */
public class CompartilhamentoProcessoListener extends PersistenceEventAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			DynamicVO newVo = (DynamicVO) event.getVo();

			// Valida se o usuário logado pode editar o compartilhamento ou se deve apenas visualizar
			validaCompartilhamento( jdbc, newVo, false );

			// Rejects a second share for the same process, user code and user/group type; a
			// missing CODPRN or CODUSU is checked as zero.
			validaRegistroExistente( jdbc, newVo.asBigDecimalOrZero( "CODPRN" ), newVo.asBigDecimalOrZero( "CODUSU" ), newVo.asString( "TIPUSUGRU" ) );
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			DynamicVO newVo = (DynamicVO) event.getVo();
			BigDecimal codPrn = newVo.asBigDecimalOrZero( "CODPRN" );
			BigDecimal codUsu = newVo.asBigDecimalOrZero( "CODUSU" );
			String tipUsuGru = newVo.asString( "TIPUSUGRU" );

			// Valida se o usuário logado pode editar o compartilhamento ou se deve apenas visualizar
			validaCompartilhamento( jdbc, newVo, false );

			ModifingFields modFields = event.getModifingFields();

			// Ira executar essa validação se estiver alterando o código ou o tipo de usuário/grupo
			if( modFields.isModifingAny( "CODUSU, TIPUSUGRU" ) )
			{
				// Valida se existe um registro para o mesmo usuário que for ser alterado
				validaRegistroExistente( jdbc, codPrn, codUsu, tipUsuGru );

				// Runs only after validation passes: the previous user/group loses the access, and
				// the new one gets it in afterUpdate through aplicaAcessoInicializacao.
				DynamicVO oldVo = (DynamicVO) event.getOldVO();
				WorkflowUtils.removeAcessoMenu( codPrn, oldVo.asBigDecimalOrZero( "CODUSU" ), oldVo.asString( "TIPUSUGRU" ), jdbc );
			}
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	@Override
	public void afterInsert( PersistenceEvent event ) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			DynamicVO vo = (DynamicVO) event.getVo();

			// Ao compartilhar acesso de menu ao usuário ou grupo compartilhado
			WorkflowUtils.aplicaAcessoInicializacao( jdbc, vo.asBigDecimal( "CODPRN" ) );
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	@Override
	public void afterUpdate( PersistenceEvent event ) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			DynamicVO vo = (DynamicVO) event.getVo();

			// Ao compartilhar acesso de menu ao usuário ou grupo compartilhado
			WorkflowUtils.aplicaAcessoInicializacao( jdbc, vo.asBigDecimal( "CODPRN" ) );
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	@Override
	public void beforeDelete( PersistenceEvent event ) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Valida se o usuário logado pode editar o compartilhamento ou se deve apenas visualizar
			validaCompartilhamento( jdbc, (DynamicVO) event.getVo(), true );

			DynamicVO newVo = (DynamicVO) event.getVo();

			// Valida se o usuário logado pode editar o compartilhamento ou se deve apenas visualizar
			validaCompartilhamento( jdbc, newVo, true );
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	@Override
	public void afterDelete( PersistenceEvent event ) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Unlike the other callbacks, this one opens the session explicitly before removing
			// menu access.
			jdbc.openSession();

			DynamicVO vo = (DynamicVO) event.getVo();

			// Uses asBigDecimal, not asBigDecimalOrZero, so null keys reach removeAcessoMenu as
			// they are.
			WorkflowUtils.removeAcessoMenu( vo.asBigDecimal( "CODPRN" ), vo.asBigDecimal( "CODUSU" ), vo.asString( "TIPUSUGRU" ), jdbc );
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}

	}

	/**
	 * Throws WKF_E00025 when a row with the same key triple already exists; any match is enough.
	 */
	private void validaRegistroExistente( JdbcWrapper jdbc, BigDecimal codPrn, BigDecimal codUsu, String tipo ) throws Exception
	{
		NativeSql query = null;
		try
		{
			query = new NativeSql( jdbc );

			query.appendSql( " SELECT " );
			query.appendSql( "   1 " );
			query.appendSql( " FROM " );
			query.appendSql( "   TWFCPN " );
			query.appendSql( " WHERE " );
			query.appendSql( "   CODPRN = :CODPRN " );
			query.appendSql( "   AND CODUSU = :CODUSU " );
			query.appendSql( "   AND TIPUSUGRU = :TIPUSUGRU " );

			query.setNamedParameter( "CODPRN", codPrn );
			query.setNamedParameter( "CODUSU", codUsu );
			query.setNamedParameter( "TIPUSUGRU", tipo );

			ResultSet rs = query.executeQuery();

			if (rs.next())
			{
				throw (Exception) SKError.registry( TSLevel.ERROR, "WKF_E00025", new Exception( I18nServerSideBundle.getString( "errorRegistroExistente", CompartilhamentoProcessoListener.class, new Object[] { codUsu } ) ) );
			}

			rs.close();
		}
		finally
		{
			NativeSql.releaseResources( query );
		}
	}

	private void validaCompartilhamento( JdbcWrapper jdbc, DynamicVO newVo, boolean isDelete ) throws Exception
	{
		NativeSql query = null;
		try
		{

			BigDecimal codUsuario = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal codGrupoUsuario = AuthenticationInfo.getCurrent().getGroupID();
			Collection<BigDecimal> equipes = getMinhasEquipes( codUsuario, jdbc );

			query = new NativeSql( jdbc );
			query.appendSql( " SELECT " );
			query.appendSql( "     PRN.CODUSUDONO, " );
			query.appendSql( "     CPN.CODUSU, " );
			query.appendSql( "     CPN.TIPUSUGRU, " );
			query.appendSql( "     CPN.PERMITEEDICAO, " );
			query.appendSql( "     CPN.PERMITECOMPARTILHAR, " );
			query.appendSql( "     CPN.PERMITEINICIAR " );
			query.appendSql( " FROM " );
			query.appendSql( "     TWFPRN PRN " );
			query.appendSql( "     LEFT JOIN TWFCPN CPN ON CPN.CODPRN = PRN.CODPRN " );
			query.appendSql( " WHERE " );
			query.appendSql( "     PRN.CODPRN = :CODPRN " );
			// Only the latest version of the process is read, so the owner and the shares come
			// from that version.
			query.appendSql( "     AND PRN.VERSAO = (SELECT MAX(VERSAO) FROM TWFPRN WHERE CODPRN = PRN.CODPRN) ");

			query.setNamedParameter( "CODPRN", newVo.asBigDecimalOrZero( "CODPRN" ) );

			ResultSet rs = query.executeQuery();

			boolean ehDono = false;
			boolean encontrouCompartilhamento = false;

			// Rows are scanned in database order and the first match decides the outcome. With the
			// LEFT JOIN, a process with no shares still returns one row whose CPN columns are
			// null.
			while( rs.next() )
			{
				// Caso o usuário seja o proprio dono do processo negocio, não deve entrar nessa validação
				if( rs.getBigDecimal( "CODUSUDONO" ).equals( codUsuario ) )
				{
					ehDono = true;
					break;
				}

				// Busca nos compartilhamentos se o usuário/grupo/equipe logado se encaixa
				// E se o usuário logado pode compartilhar caso não seja o dono
				// Esta variavel sendo true será possivel entrar na validação logo abaixo
				BigDecimal codigo = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODUSU" ) );

				boolean ehParaValidar = false;

				switch (TipoUsuario.fromString( rs.getString( "TIPUSUGRU" ) ))
				{
					case USUARIO:
						ehParaValidar = ( codUsuario.compareTo( codigo ) == 0 );
						break;
					case GRUPO:
						ehParaValidar = ( codGrupoUsuario.compareTo( codigo ) == 0 );
						break;
					case EQUIPE:
						ehParaValidar = equipes.contains( codigo );
						break;
					default:
						break;
				}

				if( ehParaValidar )
				{
					// Usuario logado não tem permissão para compartilhar
					if( !StringUtils.toBoolean( rs.getString( "PERMITECOMPARTILHAR" ) ) )
					{
						throw (Exception) SKError.registry( TSLevel.ERROR, "WKF_E00026", new Exception( getI18n( "errorUserNotPermissionShare" ) ) );
					}
					else if( !isDelete ) // Se estiver excluindo não deve avaliar as permissões
					{
						// Usuario logado estava tentando permitir editar o processo, porem não tinha permissão de edição
						if( StringUtils.toBoolean( newVo.asString( "PERMITEEDICAO" ) ) && !StringUtils.toBoolean( rs.getString( "PERMITEEDICAO" ) ) )
						{
							throw (Exception) SKError.registry( TSLevel.ERROR, "WKF_E00027", new Exception( getI18n( "errorUserNotPermissionEdit" ) ) );
						}
						// Usuario logado estava tentando permitir iniciar, porem não tinha permissão Iniciar
						if( StringUtils.toBoolean( newVo.asString( "PERMITEINICIAR" ) ) && !StringUtils.toBoolean( rs.getString( "PERMITEINICIAR" ) ) )
						{
							throw (Exception) SKError.registry( TSLevel.ERROR, "WKF_E00028", new Exception( getI18n( "errorUserNotPermissionInit" ) ) );
						}
					}

					// Como foi encontrado o registro para o usuário logado então deve terminar a execução da verificação
					encontrouCompartilhamento = true;
					break;
				}
			}

			rs.close();

			// Usuario logado não é dono nem possui compartilhamento do processo
			if( !ehDono && !encontrouCompartilhamento )
			{
				throw (Exception) SKError.registry( TSLevel.ERROR, "WKF_E00026", new Exception( getI18n( "errorUserNotPermissionShare" ) ) );
			}
		}
		finally
		{
			NativeSql.releaseResources( query );
		}
	}

	// Localiza as equipes ativas das quais o usuario participa
	private Collection<BigDecimal> getMinhasEquipes( BigDecimal codUsurio, JdbcWrapper jdbc ) throws Exception
	{
		Collection<BigDecimal> equipes = new ArrayList<>();

		NativeSql query = null;

		try
		{
			query = new NativeSql( jdbc );

			query.appendSql( "	SELECT MEQ.NUEQUIPE " );
			query.appendSql( "	FROM " );
			query.appendSql( "		TCSMEQ MEQ " );
			query.appendSql( "	INNER JOIN TCSEQP EQP ON EQP.NUEQUIPE = MEQ.NUEQUIPE " );
			query.appendSql( "	WHERE " );
			query.appendSql( "		EQP.ATIVA = 'S'" );
			query.appendSql( "		AND EQP.TIPOCOORD = 'U' " );
			query.appendSql( "		AND MEQ.ATIVO = 'S' " );
			query.appendSql( "		AND MEQ.CODMEMBRO = :CODUSU " );
			query.appendSql( "		AND MEQ.TIPOMEMBRO = 'U' " );
			query.appendSql( " 		AND onlydate(MEQ.INICIOPARTICIPA) <= dbdate() " );
			query.appendSql( " 		AND (MEQ.FINALPARTICIPA IS NULL OR onlydate(MEQ.FINALPARTICIPA) >= dbdate()) " );

			query.setNamedParameter( "CODUSU", codUsurio );

			ResultSet rs = query.executeQuery();

			while( rs.next() )
			{
				equipes.add( rs.getBigDecimal( "NUEQUIPE" ) );
			}

		}
		finally
		{
			NativeSql.releaseResources( query );
		}

		return equipes;
	}

	private String getI18n( String error )
	{
		return I18nServerSideBundle.getString( error, CompartilhamentoProcessoListener.class );
	}
}
