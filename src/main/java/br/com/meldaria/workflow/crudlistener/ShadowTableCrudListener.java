/*
 * Builds the rows for a CRUD finder from a shadow table, narrowed by the process instance, task
 * instance, task, record sequence and reference held in the current session. The constructor
 * registers the control column names. loadCustomData reads those session values, works out the
 * record visibility and hands everything to ShadowTableUtil.loadShadowVOs. It closes the JDBC
 * session whether or not the load succeeds.
 */
package br.com.meldaria.workflow.crudlistener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ShadowTableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ShadowTableCrudListener extends CRUDServiceListenerAdapter
{
	/**
	 * Registra as colunas de controle das tabelas sombra
	 */
	public ShadowTableCrudListener() throws Exception
	{
		super();

		// The list is filled once, at construction, before any load runs; each name is a
		// shadow-table control column rather than an entity column.
		standAloneColumns = new ArrayList<>();

		standAloneColumns.add( "IDINSTPRN" ); // Id unico de instancia do processo
		standAloneColumns.add( "IDINSTTAR" ); // Id unico de instancia de tarefa
		standAloneColumns.add( "SEQREGISTRO" ); // Sequencia do registro
		standAloneColumns.add( "IDTAREFA" ); // Id da tarefa ao qual a linha pertence
		standAloneColumns.add( "DBSTATE" ); // Estado da linha
		standAloneColumns.add( "REFERENCIA" ); // Referencia do registro
	}

	@Override
	public Collection loadCustomData( FinderWrapper finder ) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		Collection<DynamicVO> result = new ArrayList<>();
		// The DAO is resolved before the try, so a failure here happens while jdbc is still null
		// and leaves nothing open.
		EntityDAO dao = DataDictionaryUtils.getDao( finder.getEntity(), dwfFacade );

		try
		{
			jdbc = dwfFacade.getJdbcWrapper();
			HashMap<String, Object> extraFields = new HashMap<>();

			extraFields.put( "IDINSTPRN", JapeSession.getPropertyAsBigDecimal( "IDINSTPRN" ) );
			extraFields.put( "IDINSTTAR", JapeSession.getPropertyAsBigDecimal( "IDINSTTAR" ) );
			extraFields.put( "IDTAREFA", JapeSession.getPropertyAsString( "IDTAREFA" ) );
			extraFields.put( "SEQREGISTRO", JapeSession.getPropertyAsBigDecimal( "SEQREGISTRO" ) );
			extraFields.put( "REFERENCIA", JapeSession.getPropertyAsString( "REFERENCIA" ) );

			// This defaults to false when the property is absent, so the finder is passed on only
			// for detail loads; other loads pass null instead.
			boolean isDetail = JapeSession.getPropertyAsBoolean( "isDetail", false );

			// The first flag is true only when politicaReetrancia is exactly "C", so a null or any
			// other value gives false; ehEscopeProcesso defaults to false.
			ShadowTableUtil.RecordVisibility visibility = ShadowTableUtil.RecordVisibility.eval( "C".equals( JapeSession.getPropertyAsString( "politicaReetrancia" ) ), JapeSession.getPropertyAsBoolean( "ehEscopeProcesso", false ) );

			result.addAll( ShadowTableUtil.loadShadowVOs( dwfFacade, jdbc, dao, extraFields, isDetail ? finder : null, visibility ) );
		}
		finally
		{
			// Runs on success and on failure; jdbc is still null here if getJdbcWrapper threw.
			JdbcWrapper.closeSession( jdbc );
		}

		return result;
	}

}
