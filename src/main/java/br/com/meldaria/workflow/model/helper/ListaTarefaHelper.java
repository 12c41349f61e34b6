/*
 * Keeps the workflow database tables in step with a BPMN engine and serves the task list screens
 * built on them. Engine lifecycle events arrive through setInstanciaProcesso, setInstanciaTarefa
 * and persistirVariaveis, which write process, task and variable rows and push variable changes
 * back to the engine; getVariaveis, getFormularios and the query builders read those rows back.
 * Task list and filter queries are assembled as native SQL from shared FROM and WHERE builders,
 * and candidate visibility is computed partly by running per-element scripts. Form data sent at
 * process start is saved either directly as entities or into shadow tables named after the entity
 * table plus "_FLW", and formNativeSalveFinally later merges those shadow rows into the real
 * entities and deletes them. All methods share the single entityFacade field, and the engine is
 * the Camunda singleton.
 */
package br.com.meldaria.workflow.model.helper;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.modelcore.util.ShadowTableUtil.Condition;
import br.com.meldaria.modelcore.util.ShadowTableUtil.RecordVisibility;
import br.com.meldaria.modelcore.util.enuns.DbState;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.Filter;
import br.com.meldaria.workflow.model.InstanceForm;
import br.com.meldaria.workflow.model.InstanceTask;
import br.com.meldaria.workflow.model.ProcessWorkflow;
import br.com.meldaria.workflow.model.bpmn.FormularioProcessoNegocio;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.workflow.model.engine.ProcessEngineServices;
import br.com.meldaria.workflow.model.engine.camunda.ProcessEngineCamunda;
import br.com.meldaria.workflow.model.services.ListaTarefaSPBean;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor.ProgrammableTaskCtx;
import br.com.meldaria.workflow.programmabletask.WorkflowTextPlainUtils;
import br.com.meldaria.workflow.utils.TipoCampo;
import br.com.meldaria.workflow.utils.TipoUsuario;
import br.com.meldaria.workflow.utils.WorkflowUtils;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.apache.commons.fileupload.FileItem;
import org.camunda.bpm.engine.runtime.ProcessInstance;

public class ListaTarefaHelper {
    public static final String ARQUIVO_KEY_START = "_file_startProcess_";
    /**
     * Finds assignments of the form this.FIELD = form.VARIABLE in a search field's form criteria.
     * For "this.CODEMP = form.EMPRESA", group 1 is CODEMP, the target entity's field, and group 2
     * is EMPRESA, the variable whose value loadDescription copies into it.
     */
    private static final Pattern FORM_SEARCH_PATTERN = Pattern.compile("this\\.(\\w+)\\b\\s*=\\s*form\\.(\\w+)");
    /**
     * Matches a whole value such as "$file.session.key{anexo1}" and captures anexo1.
     * ehCampoTipoAnexo uses it to tell attachment placeholders from ordinary text, and an empty
     * name between the braces still matches.
     */
    private static final Pattern FILE_SESSION_KEY = Pattern.compile("^\\$file\\.session\\.key\\{(\\w*)\\}$");
    /**
     * Parses the output of a candidate expression after it is upper-cased and stripped of spaces.
     * Each match is an optional letter followed by "=" (group 2) and a number (group 4). For
     * "U=12,G=3" the matches are (U, 12) and (G, 3); a bare "7" gives a null letter and 7.
     */
    private static final Pattern USER_CANDIDATO_PATTERN = Pattern.compile("(?:(([G-U-E])(=)))?(\\d+)", Pattern.MULTILINE);
    /**
     * The one facade shared by every method of this helper. getWhereTaskUserDynamic and
     * getExpressaoCandidatoDinamico take their own JdbcWrapper from it and close it themselves.
     */
    private EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

    /**
     * Returns the Camunda engine singleton. persistirVariaveis and setUsuarioCandidatoTarefa reach
     * the engine only through this method.
     */
    private ProcessEngineServices getEngineInstance() {
        return ProcessEngineCamunda.getInstance();
    }

    /**
     * Mirrors process lifecycle events into InstanciaProcesso. "start" inserts a row keyed by the
     * engine's process instance id, with the definition code and version. "end" and "delete" stamp
     * DHCONCLUSAO on the existing row, and any other event name is ignored. eventName must not be
     * null, because equals is called on it. An end event for an id with no row fails in the
     * finder, and every failure is rethrown as MGEModelException.
     */
    public void setInstanciaProcesso(String eventName, BigDecimal codPrn, BigDecimal versao,
                                     BigDecimal processInstanceId) throws MGEModelException {
        try {
            if (eventName.equals("start")) {
                DynamicVO instanciaProcessoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("InstanciaProcesso"); //$NON-NLS-1$
                instanciaProcessoVO.setProperty("IDINSTPRN", processInstanceId); //$NON-NLS-1$
                instanciaProcessoVO.setProperty("CODPRN", codPrn); //$NON-NLS-1$
                instanciaProcessoVO.setProperty("VERSAO", versao); //$NON-NLS-1$
                entityFacade.createEntity("InstanciaProcesso", instanciaProcessoVO); //$NON-NLS-1$
            } else if (eventName.equals("end") || eventName.equals("delete")) {
                PersistentLocalEntity persistent = entityFacade.findEntityByPrimaryKey("InstanciaProcesso",
                        new Object[]{processInstanceId});
                DynamicVO instanciaProcessoVO = (DynamicVO) persistent.getValueObject();
                instanciaProcessoVO.setProperty("DHCONCLUSAO", TimeUtils.getNow()); //$NON-NLS-1$
                persistent.setValueObject(instanciaProcessoVO);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Saves the variables of one BPMN element into InstanciaVariavel and into the engine. Only
     * variables declared in the element's metadata for this process version are handled, in ORDEM
     * order. Map entries without metadata are ignored, and declared variables absent from the map
     * keep their stored value. Each handled variable is created, updated or deleted in the table,
     * then set or removed in the engine under the same scope.
     */
    public void persistirVariaveis(BigDecimal codPrn, BigDecimal versao, BigDecimal processInstanceId,
                                   BigDecimal taskInstanceId, String idElemento, Map<String, Object> variaveis) throws Exception {
        Object[] whereVariavelMDValue = {codPrn, versao, idElemento};
        // The EXISTS filter keeps metadata variables whose element row in TWFELE matches the
        // process code, version and element id, so variables of other versions of the same element
        // are left out.
        StringBuffer whereBuffer = new StringBuffer();
        // @formatter:off
        whereBuffer.append(" EXISTS ( ");
        whereBuffer.append("     SELECT 1 ");
        whereBuffer.append("     FROM TWFELE ");
        whereBuffer.append("     WHERE TWFELE.NUELE = this.NUELE ");
        whereBuffer.append("     AND TWFELE.CODPRN = ? ");
        whereBuffer.append("     AND TWFELE.VERSAO = ? ");
        whereBuffer.append("     AND TWFELE.IDELEMENTO = ? ) ");
        // @formatter:on
        FinderWrapper finderMDVariavel = new FinderWrapper("VariavelProcesso", whereBuffer.toString(),
                whereVariavelMDValue);
        finderMDVariavel.setOrderBy(" this.ORDEM ");
        Collection<DynamicVO> variavelMDVOCollection = entityFacade.findByDynamicFinderAsVO(finderMDVariavel);

        ProcessEngineServices engineServices = this.getEngineInstance();

        if (!variavelMDVOCollection.isEmpty()) {
            for (DynamicVO variavelMDVO : variavelMDVOCollection) {
                String varName = variavelMDVO.asString("NOME");
                String varType = variavelMDVO.asString("TIPO");
                String varScope = variavelMDVO.asString("ESCOPO");
                Object varValue = null;
                // This is a containsKey test, not a null check. A name mapped to null still goes
                // on and reaches the delete path below for an existing row, while an absent name
                // leaves the stored row and the engine variable untouched.
                if (!variaveis.containsKey(varName)) {
                    continue;
                }
                varValue = variaveis.get(varName);

                // variaveis de escopo de processo ficam na tarefa zero
                BigDecimal idInstanciaTarefa = taskInstanceId;
                // A null task id also counts as process scope. For example, task 55 with scope "P"
                // is stored under task 0, and task 55 with any other scope is stored under 55.
                if ((idInstanciaTarefa == null) || "P".equals(varScope)) {
                    idInstanciaTarefa = BigDecimal.ZERO;
                }

                PersistentLocalEntity ple = null;
                DynamicVO vo = null;
                // The row key is (process instance, task id or 0, name). A FinderException means
                // there is no row yet, so a fresh VO is built with the key and the declared type.
                // ple stays null, which later marks the variable as new.
                try {
                    ple = entityFacade.findEntityByPrimaryKey("InstanciaVariavel",
                            new Object[]{processInstanceId, idInstanciaTarefa, varName});
                    vo = (DynamicVO) ple.getValueObject();
                } catch (FinderException fe) {
                    vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("InstanciaVariavel"); //$NON-NLS-1$
                    vo.setProperty("IDINSTPRN", processInstanceId); //$NON-NLS-1$
                    vo.setProperty("IDINSTTAR", idInstanciaTarefa); //$NON-NLS-1$
                    vo.setProperty("NOME", varName); //$NON-NLS-1$
                    vo.setProperty("TIPO", varType); //$NON-NLS-1$
                }

                // The declared default applies only to a new row. A variable sent as null with no
                // stored row gets VALORPADRAO, while null on an existing row means delete. If the
                // default is also null, nothing is written and the loop moves on.
                if ((varValue == null) && (ple == null)) {
                    //	variavel com valor padrao
                    varValue = variavelMDVO.getProperty("VALORPADRAO");
                }

                // Null value on an existing row: delete the row and the engine variable of the
                // same scope (a task's own variable is removed from the task). For
                // attachment type "A", the stored JSON is read for its repository path and that
                // file is removed first.
                if (varValue == null) {
                    if (ple != null) {
                        if ("A".equals(varType)) {
                            try {
                                JsonObject valor = JsonUtils.convertStringToJsonObject(
                                        vo.asString("TEXTOLONGO").replace("json:", ""));
                                String path = JsonUtils.getString(valor, "caminhoRepositorio");
                                SWRepositoryUtils.getFile(path).delete();
                            } catch (Throwable e) {
                                // não conseguiu apagar o arquivo, mas consiguiu apagar o registro
                            }
                        }
                        ple.remove();
                        // This is a reference comparison. It holds when the scope branch above
                        // replaced the id with the BigDecimal.ZERO constant, and the engine
                        // variable is then removed from the process instance; otherwise it is
                        // removed only from the task.
                        if (idInstanciaTarefa == BigDecimal.ZERO) {
                            engineServices.removeVariable(processInstanceId.toString(), varName);
                        } else {
                            engineServices.removeVariableLocal(idInstanciaTarefa.toString(), varName);
                        }
                    }
                    continue;
                }

                // Writes the value into the column that matches the row's TIPO. The type comes
                // from the stored row when one exists, or from the metadata for a new row.
                this.fillValorInstVariavel(vo, varValue);

                // A non-null ple means the row was found above, so its VO is written back.
                // Otherwise the new row is inserted with the key set in the finder's catch block.
                if (ple == null) {
                    ple = entityFacade.createEntity("InstanciaVariavel", vo); //$NON-NLS-1$
                } else {
                    ple.setValueObject(vo); //$NON-NLS-1$
                }

                // Same identity check as in the delete path. Process-scope values go to the
                // process instance and the rest become task-local variables. The engine receives
                // the original value object, not the converted column value.
                if (idInstanciaTarefa == BigDecimal.ZERO) {
                    engineServices.setVariable(processInstanceId.toString(), varName, varValue);
                } else {
                    engineServices.setVariableLocal(idInstanciaTarefa.toString(), varName, varValue);
                }
            }
        }
    }

    /**
     * Null or empty text is not an attachment. Otherwise the whole value must be a session-key
     * placeholder, so "x $file.session.key{a}" returns false.
     */
    public boolean ehCampoTipoAnexo(String value) {
        return StringUtils.getEmptyAsNull(value) == null ? false : FILE_SESSION_KEY.matcher(value).matches();
    }

    /**
     * Turns a session file placeholder into stored attachment JSON. When the value matches, the
     * uploaded FileItem is taken from the request session, written to the repository, and
     * described by an InformacoesAnexo serialized with Gson; any other value is returned
     * unchanged. A placeholder whose session attribute is gone raises a registered
     * IllegalArgumentException.
     */
    public String criarVariavelAnexo(BigDecimal processInstanceId, String varName, String varValue) throws Exception {
        Matcher matcher = DatasetUtils.FILE_SESSION_KEY.matcher(varValue);
        if (matcher.matches()) {
            final String attName = matcher.group(1);
            FileItem file = (FileItem) ServiceContext.getCurrent().getRequestSessionAttribute(attName);
            if (file == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                        "WKF_E00055", new IllegalArgumentException(
                                "Erro interno: N\u00c3\u00a3o foi encontrada a chave do arquivo na sess\u00c3\u00a3o."));
            }

            DatasetUtils.InformacoesAnexo anexo = new DatasetUtils.InformacoesAnexo();
            // Files go under a fixed repository folder with a name derived from the variable and
            // the process. A second upload for the same variable of the same process therefore
            // replaces the first file.
            anexo.path = saveFile(file,
                    "Sistema/workflow/formularios/arquivos", processInstanceId, varName);
            anexo.lastModifiedDate = TimeUtils.getNow();
            anexo.codUsu = AuthenticationInfo.getCurrent().getUserID();
            anexo.name = StringUtils.getNameFile(file);
            anexo.type = file.getContentType();
            // getSize returns a long, and intValue keeps only its low 32 bits, so sizes beyond
            // about 2 GB wrap around.
            anexo.size = BigDecimalUtil.valueOf(file.getSize()).intValue();

            varValue = new Gson().toJson(anexo);

            // The session attribute is removed only after the transaction commits. If the
            // transaction rolls back, the upload stays in the session under the same key.
            TXManagerUtil.addOnSucessListener(new Runnable() {
                @Override
                public void run() {
                    ServiceContext.getCurrent().removeRequestSessionAttribute(attName);
                }
            });
        }
        return varValue;
    }

    private String saveFile(FileItem file, String path, BigDecimal processInstanceId, String varName) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so a non-ASCII variable name can hash
        // differently on servers with different defaults.
        String fileName = StringUtils.toHexString(md5.digest((varName + processInstanceId).getBytes()));

        File diretorioDestino = new File(SWRepositoryUtils.getBaseFolder(), path);
        diretorioDestino.mkdirs();
        FileOutputStream fout = null;
        InputStream in = null;
        try {
            File f = new File(diretorioDestino.getAbsolutePath(), fileName);
            if (f.exists()) {
                f.delete();
            }
            fout = new FileOutputStream(f);
            in = file.getInputStream();
            byte[] buf = new byte[2048];
            int size = 0;
            // Copies in 2 KB chunks until read reports the end of the stream with -1.
            while ((size = in.read(buf)) > 0) {
                fout.write(buf, 0, size);
            }
            fout.flush();
        } finally {
            // Both streams are closed in finally, whether or not the copy succeeded.
            if (fout != null) {
                fout.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return "Repo://" + path + "/" + fileName;
    }

    /**
     * Stores a value in the column for the row's TIPO. Integers go to NUMINT, decimals to NUMDEC
     * and dates to DTA. Rich text, long text and files go to TEXTOLONGO, and every other type,
     * search fields included, goes to TEXTO. An empty type or a null value writes nothing, so
     * columns already on the VO keep their contents.
     */
    public void fillValorInstVariavel(DynamicVO vo, Object value) throws Exception {
        String varType = StringUtils.getEmptyAsNull(vo.asString("TIPO")); //$NON-NLS-1$
        if (varType != null && value != null) {
            switch (TipoCampo.fromString(varType)) {
                case INTEIRO:
                    vo.setProperty("NUMINT", BigDecimalUtil.getBigDecimal(value)); //$NON-NLS-1$
                    break;
                case DECIMAL:
                    vo.setProperty("NUMDEC", BigDecimalUtil.getBigDecimal(value)); //$NON-NLS-1$
                    break;
                case DATA_HORA:
                case DATA:
                    // Dates are recognized by class name. A value whose class name contains
                    // "Timestamp" is stored as given. Anything else is turned into text and parsed
                    // by TimeUtils.buildTimestamp, so a java.util.Date goes through its toString.
                    String typeClass = value.getClass().getName();
                    if (typeClass.contains("Timestamp")) {
                        vo.setProperty("DTA", value); //$NON-NLS-1$
                    } else {
                        vo.setProperty("DTA", TimeUtils.buildTimestamp(value.toString())); //$NON-NLS-1$
                    }
                    break;
                case RICH_TEXT:
                case TEXTO_LONGO:
                case ARQUIVO:
                    vo.setProperty("TEXTOLONGO", value); //$NON-NLS-1$
                    break;
                default:
                    vo.setProperty("TEXTO", value); //$NON-NLS-1$
                    break;
            }
        }
    }

    /**
     * Mirrors task lifecycle events into InstanciaTarefa. "create" inserts the task with its
     * element id and requesting user. "assignment" sets the owner and acceptance time, or clears
     * both when userId is null. "complete" stamps DHCONCLUSAO. Other events are ignored. A missing
     * task row for assignment or complete fails in the finder and is rethrown as
     * MGEModelException.
     */
    public void setInstanciaTarefa(String eventName, BigDecimal userId, BigDecimal processInstanceId,
                                   BigDecimal taskInstanceId, String idElemento) throws MGEModelException {
        try {
            if ("create".equals(eventName)) {
                DynamicVO instanciaTarefaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("InstanciaTarefa"); //$NON-NLS-1$
                instanciaTarefaVO.setProperty("IDINSTPRN", processInstanceId); //$NON-NLS-1$
                instanciaTarefaVO.setProperty("IDINSTTAR", taskInstanceId); //$NON-NLS-1$
                instanciaTarefaVO.setProperty("IDELEMENTO", idElemento); //$NON-NLS-1$
                instanciaTarefaVO.setProperty("CODUSUSOLICITANTE", userId); //$NON-NLS-1$
                entityFacade.createEntity("InstanciaTarefa", instanciaTarefaVO); //$NON-NLS-1$
            } else if ("assignment".equals(eventName) || "complete".equals(eventName)) {
                PersistentLocalEntity persistent = entityFacade.findEntityByPrimaryKey("InstanciaTarefa",
                        new Object[]{processInstanceId, taskInstanceId});
                DynamicVO instanciaTarefaVO = (DynamicVO) persistent.getValueObject();
                if ("assignment".equals(eventName)) {
                    instanciaTarefaVO.setProperty("CODUSUDONO", userId); //$NON-NLS-1$
                    instanciaTarefaVO.setProperty("DHACEITE", (userId != null) ? TimeUtils.getNow() : null); //$NON-NLS-1$
                } else if ("complete".equals(eventName)) {
                    instanciaTarefaVO.setProperty("DHCONCLUSAO", TimeUtils.getNow()); //$NON-NLS-1$
                }
                persistent.setValueObject(instanciaTarefaVO);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Passes a null user, so the candidate is looked up from the process configuration.
     */
    public void setUsuarioCandidatoTarefa(BigDecimal codPrn, BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                          String idElemento) throws MGEModelException {
        this.setUsuarioCandidatoTarefa(codPrn, processInstanceId, taskInstanceId, idElemento, null);
    }

    /**
     * Claims a new task for its only static candidate. With userId null, the active
     * UsuarioCandidatoProcesso rows of the element are read, and the task is claimed in the engine
     * when exactly one row exists and it names a user. A non-null userId is only parsed as a
     * number, and a non-numeric value raises an error. Being non-empty, it leads to no claim.
     */
    public void setUsuarioCandidatoTarefa(BigDecimal codPrn, BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                          String idElemento, String userId) throws MGEModelException {
        try {
            BigDecimal codUsu = null;
            if (userId != null) {
                codUsu = new BigDecimal(userId);
            } else {
                StringBuffer whereBuffer = new StringBuffer();
                whereBuffer.append(" this.CODPRN = ? ");
                whereBuffer.append(" AND this.IDELEMENTO = ? ");
                whereBuffer.append(" AND this.ATIVO = 'S' "); //$NON-NLS-1$
                // Each row must name either a user or a group, not both and not neither. Two such
                // rows leave codUsu null and the task unclaimed. So does a single group row, whose
                // CODUSU is null.
                whereBuffer.append(" AND ((this.CODUSU IS NOT NULL AND this.CODGRUPOUSU IS NULL) ");
                whereBuffer.append("       OR (this.CODGRUPOUSU IS NOT NULL AND this.CODUSU IS NULL)) ");
                FinderWrapper finder = new FinderWrapper("UsuarioCandidatoProcesso", whereBuffer.toString(),
                        new Object[]{codPrn, idElemento});
                Collection<DynamicVO> usuarioCandidatoVOCollection = entityFacade.findByDynamicFinderAsVO(finder);
                if (usuarioCandidatoVOCollection.size() == 1) {
                    DynamicVO usuarioCandidatoVO = usuarioCandidatoVOCollection.iterator().next();
                    codUsu = usuarioCandidatoVO.asBigDecimal("CODUSU");
                }
            }
            if ((codUsu != null) && (StringUtils.isEmpty(userId))) {
                this.getEngineInstance().claimTask(taskInstanceId.toString(), codUsu.toString(), Boolean.valueOf(true));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Uses the latest published active version of the process.
     */
    public Collection<DynamicVO> getProcessoNegocioVO(BigDecimal codPrn) throws MGEModelException {
        return this.getProcessoNegocioVO(codPrn, null);
    }

    /**
     * Returns the published, active version of the process that the current user may start. A
     * version qualifies when the user owns it, or when it has a start permission row for the user
     * ('U'), the user's group ('G') or one of the user's teams ('E'). With versao null, the latest
     * published active version is used. An empty collection means no permission, and errors are
     * rethrown as MGEModelException.
     */
    public Collection<DynamicVO> getProcessoNegocioVO(BigDecimal codPrn, BigDecimal versao) throws MGEModelException {
        Collection<DynamicVO> processoNegocioVOCollection = new ArrayList<DynamicVO>();
        try {
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            Collection<BigDecimal> equipes = WorkflowUtils.getMinhasEquipes(codUsu, entityFacade);

            // Bind order follows the placeholders: owner, user permission, group permission,
            // process code, then the version when given. For type 'G' the group code sits in
            // CPN.CODUSU. Team codes are inlined by the IN clause, so they add no parameters.
            ArrayList<Object> values = new ArrayList<Object>();
            values.add(codUsu);
            values.add(codUsu);
            values.add(AuthenticationInfo.getCurrent().getGroupID());
            values.add(codPrn);

            // @formatter:off
            StringBuffer where = new StringBuffer();
            where.append(" this.DHPUBLICACAO IS NOT NULL ");
            where.append(" AND this.ATIVO = 'S' ");
            where.append(" AND ((this.CODUSUDONO = ?) ");
            where.append("       OR (EXISTS ( ");
            where.append("             SELECT 1 ");
            where.append("             FROM TWFCPN CPN ");
            where.append("             WHERE ");
            where.append("                 CPN.PERMITEINICIAR = 'S' "); //$NON-NLS-1$
            where.append("             AND CPN.CODPRN = this.CODPRN ");
            where.append("             AND ( ");
            where.append("                  (CPN.TIPUSUGRU = 'U' AND CPN.CODUSU = ?) ");
            where.append("                  OR (CPN.TIPUSUGRU = 'G' AND CPN.CODUSU = ?) ");
            // Without teams this branch is omitted, and only owner, user and group permissions
            // grant access.
            if (equipes.size() > 0) {
                where.append(" \tOR (CPN.TIPUSUGRU = 'E' AND ").append(SQLUtils.buildINClauseByValues("CPN.CODUSU", equipes))
                        .append(" ) ");
            }
            where.append(" )))) ");
            where.append(" AND this.CODPRN = ? ");
            // Without an explicit version, the subquery picks the highest version of this code
            // that is published and shares the row's ATIVO flag. Because ATIVO is 'S' here, a
            // newer unpublished or inactive version does not hide the current one.
            if (versao != null) {
                where.append(" AND this.VERSAO = ? ");
                values.add(versao);
            } else {
                where.append(" AND this.VERSAO =  ");
                where.append("       (SELECT MAX(PRN2.VERSAO)  ");
                where.append("       FROM TWFPRN PRN2 ");
                where.append("       WHERE ");
                where.append("           PRN2.CODPRN = this.CODPRN ");
                where.append("       AND PRN2.ATIVO = this.ATIVO ");
                where.append("       AND PRN2.DHPUBLICACAO IS NOT NULL) ");
            }
            // @formatter:on
            JapeSession.putProperty("mostrar_versoes_antigas_processo_negocio", "S");
            processoNegocioVOCollection = entityFacade
                    .findByDynamicFinderAsVO(
                            new FinderWrapper("ProcessoNegocio", where.toString(), values.toArray()));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return processoNegocioVOCollection;
    }

    /**
     * Keeps only the processes the current user may start in their given version, keyed by process
     * id, in the input's iteration order. The input map's values must be ProcessWorkflow objects.
     * Its own keys are not reused, so two entries with the same process id collapse into one.
     */
    public LinkedHashMap<String, Object> getProcessoInicializacao(LinkedHashMap<String, Object> processActived)
            throws MGEModelException {
        LinkedHashMap<String, Object> processos = new LinkedHashMap<String, Object>();
        try {
            if (!processActived.isEmpty()) {
                for (String key : processActived.keySet()) {
                    ProcessWorkflow processoAtivo = (ProcessWorkflow) processActived.get(key);
                    Collection<DynamicVO> processoNegocioVOCollection = this.getProcessoNegocioVO(processoAtivo.getCodPrn(),
                            processoAtivo.getVersao());
                    if (!processoNegocioVOCollection.isEmpty()) {
                        processos.put(processoAtivo.getProcessId(), processoAtivo);
                    }
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return processos;
    }

    /**
     * True when the user may start the latest published active version. Unlike
     * getProcessoInicializacao, no specific version is checked.
     */
    public Boolean temPermissaoUsuarioProcesso(BigDecimal codPrn) throws MGEModelException {
        Boolean possuiPermissao = false;
        try {
            Collection<DynamicVO> processoNegocioVOCollection = this.getProcessoNegocioVO(codPrn);
            if (!processoNegocioVOCollection.isEmpty()) {
                possuiPermissao = true;
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return possuiPermissao;
    }

    /**
     * Tells whether the process declares a variable property named initialization with value "S"
     * in its newest element version. That version is the highest found among the process's
     * elements, published or not. One matching property among several is enough.
     */
    public Boolean temVariavelInicializacao(BigDecimal codPrn) throws MGEModelException {
        Boolean possuiVariavelInicializacao = false;
        try {
            Object[] values = {codPrn};
            // @formatter:off
            StringBuffer whereBuffer = new StringBuffer();
            whereBuffer.append(" this.NOME = 'initialization' ");
            whereBuffer.append(" AND EXISTS ( ");
            whereBuffer.append("       SELECT 1 ");
            whereBuffer.append("       FROM TWFVAR, TWFELE ");
            whereBuffer.append("       WHERE TWFVAR.NUELE = TWFELE.NUELE ");
            whereBuffer.append("       AND TWFVAR.NUVAR = this.NUVAR ");
            whereBuffer.append("       AND TWFELE.CODPRN = ? ");
            whereBuffer.append("       AND TWFELE.VERSAO = ( ");
            whereBuffer.append("             SELECT MAX(ELE2.VERSAO) ");
            whereBuffer.append("             FROM TWFELE ELE2 ");
            whereBuffer.append("             WHERE ELE2.CODPRN = TWFELE.CODPRN)) ");
            // @formatter:on
            FinderWrapper finderVariavel = new FinderWrapper("PropriedadeVariavelProcesso", whereBuffer.toString(),
                    values);
            Collection<DynamicVO> variavelVOCollection = entityFacade.findByDynamicFinderAsVO(finderVariavel);
            if (!variavelVOCollection.isEmpty()) {
                for (DynamicVO variavelVO : variavelVOCollection) {
                    String valor = variavelVO.asString("VALOR");
                    if ("S".equals(valor)) {
                        possuiVariavelInicializacao = true;
                    }
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return possuiVariavelInicializacao;
    }

    /**
     * Builds one node of the task filter tree. It holds the count of tasks for the filter type and
     * optional criteria. When configurations ask for a group other than "default", it also holds
     * one sub-filter per group, with id, description and count. Criteria text is compiled against
     * the InstanciaTarefa DAO, which yields the extra FROM and WHERE fragments that both queries
     * append. Values in configurations must be Strings.
     */
    public Filter getEstruturaFiltro(JdbcWrapper jdbc, String typeFilter, String name,
                                     LinkedHashMap<String, Object> configurations, String criteria) throws MGEModelException {
        Filter filter = new Filter();
        filter.setType(typeFilter);
        filter.setName(name);
        filter.setConfigurations(configurations);
        try {
            CompiledCriteria compiledCriteria = null;
            if (criteria != null) {
                EntityDAO instanciaTarefaDao = DataDictionaryUtils.getDao("InstanciaTarefa", entityFacade);
                compiledCriteria = instanciaTarefaDao.buildCompiledCriteria(criteria);
            }
            // Without criteria, compiledCriteria stays null and the query uses only the filter
            // type's own conditions.
            NativeSql query = new NativeSql(jdbc);
            query = this.queryFilterTree(query, typeFilter, compiledCriteria);
            ResultSet rs = query.executeQuery();
            // The total comes from the ungrouped count query. The grouped query runs only inside
            // this branch, and only when a group configuration is present; it reuses the same
            // compiled criteria.
            if (rs.next()) {
                filter.setQtdTask(rs.getBigDecimal("QTDTASK"));
                Boolean existGroup = false;
                if ((configurations != null) && (!configurations.isEmpty())) {
                    for (String type : configurations.keySet()) {
                        String value = (String) configurations.get(type);
                        if ("group".equals(type) && !"default".equals(value)) {
                            existGroup = true;
                        }
                    }
                }
                if (existGroup) {
                    NativeSql queryGroup = new NativeSql(jdbc);
                    queryGroup = this.queryFilterTree(queryGroup, typeFilter, compiledCriteria, configurations);
                    ResultSet rsGroup = queryGroup.executeQuery();
                    while (rsGroup.next()) {
                        BigDecimal idFilter = rsGroup.getBigDecimal("IDFILTER");
                        Filter subFilter = new Filter();
                        subFilter.setType(typeFilter);
                        subFilter.setIdFilter(idFilter);
                        subFilter.setName(rsGroup.getString("DESCRICAO"));
                        subFilter.setQtdTask(rsGroup.getBigDecimal("QTDTASK"));
                        subFilter.setConfigurations(configurations);
                        filter.addSubFilter(subFilter.getName(), subFilter);
                    }
                    rsGroup.close();
                    NativeSql.releaseResources(queryGroup);
                }
            } else {
                filter.setQtdTask(BigDecimal.ZERO);
            }
            rs.close();
            NativeSql.releaseResources(query);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return filter;
    }

    /**
     * Loads the task list for a filter type as InstanceTask objects, keyed by task instance id in
     * the order the query returns them; the LinkedHashMap preserves that order. For each row, two
     * appointment queries and one property query run on the same connection, so the cost grows
     * with the number of tasks. idFilter narrows the list to one group, and qtdDaysTaskFinished
     * widens the finished window.
     */
    public LinkedHashMap<String, Object> getInstanciaTarefas(JdbcWrapper jdbc, String typeFilter,
                                                             LinkedHashMap<String, Object> configurations, BigDecimal idFilter, BigDecimal qtdDaysTaskFinished, String criteria)
            throws MGEModelException {
        LinkedHashMap<String, Object> tasks = new LinkedHashMap<String, Object>();
        NativeSql query = null;
        NativeSql queryProp = null;
        try {
            CompiledCriteria compiledCriteria = null;
            if (criteria != null) {
                EntityDAO instanciaTarefaDao = DataDictionaryUtils.getDao("InstanciaTarefa", entityFacade);
                compiledCriteria = instanciaTarefaDao.buildCompiledCriteria(criteria);
            }
            query = new NativeSql(jdbc);
            query = this.queryInstanceTask(query, typeFilter, compiledCriteria, configurations, idFilter,
                    qtdDaysTaskFinished);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                InstanceTask instanceTask = new InstanceTask();
                BigDecimal processInstanceId = rs.getBigDecimal("IDINSTPRN");
                BigDecimal taskInstance = rs.getBigDecimal("IDINSTTAR");
                instanceTask.setProcessId(rs.getBigDecimal("CODPRN"));
                instanceTask.setProcessVersion(rs.getBigDecimal("VERSAO"));
                instanceTask.setProcessInstanceId(rs.getString("IDINSTPRN"));
                instanceTask.setProcessName(rs.getString("NOMEPROCESSO"));
                instanceTask.setProcessDocumentation(StringUtils.getClobFromStream(rs, "DOCUMENTACAOPROCESSO"));
                instanceTask.setProcessXml(StringUtils.getClobFromStream(rs, "XMLBPMN"));
                instanceTask.setProcessIdGroup(rs.getBigDecimal("NUGRUPO"));

                if (rs.getObject("DHINCLUSAOPROCESSO") != null) {
                    instanceTask.setProcessDhStartTime(
                            TimeUtils.formataDDMMYYYYHHMMSS(rs.getObject("DHINCLUSAOPROCESSO")));
                }
                if (rs.getObject("DHCONCLUSAOPROCESSO") != null) {
                    instanceTask.setProcessDhEndTime(
                            TimeUtils.formataDDMMYYYYHHMMSS(rs.getObject("DHCONCLUSAOPROCESSO")));
                }

                BigDecimal codUsuSolicitante = rs.getBigDecimal("CODUSUSOLICITANTE");
                String nomeUsuSolicitacao = rs.getString("NOMEUSUSOLICITACAO");
                // The requester falls back to the process creator. A row with null
                // CODUSUSOLICITANTE shows CODUSUPROCESSO and NOMEUSUPROCESSO instead.
                if (codUsuSolicitante == null) {
                    codUsuSolicitante = rs.getBigDecimal("CODUSUPROCESSO");
                    nomeUsuSolicitacao = rs.getString("NOMEUSUPROCESSO");
                }
                instanceTask.setTaskUserAssigneeName(rs.getString("NOMEUSUTAREFA"));
                instanceTask.setProcessUserCreateCod(codUsuSolicitante);
                instanceTask.setProcessUserCreateName(nomeUsuSolicitacao);

                instanceTask.setTaskIdElemento(rs.getString("IDELEMENTO"));
                instanceTask.setTaskInstanceId(rs.getString("IDINSTTAR"));
                instanceTask.setTaskName(rs.getString("NOMETAREFA"));
                instanceTask.setTaskDocumentarion(StringUtils.getClobFromStream(rs, "DOCUMENTACAOTAREFA"));
                instanceTask.setTaskUserAssigneeCod(rs.getBigDecimal("CODUSUTAREFA"));
                // A task counts as single-candidate when at most one active static candidate row
                // exists and the element has no candidate expression. One row and no expression
                // gives true; two rows, or any expression, gives false.
                instanceTask.setUnicoCandidato(
                        (rs.getLong("QTDCANDIDATOS") <= 1) && (rs.getObject("EXPRESSCANDITADE") == null));
                if (rs.getObject("DHCRIACAO") != null) {
                    instanceTask.setTaskDhCreateTime(TimeUtils.formataDDMMYYYYHHMMSS(rs.getObject("DHCRIACAO")));
                }
                if (rs.getObject("DHACEITE") != null) {
                    instanceTask.setTaskDhStartTime(TimeUtils.formataDDMMYYYYHHMMSS(rs.getObject("DHACEITE")));
                }
                if (rs.getObject("DHCONCLUSAO") != null) {
                    instanceTask.setTaskDhEndTime(TimeUtils.formataDDMMYYYYHHMMSS(rs.getObject("DHCONCLUSAO")));
                }
                // Appointment data needs both ids. "A" marks a task with an open appointment, and
                // "F" marks one without.
                if ((processInstanceId != null) && (taskInstance != null)) {
                    instanceTask.setTaskAppointmentTotalTime(
                            this.getApontamentoExecTarefa(jdbc, processInstanceId, taskInstance, null));
                    instanceTask.setTaskAppointmentType(
                            this.temApontamentoExeTarefaAndamento(jdbc, processInstanceId, taskInstance) ? "A" : "F");
                }

                // A new property query is built for each row and released at the end of the
                // iteration. The finally block only has to release the last one when the loop
                // stops early.
                queryProp = new NativeSql(jdbc);
                queryProp = this.queryTaskProperties(queryProp, taskInstance, rs.getString("IDELEMENTO"));
                ResultSet rsProp = queryProp.executeQuery();
                while (rsProp.next()) {
                    if (rsProp.getString("NOME") != null) {
                        if ("appointment".equals(rsProp.getString("NOME"))) {
                            instanceTask.setTaskIsAppointment(true);
                        }
                        if ("appointmentCrud".equals(rsProp.getString("NOME"))) {
                            instanceTask.setTaskIsAppointmentCrud(true);
                        }
                    }
                }
                rsProp.close();
                NativeSql.releaseResources(queryProp);

                // Keyed by the task id string, so a repeated id in the result replaces the earlier
                // object.
                tasks.put(instanceTask.getTaskInstanceId(), instanceTask);
            }
            rs.close();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            NativeSql.releaseResources(query);
            NativeSql.releaseResources(queryProp);
        }
        return tasks;
    }

    /**
     * Reads variables as raw values, without formatting or search descriptions.
     */
    public Map<String, Object> getVariaveis(BigDecimal processInstanceId, BigDecimal taskInstanceId) throws Exception {
        return getVariaveis(processInstanceId, taskInstanceId, null);
    }

    /**
     * Reads variables without the instance id entries.
     */
    public Map<String, Object> getVariaveis(BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                            String entityNameVariable) throws Exception {
        return getVariaveis(processInstanceId, taskInstanceId, entityNameVariable, false);
    }

    /**
     * Reads process-scoped variables (stored under task id 0) and the given task's own ones into a
     * name-to-value map. Date fields are returned formatted as text only when entityNameVariable is
     * given, and search fields then also get their description loaded.
     */
    public Map<String, Object> getVariaveis(BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                            String entityNameVariable, boolean incluirIdInst) throws Exception {
        Map<String, Object> variables = new HashMap<String, Object>();
        // IDINSTTAR is always reported as 0 here.
        if (incluirIdInst) {
            variables.put("IDINSTPRN", processInstanceId);
            variables.put("IDINSTTAR", BigDecimal.ZERO);
        }
        // With a null process id nothing is read, and the map holds at most the two id entries.
        if (processInstanceId != null) {
            boolean ehParaFormatar = entityNameVariable != null;
            // IN (0, ?) reads the process rows and the task's own rows together. With a null task
            // id only task 0 rows match, because a comparison with NULL never holds in SQL.
            FinderWrapper finderInstanciaVal = new FinderWrapper("InstanciaVariavel", " this.IDINSTPRN = ? AND this.IDINSTTAR IN (0, ?) ",
                    new Object[]{processInstanceId, taskInstanceId});
            finderInstanciaVal.setOrderBy(" this.IDINSTTAR ");
            Collection<DynamicVO> instanciaValVOs = entityFacade.findByDynamicFinderAsVO(finderInstanciaVal);
            if (!instanciaValVOs.isEmpty()) {
                // Rows are collected by name in task id order, so the task's row of a name
                // comes last and wins over the process row.
                Map<String, DynamicVO> mapVOs = new HashMap<String, DynamicVO>();
                for (DynamicVO vo : instanciaValVOs) {
                    mapVOs.put(vo.asString("NOME"), vo);
                }

                Map<String, Object> pesquisas = new HashMap<>();

                for (DynamicVO instanciaValVO : mapVOs.values()) {
                    final String varName = instanciaValVO.asString("NOME");
                    String type = instanciaValVO.asString("TIPO");
                    Object value = null;
                    // Values come back typed by TIPO. Integers come back as Long and decimals as
                    // Double. Dates come back as Timestamp, or as TimeUtils text when formatting.
                    // Text and file types pass through normalizaCampoArquivo, and search and other
                    // types return the stored text.
                    switch (TipoCampo.fromString(type)) {
                        case INTEIRO:
                            value = instanciaValVO.asLong("NUMINT");
                            break;
                        case DECIMAL:
                            value = instanciaValVO.asDouble("NUMDEC");
                            break;
                        case DATA_HORA:
                            value = ehParaFormatar ? TimeUtils.formataDDMMYYYYHHMMSS(instanciaValVO.asTimestamp("DTA"))
                                    : instanciaValVO.asTimestamp("DTA");
                            break;
                        case DATA:
                            value = ehParaFormatar ? TimeUtils.formataDDMMYYYY(instanciaValVO.asTimestamp("DTA"))
                                    : instanciaValVO.asTimestamp("DTA");
                            break;
                        case RICH_TEXT:
                        case TEXTO_LONGO:
                        case ARQUIVO:
                            value = this.normalizaCampoArquivo(instanciaValVO.asString("TEXTOLONGO"));
                            break;
                        case PESQUISA:
                            value = instanciaValVO.asString("TEXTO");
                            // Search values are remembered so their descriptions can be looked up
                            // once every variable is in the map.
                            pesquisas.put(varName, value);
                            break;
                        default:
                            value = instanciaValVO.asString("TEXTO");
                            break;
                    }
                    variables.put(varName, value);
                }

                // loadDescription reads other variables to build the key, so it runs only after
                // the loop above has filled the map. Each description adds a "relationship.field"
                // entry next to the value.
                if (entityNameVariable != null) {
                    for (String varName : pesquisas.keySet()) {
                        Object value = pesquisas.get(varName);
                        if (value != null) {
                            this.loadDescription(value, variables, varName, entityNameVariable);
                        }
                    }
                }
            }
        }
        return variables;
    }

    /**
     * Turns stored attachment JSON into the shape the client reads. It strips the "json:" marker
     * and renames caminhoRepositorio, dhInclusao, nomeArquivo and contentType to path,
     * lastModifiedDate, name and type. For example, json:{"nomeArquivo":"a.pdf"} becomes
     * {"name":"a.pdf"}. The replacement is plain text, so it also acts on rich and long text
     * values. Null or empty input gives null.
     */
    private String normalizaCampoArquivo(String informacaoAnexo) {
        String anexo = null;
        if (StringUtils.getEmptyAsNull(informacaoAnexo) != null) {
            anexo = informacaoAnexo.replace("json:", "");
            anexo = anexo.replace("caminhoRepositorio", "path");
            anexo = anexo.replace("dhInclusao", "lastModifiedDate");
            anexo = anexo.replace("nomeArquivo", "name");
            anexo = anexo.replace("contentType", "type");
        }
        return anexo;
    }

    /**
     * Adds the description of a search variable's selected record. The field metadata of
     * entityNameVariable gives the target entity and the description field, falling back to the
     * entity's presentation field. The key is assembled from variables named like the key members,
     * after applying the form criteria mappings; otherwise it is the variable's own value. Any
     * failure is printed and swallowed, so a lookup that fails leaves the map without that entry.
     */
    private void loadDescription(Object value, Map<String, Object> variables, String varName,
                                 String entityNameVariable) {
        try {
            FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityNameVariable, varName);
            if (fm != null && fm.isSearch()) {
                SearchMetadata sm = fm.getSearchMetadata();
                String descriptionField = sm.getDescriptionField();
                String entityName = DataDictionaryUtils.getNomeEntidadePai(sm.getTargetEntity());
                if (descriptionField == null) {
                    descriptionField = DataDictionaryUtils.getPresentationField(entityFacade, entityName);
                }

                // Variable names are upper-cased so they line up with key member and criteria
                // field names. Names that differ only in case collapse into one entry.
                HashMap<String, Object> valuesToFind = new HashMap<>();
                for (String key : variables.keySet()) {
                    valuesToFind.put(key.toUpperCase(), variables.get(key));
                }

                String criteria = sm.getFormCriteria();
                if (StringUtils.getEmptyAsNull(criteria) != null) {
                    Map<String, Object> substitutions = new HashMap<String, Object>();
                    Matcher m = FORM_SEARCH_PATTERN.matcher(criteria);
                    // Each this.X = form.Y pair copies variable Y into key X. For "this.CODEMP =
                    // form.EMPRESA" with EMPRESA = 3, valuesToFind gets CODEMP = 3.
                    while (m.find()) {
                        String campoEstrangeiro = m.group(1);
                        String campoLocal = m.group(2);
                        valuesToFind.put(campoEstrangeiro.toUpperCase(), valuesToFind.get(campoLocal.toUpperCase()));
                    }
                }

                EntityDAO localEntityDAO = DataDictionaryUtils.getDao(entityName, entityFacade);
                Collection<EntityKeyMember> keys = localEntityDAO.getEntity().getEntityKey().getMembers();
                List<Object> camposPK = new ArrayList<Object>();
                // Key members are taken in the entity's key order, and missing ones are skipped,
                // so the array can be shorter than the key.
                for (EntityKeyMember member : keys) {
                    Object valueField = valuesToFind.get(member.getFieldName());
                    if (valueField != null) {
                        camposPK.add(valueField);
                    }
                }

                // When no key member was found among the variables, the search variable's own
                // value becomes the whole key; a stored value 42 gives the key [42].
                if (camposPK.isEmpty()) {
                    camposPK.add(variables.get(varName));
                }

                PersistentLocalEntity localEntity = entityFacade.findEntityByPrimaryKey(entityName, camposPK.toArray());
                DynamicVO vo = (DynamicVO) localEntity.getValueObject();
                variables.put(sm.getRelationshipName() + "." + descriptionField, vo.asString(descriptionField));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forms for the start of a process. processKey is used as the element id, and the latest
     * published active version is read.
     */
    public Map<String, Object> getFormulariosInicializao(JdbcWrapper jdbc, BigDecimal codPrn, String processKey,
                                                         String tipo) throws Exception {
        return this.getFormularios(jdbc, codPrn, null, processKey, tipo);
    }

    public Map<String, Object> getFormularios(JdbcWrapper jdbc, BigDecimal processId, BigDecimal processVersion,
                                              String taskIdElemento) throws Exception {
        return this.getFormularios(jdbc, processId, processVersion, taskIdElemento, null);
    }

    /**
     * Returns the top-level forms (those with no parent) of one element, in ORDEM order, keyed by
     * entity name. tipo narrows the result by type, and "F" also accepts forms with no type. A
     * null processVersion means the newest published active version. Rows without NOMEINSTANCIA
     * are skipped, and a later form with the same entity name replaces an earlier one. Each form
     * carries its nested detail forms.
     */
    public Map<String, Object> getFormularios(JdbcWrapper jdbc, BigDecimal processId, BigDecimal processVersion,
                                              String taskIdElemento, String tipo) throws Exception {

        Map<String, Object> formularios = new LinkedHashMap<>();

        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql("     FORM.*");
            query.appendSql(" FROM ");
            query.appendSql("     TWFELE ELE ");
            query.appendSql("     INNER JOIN TWFFORM FORM ON FORM.NUELE = ELE.NUELE");
            query.appendSql(" WHERE ");
            query.appendSql("     FORM.NUFORMPAI IS NULL ");
            query.appendSql(" \t  AND ELE.CODPRN = :CODPRN ");
            if (tipo != null) {
                query.appendSql(" AND ( ");
                if ("F".equals(tipo)) {
                    query.appendSql(" FORM.TIPO IS NULL OR "); //$NON-NLS-1$
                }
                query.appendSql("   FORM.TIPO = :TIPO ) ");
                query.setNamedParameter("TIPO", tipo); //$NON-NLS-1$
            }
            query.appendSql("     AND ELE.VERSAO = ");
            if (processVersion != null) {
                query.appendSql(" :VERSAO ");
                query.setNamedParameter("VERSAO", processVersion);
            } else {
                query.appendSql(" (SELECT MAX(PRN2.VERSAO)  ");
                query.appendSql("  FROM TWFPRN PRN2 ");
                query.appendSql("  WHERE ");
                query.appendSql("      PRN2.CODPRN = ELE.CODPRN ");
                query.appendSql("      AND PRN2.ATIVO = 'S' "); //$NON-NLS-1$
                query.appendSql("      AND PRN2.DHPUBLICACAO IS NOT NULL) ");
            }
            query.appendSql("     AND ELE.IDELEMENTO = :IDELEMENTO ");
            query.appendSql("  ORDER BY FORM.ORDEM ");
            query.setNamedParameter("CODPRN", processId);
            query.setNamedParameter("IDELEMENTO", taskIdElemento); //$NON-NLS-1$
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                String entityName = rs.getString("NOMEINSTANCIA");
                if (!StringUtils.isEmpty(entityName)) {
                    // The requested type wins. Without it, the row's own type is used.
                    String tipoFormulario = tipo;
                    if (tipoFormulario == null) {
                        tipoFormulario = StringUtils.getEmptyAsNull(rs.getString("TIPO"));
                        if (tipoFormulario == null) {
                            tipoFormulario = "F"; // compatibilizando versões anteriores onde não tinha o tipo nos formulários
                        }
                    }

                    InstanceForm form = new InstanceForm(tipoFormulario);
                    form.setCodRegistro(rs.getBigDecimal("NUFORM"));
                    form.setEntityName(entityName);
                    form.setDescription(rs.getString("DESCRICAO"));
                    form.setCardinality(rs.getString("CARDINALIDADE"));
                    form.setScope(rs.getString("ESCOPO"));
                    form.setPoliticaReetrancia(rs.getString("POLITICAREETRANCIA"));
                    form.setSalvarDestino(rs.getString("SALVARDESTINO"));
                    form.setOrdemAbas(rs.getString("ORDEMABAS"));
                    form.setConfiguracaoCampos(JsonUtils
                            .convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIGCAMPOS"))));
                    form.setInstanceFormDetalhe(this.buscaHierarquia(jdbc, rs.getBigDecimal("NUFORM")));

                    formularios.put(entityName, form);
                }
            }
        } finally {
            NativeSql.releaseResources(query);
        }
        return formularios;
    }

    /**
     * Loads the detail forms under one form, recursively down the whole tree, each typed "D". A
     * null or zero form number returns an empty list without querying. Each level opens its own
     * NativeSql on the shared connection and releases it in finally, so the parent's result set
     * stays open while its children are read.
     */
    private Collection<InstanceForm> buscaHierarquia(JdbcWrapper jdbc, BigDecimal nuForm) throws Exception {
        Collection<InstanceForm> forms = new ArrayList<>();
        if (BigDecimalUtil.getValueOrZero(nuForm).compareTo(BigDecimal.ZERO) != 0) {
            NativeSql query = null;
            try {
                query = new NativeSql(jdbc);
                query.setNamedParameter("NUFORMPAI", nuForm);
                ResultSet rs = query.executeQuery(" SELECT * FROM TWFFORM WHERE NUFORMPAI = :NUFORMPAI ");
                while (rs.next()) {
                    InstanceForm form = new InstanceForm("D");
                    form.setEntityName(rs.getString("NOMEINSTANCIA"));
                    form.setDescription(rs.getString("DESCRICAO"));
                    form.setScope(rs.getString("ESCOPO"));
                    form.setPoliticaReetrancia(rs.getString("POLITICAREETRANCIA"));
                    form.setOrdemAbas(rs.getString("ORDEMABAS"));
                    form.setConfiguracaoCampos(JsonUtils
                            .convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIGCAMPOS"))));
                    form.setInstanceFormDetalhe(this.buscaHierarquia(jdbc, rs.getBigDecimal("NUFORM")));
                    form.setUtilizaTarefa(rs.getString("UTILIZATAREFA"));

                    forms.add(form);
                }
            } finally {
                NativeSql.releaseResources(query);
            }
        }
        return forms;
    }

    /**
     * Toggles time tracking for a task. If appointments without DHFINAL exist, each is closed with
     * the current time and "F" is returned. Otherwise, with criaNovo, a new appointment starting
     * now is created and "A" is returned. With no open appointment and criaNovo false, nothing
     * changes and null is returned.
     */
    public String setApontamentoExecTarefa(BigDecimal processInstanceId, BigDecimal taskInstanceId, boolean criaNovo)
            throws MGEModelException {
        String resultado = null;
        try {
            FinderWrapper finder = new FinderWrapper("ApontamentoExecucaoTarefa",
                    "this.IDINSTPRN = ? AND this.IDINSTTAR = ? AND this.DHFINAL IS NULL",
                    new Object[]{processInstanceId, taskInstanceId});
            finder.setOrderBy("this.SEQUENCIA DESC");
            Collection<PersistentLocalEntity> apontamentoAberto = entityFacade.findByDynamicFinder(finder);
            if (apontamentoAberto.isEmpty()) {
                if (criaNovo) {
                    DynamicVO apontamentoVO = (DynamicVO) entityFacade
                            .getDefaultValueObjectInstance("ApontamentoExecucaoTarefa"); //$NON-NLS-1$
                    apontamentoVO.setProperty("IDINSTPRN", processInstanceId); //$NON-NLS-1$
                    apontamentoVO.setProperty("IDINSTTAR", taskInstanceId); //$NON-NLS-1$
                    apontamentoVO.setProperty("DHINICIAL", TimeUtils.getNow()); //$NON-NLS-1$
                    entityFacade.createEntity("ApontamentoExecucaoTarefa", apontamentoVO); //$NON-NLS-1$
                    resultado = "A";
                }
            } else {
                for (PersistentLocalEntity ple : apontamentoAberto) {
                    DynamicVO apontamentoVO = (DynamicVO) ple.getValueObject(); //$NON-NLS-1$
                    apontamentoVO.setProperty("DHFINAL", TimeUtils.getNow()); //$NON-NLS-1$
                    ple.setValueObject(apontamentoVO); //$NON-NLS-1$
                }
                resultado = "F";
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return resultado;
    }

    /**
     * Returns the hours and minutes of the tracked time as HHmm text (one hour and five minutes
     * gives "0105"), using its own session and connection.
     */
    public String getApontamentoExecTarefaHHmm(BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                               BigDecimal sequential) throws MGEModelException {
        // Uses its own Jape session and connection, both closed in finally, so callers need no
        // open session.
        String time = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            Long seconds = this.getApontamentoExecTarefa(jdbc, processInstanceId, taskInstanceId, sequential);
            // Hours are not capped: 360000 seconds gives 100 hours and 0 minutes, formatted as
            // "10000". Seconds past the last full minute are dropped.
            Integer hour = (seconds.intValue() / 3600);
            Integer minute = (seconds.intValue() % 3600) / 60;
            time = String.format("%02d%02d", hour, minute);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return time;
    }

    /**
     * Sums the tracked seconds for a task. With sequential set, only that appointment counts;
     * otherwise every appointment with a start time counts. A closed appointment adds end minus
     * start, and an open one adds now minus start. Each difference is divided by 1000 on its own,
     * so fractions are dropped per row: 90.9 s and 30.5 s add up to 120, not 121.
     */
    public Long getApontamentoExecTarefa(JdbcWrapper jdbc, BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                         BigDecimal sequential) throws MGEModelException {
        Long appointmentTotalTime = BigDecimal.ZERO.longValue();
        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            // Both calls pass isFinal false. The total-time flag asks for every started row, while
            // the sequential form selects one row by its number.
            if (sequential != null) {
                query = this.queryAppointmentTask(query, processInstanceId, taskInstanceId, false, false, sequential);
            } else {
                query = this.queryAppointmentTask(query, processInstanceId, taskInstanceId, false, true);
            }
            ResultSet rsAppointmentTask = query.executeQuery();
            while (rsAppointmentTask.next()) {
                // Rows without a start time add nothing. The sequential query does not filter them
                // out, so this check covers that case.
                if (rsAppointmentTask.getTimestamp("DHFINAL") != null
                        && rsAppointmentTask.getTimestamp("DHINICIAL") != null) {
                    appointmentTotalTime += (rsAppointmentTask.getTimestamp("DHFINAL").getTime()
                            - rsAppointmentTask.getTimestamp("DHINICIAL").getTime()) / 1000;
                } else if (rsAppointmentTask.getTimestamp("DHINICIAL") != null) {
                    appointmentTotalTime += (TimeUtils.getNow().getTime()
                            - rsAppointmentTask.getTimestamp("DHINICIAL").getTime()) / 1000;
                }
            }
            rsAppointmentTask.close();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            NativeSql.releaseResources(query);
        }

        return appointmentTotalTime == null ? 0 : appointmentTotalTime;
    }

    /**
     * True when at least one appointment of the task has no end time.
     */
    public Boolean temApontamentoExeTarefaAndamento(JdbcWrapper jdbc, BigDecimal processInstanceId,
                                                    BigDecimal taskInstanceId) throws Exception {
        return NativeSql.getBigDecimal("COUNT(1)", "TWFIEXE",
                "IDINSTPRN = ? AND IDINSTTAR = ? AND DHFINAL IS NULL",
                new Object[]{processInstanceId, taskInstanceId}).compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Finds the task's display name. The process instance row gives the code and version, and the
     * element with that id in that version gives NOME. Returns null when either lookup finds
     * nothing. Opens and closes its own session.
     */
    public String getNomeTarefa(BigDecimal processInstanceId, BigDecimal taskInstanceId, String idElement)
            throws MGEModelException {
        String nomeTarefa = null;
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            FinderWrapper finderInstProcesso = new FinderWrapper("InstanciaProcesso", " this.IDINSTPRN = ? ",
                    new Object[]{processInstanceId});
            Collection<DynamicVO> instProcessoVOCollection = entityFacade.findByDynamicFinderAsVO(finderInstProcesso);
            if (!instProcessoVOCollection.isEmpty()) {
                DynamicVO instProcessoVO = instProcessoVOCollection.iterator().next();
                BigDecimal codPrn = instProcessoVO.asBigDecimal("CODPRN");
                BigDecimal versao = instProcessoVO.asBigDecimal("VERSAO");
                if (codPrn != null && versao != null) {
                    FinderWrapper finderEleProcesso = new FinderWrapper("ElementoProcesso",
                            " this.CODPRN = ? AND this.VERSAO = ? AND this.IDELEMENTO = ? ",
                            new Object[]{codPrn, versao, idElement});
                    Collection<DynamicVO> eleProcessoVOCollection = entityFacade
                            .findByDynamicFinderAsVO(finderEleProcesso);
                    if (!eleProcessoVOCollection.isEmpty()) {
                        DynamicVO eleProcessoVO = eleProcessoVOCollection.iterator().next();
                        nomeTarefa = eleProcessoVO.asString("NOME");
                    }
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return nomeTarefa;
    }

    /**
     * Count query without grouping.
     */
    public NativeSql queryFilterTree(NativeSql query, String typeFilter, CompiledCriteria compiledCriteria)
            throws Exception {
        return this.queryFilterTree(query, typeFilter, compiledCriteria, null);
    }

    /**
     * Builds the count query for the filter tree. Without a group configuration it returns one
     * total. With group "ProcessoNegocio" it counts per process code, naming each by its highest
     * version's name; with "GrupoProcesso" it counts per process group. No day count is passed to
     * the WHERE builder, so the finished window uses the default 30 days.
     */
    public NativeSql queryFilterTree(NativeSql query, String typeFilter, CompiledCriteria compiledCriteria,
                                     LinkedHashMap<String, Object> configurations) throws Exception {
        query.appendSql(" SELECT ");
        query.appendSql("     COUNT(1) AS QTDTASK ");
        // The extra columns must come before FROM, so configurations are scanned twice: here for
        // the SELECT list, and after the WHERE for GROUP BY.
        if ((configurations != null) && (!configurations.isEmpty())) {
            for (String type : configurations.keySet()) {
                String value = (String) configurations.get(type);
                if ("group".equals(type) && !"default".equals(value)) {
                    if ("ProcessoNegocio".equals(value)) {
                        query.appendSql("     , TWFPRN.CODPRN AS IDFILTER, ");
                        query.appendSql("     ( SELECT PRN.NOME ");
                        query.appendSql("       FROM TWFPRN PRN ");
                        query.appendSql("       WHERE PRN.CODPRN = TWFPRN.CODPRN ");
                        query.appendSql("       AND PRN.VERSAO = ( ");
                        query.appendSql("             SELECT MAX(PRN2.VERSAO) ");
                        query.appendSql("             FROM TWFPRN PRN2 ");
                        query.appendSql("             WHERE PRN2.CODPRN = PRN.CODPRN )) AS DESCRICAO ");
                    } else if ("GrupoProcesso".equals(value)) {
                        query.appendSql("     , TWFGRU.NUGRUPO AS IDFILTER, ");
                        query.appendSql("     ( SELECT GRU.DESCRICAO ");
                        query.appendSql("       FROM TWFGRU GRU ");
                        query.appendSql("       WHERE GRU.NUGRUPO = TWFGRU.NUGRUPO ) AS DESCRICAO ");
                    }
                }
            }
        }
        // FROM and WHERE come from the same builders as the task list. Counts therefore match the
        // rows that list shows for the same type and criteria, apart from the finished-days
        // window.
        this.appendInstanceTaskFrom(query, compiledCriteria);
        this.appendInstanceTaskWhere(query, typeFilter, compiledCriteria, null);
        if ((configurations != null) && (!configurations.isEmpty())) {
            Boolean existGroup = false;
            for (String type : configurations.keySet()) {
                String value = (String) configurations.get(type);
                if ("group".equals(type) && !"default".equals(value)) {
                    existGroup = true;
                    if ("ProcessoNegocio".equals(value)) {
                        query.appendSql(" GROUP BY TWFPRN.CODPRN ");
                    } else if ("GrupoProcesso".equals(value)) {
                        query.appendSql(" GROUP BY TWFGRU.NUGRUPO ");
                    }
                }
            }
            // Grouped results are sorted by the DESCRICAO alias defined in the SELECT above.
            if (existGroup) {
                query.appendSql(" ORDER BY DESCRICAO ");
            }
        }
        return query;
    }

    /**
     * Builds the task list query. It selects task columns, process and element data, assignee,
     * requester and creator names, and a count of the element's active static candidates. Group
     * filtering applies only when idFilter is set. Clauses are appended in configuration key
     * order, so a "group" key must come before "order" for its AND to land before ORDER BY. Any
     * order value other than "DhCriacaoAsc" sorts newest first, and with no "order" key the rows
     * are left unsorted.
     */
    public NativeSql queryInstanceTask(NativeSql query, String typeFilter, CompiledCriteria compiledCriteria,
                                       LinkedHashMap<String, Object> configurations, BigDecimal idFilter, BigDecimal qtdDaysTaskFinished)
            throws Exception {
        query.appendSql(" SELECT ");
        query.appendSql("     TWFITAR.*, ");
        query.appendSql("     USUPRN.CODUSU AS CODUSUPROCESSO, ");
        query.appendSql("     USUPRN.NOMEUSU AS NOMEUSUPROCESSO, ");
        query.appendSql("     USU.NOMEUSU AS NOMEUSUSOLICITACAO, ");
        query.appendSql("     TWFIPRN.DHINCLUSAO AS DHINCLUSAOPROCESSO, ");
        query.appendSql("     TWFIPRN.DHCONCLUSAO AS DHCONCLUSAOPROCESSO, ");
        query.appendSql("     TWFPRN.CODPRN, ");
        query.appendSql("     TWFPRN.VERSAO, ");
        query.appendSql("     TWFPRN.NOME AS NOMEPROCESSO, ");
        query.appendSql("     TWFPRN.DOCUMENTACAO AS DOCUMENTACAOPROCESSO, ");
        query.appendSql("     TWFPRN.XMLBPMN, ");
        query.appendSql("     TWFPRN.NUGRUPO, ");
        query.appendSql("     TWFELE.NOME AS NOMETAREFA, ");
        query.appendSql("     TWFELE.DOCUMENTACAO AS DOCUMENTACAOTAREFA, ");
        query.appendSql("     TWFELE.EXPRESSCANDITADE AS EXPRESSCANDITADE, ");
        query.appendSql("     USUTAR.CODUSU AS CODUSUTAREFA, ");
        query.appendSql("     USUTAR.NOMEUSU AS NOMEUSUTAREFA, ");
        // The candidate count matches by process code and element id across all versions and
        // counts only active rows. getInstanciaTarefas uses it for the single-candidate flag.
        query.appendSql("     ( SELECT COUNT(1) ");
        query.appendSql("         FROM TWFUCP UCP ");
        query.appendSql("        WHERE UCP.IDELEMENTO = TWFITAR.IDELEMENTO ");
        query.appendSql("          AND UCP.CODPRN = TWFPRN.CODPRN  ");
        query.appendSql("          AND UCP.ATIVO= 'S') AS QTDCANDIDATOS ");

        this.appendInstanceTaskFrom(query, compiledCriteria);
        this.appendInstanceTaskWhere(query, typeFilter, compiledCriteria, qtdDaysTaskFinished);
        if ((configurations != null) && (!configurations.isEmpty())) {
            for (String type : configurations.keySet()) {
                String value = (String) configurations.get(type);
                if ("group".equals(type) && (idFilter != null) && !"default".equals(value)) {
                    if ("ProcessoNegocio".equals(value)) {
                        query.appendSql(" AND TWFPRN.CODPRN = :IDFILTER ");
                    } else if ("GrupoProcesso".equals(value)) {
                        query.appendSql(" AND TWFPRN.NUGRUPO = :IDFILTER ");
                    }
                    query.setNamedParameter("IDFILTER", idFilter);
                }
                if ("order".equals(type)) {
                    if ("DhCriacaoAsc".equals(value)) {
                        query.appendSql(" ORDER BY TWFITAR.DHCRIACAO ASC ");
                    } else {
                        query.appendSql(" ORDER BY TWFITAR.DHCRIACAO DESC ");
                    }
                }
            }
        }
        return query;
    }

    /**
     * Shared FROM clause. Inner joins drop tasks whose process instance, process version, element
     * or process group row is missing. The three user joins are outer, so a missing user only
     * leaves its name null. Criteria FROM text, when present, is appended as is.
     */
    public void appendInstanceTaskFrom(NativeSql query, CompiledCriteria compiledCriteria) {
        query.appendSql(" FROM TWFITAR "); //$NON-NLS-1$
        query.appendSql("     INNER JOIN TWFIPRN ON (TWFIPRN.IDINSTPRN = TWFITAR.IDINSTPRN) ");
        query.appendSql(
                "     INNER JOIN TWFPRN ON (TWFIPRN.CODPRN = TWFPRN.CODPRN AND TWFIPRN.VERSAO = TWFPRN.VERSAO) ");
        query.appendSql(
                "     INNER JOIN TWFELE ON (TWFPRN.CODPRN = TWFELE.CODPRN AND TWFPRN.VERSAO = TWFELE.VERSAO AND TWFITAR.IDELEMENTO = TWFELE.IDELEMENTO) ");
        query.appendSql("     INNER JOIN TWFGRU ON (TWFGRU.NUGRUPO = TWFPRN.NUGRUPO) ");
        query.appendSql("     LEFT JOIN TSIUSU USUPRN ON (USUPRN.CODUSU = TWFIPRN.CODUSUINC) ");
        query.appendSql("     LEFT JOIN TSIUSU USUTAR ON (USUTAR.CODUSU = TWFITAR.CODUSUDONO) ");
        query.appendSql("     LEFT JOIN TSIUSU USU ON (USU.CODUSU = TWFITAR.CODUSUSOLICITANTE) "); //$NON-NLS-1$
        if (compiledCriteria != null) {
            query.appendSql(StringUtils.getNullAsEmpty(compiledCriteria.getFrom()));
        }
    }

    /**
     * Builds the WHERE clause from the current user's id and group. "myTasks" shows open tasks the
     * user owns. "finished" shows concluded tasks the user owns that were accepted inside a day
     * window. "unAssigned" shows open unowned tasks the user is a candidate for, statically or
     * through an expression. Any other type adds no condition of its own, and compiled criteria,
     * when present, are ANDed in parentheses.
     */
    private void appendInstanceTaskWhere(NativeSql query, String typeFilter, CompiledCriteria compiledCriteria,
                                         BigDecimal qtdDaysTaskFinished) throws Exception {
        StringBuffer queryBuff = new StringBuffer();

        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        BigDecimal codGrupUsu = AuthenticationInfo.getCurrent().getGroupID();

        if ("myTasks".equals(typeFilter)) {
            queryBuff.append(" TWFITAR.CODUSUDONO = :CODUSU ");
            queryBuff.append(" AND TWFITAR.DHCONCLUSAO IS NULL ");
        } else if ("finished".equals(typeFilter)) {
            queryBuff.append(" TWFITAR.CODUSUDONO = :CODUSU ");
            queryBuff.append(" AND TWFITAR.DHCONCLUSAO IS NOT NULL ");
            queryBuff.append(" AND TWFITAR.DHACEITE >= :DHACEITE");
            // The window is 30 days plus the extra days; with qtdDaysTaskFinished 15, tasks
            // accepted within the last 45 days count. The cutoff date is bound as text produced by
            // TimeUtils.formataDDMMYY.
            int qtdDaysPrevious = 30;
            if (qtdDaysTaskFinished != null) {
                qtdDaysPrevious += qtdDaysTaskFinished.intValue();
            }
            query.setNamedParameter("DHACEITE",
                    TimeUtils.formataDDMMYY(TimeUtils.add(TimeUtils.getNow().getTime(), -qtdDaysPrevious, Calendar.DATE)));
        } else if ("unAssigned".equals(typeFilter)) {
            queryBuff.append(" TWFITAR.CODUSUDONO IS NULL ");
            queryBuff.append(" AND TWFITAR.DHCONCLUSAO IS NULL ");
            queryBuff.append(" AND( ");

            Collection<BigDecimal> equipes = WorkflowUtils.getMinhasEquipes(codUsu, entityFacade);

            // Dynamic candidates come first, as IN lists of ids found by running scripts. When no
            // script matched, the fragment is empty and only the static EXISTS test remains inside
            // the parentheses.
            String whereDynamicUser = getWhereTaskUserDynamic(codUsu, codGrupUsu, equipes);
            if (StringUtils.getEmptyAsNull(whereDynamicUser) != null) {
                queryBuff.append(whereDynamicUser);
                queryBuff.append(" OR ");
            }

            queryBuff.append(" EXISTS ( ");
            queryBuff.append("         SELECT 1 ");
            queryBuff.append("         FROM TWFUCP ");
            queryBuff.append("         WHERE ");
            queryBuff.append("             TWFUCP.CODPRN = TWFIPRN.CODPRN ");
            queryBuff.append("         \t   AND TWFUCP.ATIVO = 'S' ");
            queryBuff.append("             AND TWFUCP.IDELEMENTO = TWFITAR.IDELEMENTO ");
            queryBuff.append("             AND TWFIPRN.IDINSTPRN = TWFITAR.IDINSTPRN ");
            // A static candidate row applies when it names exactly one kind: the user alone, the
            // group alone, or, when the user has teams, one of those teams alone.
            queryBuff.append(
                    "             AND ((TWFUCP.CODUSU = :CODUSU AND TWFUCP.CODGRUPOUSU IS NULL AND TWFUCP.CODEQUIPE IS NULL) "); //$NON-NLS-1$
            queryBuff.append(
                    "               OR (TWFUCP.CODUSU IS NULL AND TWFUCP.CODEQUIPE IS NULL AND TWFUCP.CODGRUPOUSU = :CODGRUPO) ");
            if (equipes.size() > 0) {
                queryBuff.append(" \tOR (TWFUCP.CODUSU IS NULL AND TWFUCP.CODGRUPOUSU IS NULL AND ");
                queryBuff.append(SQLUtils.buildINClauseByValues("TWFUCP.CODEQUIPE", equipes));
                queryBuff.append("  ) ");
            }
            queryBuff.append("     )))"); // Fecha insercao de tarefas no where
        }

        if (compiledCriteria != null) {
            String where = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
            if (where != null) {
                if (!queryBuff.toString().isEmpty()) {
                    queryBuff.append(" AND ");
                }
                queryBuff.append(" ( ").append(where).append(" ) ");
            }
        }
        // CODUSU and CODGRUPO are bound for every filter type, including types whose text uses
        // neither.
        query.setNamedParameter("CODUSU", codUsu);
        query.setNamedParameter("CODGRUPO", codGrupUsu);
        if (!queryBuff.toString().isEmpty()) {
            query.appendSql(" WHERE ").appendSql(queryBuff.toString());
        }
    }

    /**
     * Finds unowned open tasks whose element has a candidate script naming the current user, group
     * or one of the user's teams. Each script runs with the process variables, its output is
     * parsed with USER_CANDIDATO_PATTERN, and the matching process and task ids are collected. The
     * result is an SQL fragment of two IN lists joined by AND, or an empty string. A failing
     * script is logged to the process history instead of failing the whole list.
     */
    private String getWhereTaskUserDynamic(BigDecimal codUsu, BigDecimal codGrupUsu, Collection<BigDecimal> equipes)
            throws Exception {

        StringBuffer where = new StringBuffer();
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        Set<BigDecimal> idIstanciasProcesso = new HashSet<>();
        Set<BigDecimal> idIstanciasTarefa = new HashSet<>();
        try {
            jdbc = entityFacade.getJdbcWrapper();
            query = new NativeSql(jdbc);
            // @formatter:off
            query.appendSql(" SELECT ");
            query.appendSql("   ITAR.IDINSTPRN, ");
            query.appendSql("   ITAR.IDINSTTAR, ");
            query.appendSql("   ELE.IDELEMENTO, ");
            query.appendSql("   ELE.EXPRESSCANDITADE, ");
            query.appendSql("   ELE.EXPRESSLANGUAGE ");
            query.appendSql(" FROM ");
            query.appendSql("    TWFITAR ITAR ");
            query.appendSql("    INNER JOIN TWFIPRN IPRN ON IPRN.IDINSTPRN = ITAR.IDINSTPRN ");
            query.appendSql("    INNER JOIN TWFELE ELE ON ELE.CODPRN = IPRN.CODPRN AND ELE.VERSAO = IPRN.VERSAO AND ELE.IDELEMENTO = ITAR.IDELEMENTO ");
            query.appendSql(" WHERE ");
            query.appendSql("   ITAR.CODUSUDONO IS NULL ");
            query.appendSql("   AND ITAR.DHCONCLUSAO IS NULL");
            query.appendSql("   AND CAST(ELE.EXPRESSCANDITADE AS VARCHAR(4000)) IS NOT NULL ");
            // @formatter:on

            ResultSet rs = query.executeQuery();
            Map<BigDecimal, WorkflowTextPlainUtils> plainUtilsCache = new HashMap<>();
            while (rs.next()) {
                String expressCanditade = StringUtils.getEmptyAsNull(rs.getString("EXPRESSCANDITADE"));
                String expressLanguage = StringUtils.getEmptyAsNull(rs.getString("EXPRESSLANGUAGE"));
                // Running a script needs both the expression and its language, so rows missing
                // either are skipped.
                if (expressCanditade == null || expressLanguage == null) {
                    continue;
                }

                BigDecimal processInstanceId = rs.getBigDecimal("IDINSTPRN");
                BigDecimal tarefaInstanceId = rs.getBigDecimal("IDINSTTAR");

                // Rows whose process id and task id are both already collected are skipped, since
                // evaluating them again cannot add anything to the two IN lists.
                if (idIstanciasProcesso.contains(processInstanceId) && idIstanciasTarefa.contains(tarefaInstanceId)) {
                    continue;
                }

                String idElemento = rs.getString("IDELEMENTO");
                try {
                    // The script context is cached per process instance. Later tasks of the same
                    // process reuse the variables read for the first one, including that first
                    // task's local variables.
                    WorkflowTextPlainUtils plainUtils = plainUtilsCache.get(processInstanceId);
                    if (plainUtils == null) {
                        plainUtils = new WorkflowTextPlainUtils(new ProgrammableTaskCtx(entityFacade, processInstanceId,
                                tarefaInstanceId, new ListaTarefaHelper().getVariaveis(processInstanceId, tarefaInstanceId)));
                        plainUtilsCache.put(processInstanceId, plainUtils);
                    }
                    String expressao = StringUtils.getEmptyAsNull(ProgrammableTaskExecutor.executeScriptUserCanditado(expressCanditade,
                            expressLanguage, plainUtils));

                    // No output, or output equal to the script text, is treated as naming no
                    // candidates.
                    if (expressao == null || expressCanditade.equals(expressao)) {
                        continue;
                    }

                    // Upper-casing and removing spaces lets " u = 12" match as U=12. Each match
                    // compares its number with the code of its kind, and any match adds both ids.
                    // A kind outside the three handled leaves the flag false.
                    Matcher matcher = USER_CANDIDATO_PATTERN.matcher(expressao.toUpperCase().replace(" ", ""));
                    while (matcher.find()) {
                        BigDecimal codigo = BigDecimalUtil.valueOf(matcher.group(4));
                        boolean ehUsuarioCanditado = false;
                        switch (TipoUsuario.fromString(StringUtils.getEmptyAsNull(matcher.group(2)))) {
                            case USUARIO:
                                ehUsuarioCanditado = codUsu.compareTo(codigo) == 0;
                                break;
                            case GRUPO:
                                ehUsuarioCanditado = codGrupUsu.compareTo(codigo) == 0;
                                break;
                            case EQUIPE:
                                ehUsuarioCanditado = equipes.contains(codigo);
                                break;
                        }
                        if (ehUsuarioCanditado) {
                            idIstanciasProcesso.add(processInstanceId);
                            idIstanciasTarefa.add(tarefaInstanceId);
                        }
                    }
                } catch (Exception e) {
                    // A failing script records a history entry of type "U" and status "F" with a
                    // translated summary, and the loop goes on. One broken expression therefore
                    // keeps only its own task out of the list.
                    DynamicVO historyVO = (DynamicVO) entityFacade
                            .getDefaultValueObjectInstance("HistoricoInstanciaProcesso"); //$NON-NLS-1$
                    historyVO.setProperty("IDINSTPRN", processInstanceId);
                    historyVO.setProperty("IDINSTELE", tarefaInstanceId);
                    historyVO.setProperty("IDELEMENTO", idElemento);
                    historyVO.setProperty("TIPO", "U");
                    historyVO.setProperty("DHEXECUCAO", TimeUtils.getNow());
                    historyVO.setProperty("TEMPOEXECUCAO", BigDecimal.ZERO);
                    historyVO.setProperty("STATUS", "F");
                    historyVO.setProperty("RESUMO", this.i18n("erroAoBuscarUsuarioCandidatos",
                            expressCanditade));
                    entityFacade.createEntity("HistoricoInstanciaProcesso", historyVO).getValueObject();
                    e.printStackTrace();
                }
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        // The fragment is wrapped in parentheses so the caller can join it with OR. An empty
        // string tells the caller to leave the dynamic part out.
        if (!idIstanciasProcesso.isEmpty() && !idIstanciasTarefa.isEmpty()) {
            where.append(" (");
            where.append(SQLUtils.buildINClauseByValues("TWFITAR.IDINSTPRN", idIstanciasProcesso));
            where.append(" AND ");
            where.append(SQLUtils.buildINClauseByValues("TWFITAR.IDINSTTAR", idIstanciasTarefa));
            where.append("  )");
        }
        return where.toString();
    }

    /**
     * Reads the element properties (TWFPRE) of the task's element, in the process version of the
     * task's instance. getInstanciaTarefas scans them for the appointment flags.
     */
    public NativeSql queryTaskProperties(NativeSql query, BigDecimal taskInstanceId, String taskIdElemento) {
        query.appendSql(" SELECT TWFPRE.* ");
        query.appendSql(" FROM TWFPRE ");
        query.appendSql("     INNER JOIN TWFELE ON (TWFELE.NUELE = TWFPRE.NUELE) ");
        query.appendSql(
                "     INNER JOIN TWFIPRN ON (TWFIPRN.CODPRN = TWFELE.CODPRN AND TWFIPRN.VERSAO = TWFELE.VERSAO) ");
        query.appendSql("     INNER JOIN TWFITAR ON (TWFITAR.IDINSTPRN = TWFIPRN.IDINSTPRN) ");
        query.appendSql(" WHERE ");
        query.appendSql("     TWFITAR.IDINSTTAR = :IDINSTTAR ");
        query.appendSql(" AND TWFELE.IDELEMENTO = :IDELEMENTO ");
        query.setNamedParameter("IDINSTTAR", taskInstanceId);
        query.setNamedParameter("IDELEMENTO", taskIdElemento);
        return query;
    }

    /**
     * Same query without a sequence filter.
     */
    public NativeSql queryAppointmentTask(NativeSql query, BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                          Boolean isFinal, Boolean isAppointmentTotalTime) {
        return this.queryAppointmentTask(query, processInstanceId, taskInstanceId, isFinal, isAppointmentTotalTime,
                null);
    }

    /**
     * Builds a query over task appointments (TWFIEXE). isFinal selects started rows that are still
     * open, isAppointmentTotalTime selects every started row, and sequential selects one row by
     * number. With none of these, the query returns only the highest SEQUENCIA. The two Boolean
     * flags are unboxed, so they must not be null.
     */
    public NativeSql queryAppointmentTask(NativeSql query, BigDecimal processInstanceId, BigDecimal taskInstanceId,
                                          Boolean isFinal, Boolean isAppointmentTotalTime, BigDecimal sequential) {
        if (isFinal || isAppointmentTotalTime || sequential != null) {
            query.appendSql(" SELECT * ");
        } else {
            query.appendSql(" SELECT MAX(SEQUENCIA) AS SEQUENCIA ");
        }
        query.appendSql(" FROM TWFIEXE "); // $NON-NLS-1$
        query.appendSql(" WHERE ");
        query.appendSql("     IDINSTPRN = :IDINSTPRN ");
        query.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
        if (isFinal || isAppointmentTotalTime) {
            query.appendSql(" AND DHINICIAL IS NOT NULL ");
            if (isFinal) {
                query.appendSql(" AND DHFINAL IS NULL ");
            }
        }
        if (sequential != null) {
            query.appendSql(" AND SEQUENCIA = :SEQUENCIA ");
            query.setNamedParameter("SEQUENCIA", sequential);
        }
        query.setNamedParameter("IDINSTPRN", processInstanceId);
        query.setNamedParameter("IDINSTTAR", taskInstanceId);
        return query;
    }

    /**
     * Reads the data dictionary instance generated for one process version, named like
     * "PROCESS_12_VERSION_3" for code 12 and version 3, and indexes its fields by name.
     */
    private Map<String, FieldMetadata> getFieldsByName(BigDecimal codProcesso, BigDecimal versao) throws Exception {
        Map<String, FieldMetadata> variaveis = new HashMap<>();
        StringBuffer buf = new StringBuffer();
        buf.append("PROCESS_").append(codProcesso).append("_VERSION_").append(versao);
        for (FieldMetadata fm : DataDictionaryUtils.getFieldsMetadata(buf.toString())) {
            variaveis.put(fm.getName(), fm);
        }
        return variaveis;

    }

    /**
     * Saves changed process-scope variables for an instance. The code and version come from the
     * instance's ProcessoNegocio reference. Each dirty field with metadata is written as a task 0
     * InstanciaVariavel row, typed from the field's typeField property. Only the table is written,
     * not the engine. A dirty name without metadata raises a registered error after the fields
     * before it were already saved.
     */
    public void updateVariaveis(BigDecimal idInstanceProcess, Set<String> dirtyFields, Map<String, Object> campos)
            throws Exception {
        DynamicVO voInstanciaProcesso = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("InstanciaProcesso",
                new Object[]{idInstanceProcess});
        DynamicVO voProcesso = voInstanciaProcesso.asDymamicVO("ProcessoNegocio");
        Map<String, FieldMetadata> variaveis = this.getFieldsByName(voProcesso.asBigDecimal("CODPRN"),
                voProcesso.asBigDecimal("VERSAO"));
        for (String nome : dirtyFields) {
            FieldMetadata fm = variaveis.get(nome);
            if (fm != null) {
                DynamicVO instanciaVariavelVO = (DynamicVO) entityFacade
                        .getDefaultValueObjectInstance("InstanciaVariavel");
                instanciaVariavelVO.setProperty("IDINSTPRN", idInstanceProcess); //$NON-NLS-1$
                instanciaVariavelVO.setProperty("IDINSTTAR", BigDecimal.ZERO); //$NON-NLS-1$
                instanciaVariavelVO.setProperty("NOME", nome); //$NON-NLS-1$
                instanciaVariavelVO.setProperty("TIPO", fm.getProperty("typeField")); //$NON-NLS-1$
                // A null value leaves the value columns empty, because fillValorInstVariavel
                // writes nothing for null.
                this.fillValorInstVariavel(instanciaVariavelVO, campos.get(nome));
                entityFacade.saveEntity("InstanciaVariavel", instanciaVariavelVO); //$NON-NLS-1$
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00045",
                        new Exception("Erro ao salvar vari\u00c3\u00a1vel: Metadata do campo " + nome
                                + " n\u00c3\u00a3o foi encontrado."));
            }
        }
    }

    /**
     * Returns the candidate expression of the task's element in the given process version. Returns
     * null when the task is not found or the expression is empty. Uses its own connection and
     * closes it in finally.
     */
    public String getExpressaoCandidatoDinamico(BigDecimal codPrn, BigDecimal versao, BigDecimal processInstanceId,
                                                BigDecimal taskInstanceId) throws Exception {
        String expressCanditade = null;
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();
            query = new NativeSql(jdbc);
            // @formatter:off
            query.appendSql(" SELECT ");
            query.appendSql("   ELE.EXPRESSCANDITADE, ");
            query.appendSql("   ELE.EXPRESSLANGUAGE ");
            query.appendSql(" FROM ");
            query.appendSql("    TWFITAR ITAR ");
            query.appendSql("    INNER JOIN TWFIPRN IPRN ON IPRN.IDINSTPRN = ITAR.IDINSTPRN ");
            query.appendSql(
                    "    INNER JOIN TWFELE ELE ON ELE.CODPRN = :CODPRN AND ELE.VERSAO = :VERSAO AND ELE.IDELEMENTO = ITAR.IDELEMENTO ");
            query.appendSql(" WHERE ");
            query.appendSql(" \t ITAR.IDINSTPRN = :IDINSTPRN ");
            query.appendSql(" \t AND ITAR.IDINSTTAR = :IDINSTTAR ");
            query.setNamedParameter("CODPRN", codPrn);
            query.setNamedParameter("VERSAO", versao);
            query.setNamedParameter("IDINSTPRN", processInstanceId);
            query.setNamedParameter("IDINSTTAR", taskInstanceId);
            ResultSet rs = query.executeQuery();
            if (rs.next()) {
                expressCanditade = StringUtils.getEmptyAsNull(rs.getString("EXPRESSCANDITADE"));
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
        return expressCanditade;
    }

    /**
     * Checks the required fields of every top-level form of the task. Formatted forms ("F") are
     * checked first, read from their entity tables, then native forms ("N"), read from their
     * shadow tables. The first form with a missing required field stops the check with a
     * BusinessException listing those fields.
     */
    public void validaFormularios(JdbcWrapper jdbc, BigDecimal taskInstanceId, BigDecimal processInstanceId,
                                  String taskIdElemento) throws Exception {
        Collection<FormularioProcessoNegocio> formulariosFormatado = this.getFormulariosProcesso(jdbc, taskInstanceId,
                processInstanceId, taskIdElemento, "F", "");
        for (FormularioProcessoNegocio form : formulariosFormatado) {
            this.validaCamposFormulariosFormatado(jdbc, form, taskInstanceId, processInstanceId, taskIdElemento,
                    this.getConfigFieldRequired(form.getNomeInstancia(), form.getConfigCamposAsJsonArray()));
        }
        Collection<FormularioProcessoNegocio> formulariosNativos = this.getFormulariosProcesso(jdbc, taskInstanceId,
                processInstanceId, taskIdElemento, "N", "");
        for (FormularioProcessoNegocio form : formulariosNativos) {
            this.validaCamposFormulariosNativos(jdbc, form, taskInstanceId, processInstanceId, taskIdElemento, null,
                    this.getConfigFieldRequired(form.getNomeInstancia(), form.getConfigCamposAsJsonArray()));
        }
    }

    /**
     * Builds a map from field name to {descricao, obrigatorio} using the data dictionary, then
     * lets the form's field configuration override the required flag. A field the dictionary marks
     * optional becomes required when the config lists it with "obrigatorio":"S". Config entries
     * naming fields the dictionary lacks are ignored, and a null or empty array leaves the
     * dictionary flags in place.
     */
    private Map<String, Map<String, String>> getConfigFieldRequired(String nomeInstancia, JsonArray propertiesArray)
            throws Exception {
        Map<String, Map<String, String>> camposConfig = new HashMap<>();
        List<FieldMetadata> fieldMetadatas = DataDictionaryUtils.getFieldsMetadata(nomeInstancia);
        for (FieldMetadata fieldMetadata : fieldMetadatas) {
            Map<String, String> metadata = new HashMap<>();
            metadata.put("descricao", fieldMetadata.getDescription());
            metadata.put("obrigatorio", fieldMetadata.isRequired() ? "S" : "N");
            camposConfig.put(fieldMetadata.getName(), metadata);
        }
        if ((propertiesArray != null) && (propertiesArray.size() > 0)) {
            for (Iterator<JsonElement> iterator = propertiesArray.iterator(); iterator.hasNext();) {
                JsonObject json = (JsonObject) iterator.next();
                String name = JsonUtils.getString(json, "nome");
                Map<String, String> metadata = camposConfig.get(name);
                if (metadata != null) {
                    metadata.put("obrigatorio", JsonUtils.getString(json, "obrigatorio"));
                    camposConfig.put(name, metadata);
                }
            }
        }
        return camposConfig;
    }

    /**
     * Validates every stored row of a formatted form and, recursively, of its detail forms.
     * Process scope reads task 0 rows, and policy "C" reads the current task instance's rows.
     * Otherwise every row with the element id is read, so rows saved by earlier runs of the same
     * element are checked as well. Detail forms are filtered the same way, not by parent row.
     */
    private void validaCamposFormulariosFormatado(JdbcWrapper jdbc, FormularioProcessoNegocio formulario,
                                                  BigDecimal taskInstanceId, BigDecimal processInstanceId, String taskIdElemento,
                                                  Map<String, Map<String, String>> camposConfig) throws Exception {
        NativeSql query = null;
        try {
            EntityDAO dao = DataDictionaryUtils.getDao(formulario.getNomeInstancia(), entityFacade);
            String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT * FROM ").appendSql(tableName);
            query.appendSql(" WHERE ");
            query.appendSql("  IDINSTPRN = :IDINSTPRN ");
            query.setNamedParameter("IDINSTPRN", processInstanceId);
            if ("P".equals(formulario.getEscopo())) {
                query.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
                query.setNamedParameter("IDINSTTAR", BigDecimal.ZERO);
            } else if ("C".equals(formulario.getPoliticaReetrancia())) {
                query.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
                query.setNamedParameter("IDINSTTAR", taskInstanceId);
            } else {
                query.appendSql(" AND IDTAREFA = :IDTAREFA ");
                query.setNamedParameter("IDTAREFA", taskIdElemento);
            }
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                this.validaCampos(formulario.getDescricao(), camposConfig, rs);
            }
            rs.close();

            Collection<FormularioProcessoNegocio> formulariosDetalhe = formulario.getFormulariosDetalhe();
            if (formulariosDetalhe != null) {
                for (FormularioProcessoNegocio form : formulariosDetalhe) {
                    this.validaCamposFormulariosFormatado(jdbc, form, taskInstanceId, processInstanceId, taskIdElemento,
                            this.getConfigFieldRequired(form.getNomeInstancia(), form.getConfigCamposAsJsonArray()));
                }
            }
        } finally {
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Throws one BusinessException listing, as <li> items, the descriptions of required fields
     * whose value is null or blank. The record may be a ResultSet, a DynamicVO or a Map. Any other
     * object, null included, leaves every value null, so every required field is reported. With a
     * ResultSet, a required field missing from the table raises SQLException.
     */
    private void validaCampos(String descricaoInstancia, Map<String, Map<String, String>> camposConfig, Object obj)
            throws SQLException, BusinessException {
        StringBuffer camposBuf = new StringBuffer();
        for (Iterator<Map.Entry<String, Map<String, String>>> it = camposConfig.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<String, String>> entry = it.next();
            Map<String, String> properties = entry.getValue();
            if (StringUtils.toBoolean(properties.get("obrigatorio"))) {
                Object value = null;
                if (obj instanceof ResultSet) {
                    value = ((ResultSet) obj).getObject(entry.getKey());
                } else if (obj instanceof DynamicVO) {
                    value = ((DynamicVO) obj).getProperty(entry.getKey());
                } else if (obj instanceof Map) {
                    value = ((Map) obj).get(entry.getKey());
                }
                if ((value == null) || (StringUtils.getEmptyAsNull(value.toString()) == null)) {
                    camposBuf.append("<li>").append(properties.get("descricao")).append("</li>");
                }
            }
        }
        if (camposBuf.length() > 0) {
            throw new BusinessException(
                    this.i18n("erroCamposObrigatorios", descricaoInstancia, camposBuf.toString()));
        }
    }

    /**
     * Validates the shadow rows of a native form and of its detail forms. Top-level rows have no
     * REFERENCIA, detail rows carry their parent row's reference text, and rows marked deleted are
     * left out. Each row is validated as the real entity with the row's modified fields laid over
     * it, or as the shadow row alone when the entity cannot be loaded.
     */
    private void validaCamposFormulariosNativos(JdbcWrapper jdbc, FormularioProcessoNegocio formulario,
                                                BigDecimal taskInstanceId, BigDecimal processInstanceId, String taskIdElemento, String referencia,
                                                Map<String, Map<String, String>> camposConfig) throws Exception {
        NativeSql query = null;
        try {
            EntityDAO dao = DataDictionaryUtils.getDao(formulario.getNomeInstancia(), entityFacade);
            String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable() + "_FLW";
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT * FROM ").appendSql(tableName).appendSql(" WHERE ");
            if (StringUtils.getEmptyAsNull(referencia) == null) {
                query.appendSql("  REFERENCIA IS NULL ");
            } else {
                query.appendSql("  REFERENCIA = :REFERENCIA ");
                query.setNamedParameter("REFERENCIA", referencia);
            }
            query.appendSql("  AND DBSTATE <> :DBSTATE ");
            query.setNamedParameter("DBSTATE", DbState.DELETE.getValor());
            query.appendSql("  AND IDINSTPRN = :IDINSTPRN ");
            query.setNamedParameter("IDINSTPRN", processInstanceId);
            if ("P".equals(formulario.getEscopo())) {
                query.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
                query.setNamedParameter("IDINSTTAR", BigDecimal.ZERO);
            } else if ("C".equals(formulario.getPoliticaReetrancia())) {
                query.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
                query.setNamedParameter("IDINSTTAR", taskInstanceId);
            } else {
                query.appendSql(" AND IDTAREFA = :IDTAREFA ");
                query.setNamedParameter("IDTAREFA", taskIdElemento);
            }
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                DynamicVO vo = ShadowTableUtil.buildVO(dao, rs);
                try {
                    EntityPrimaryKey key = dao.getPrimaryKeyFromValueObject(vo);
                    DynamicVO sourceVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(dao.getEntity().getName(),
                            key);
                    // MODIFIED holds a comma-separated list of changed field names, such as
                    // "NOME,VALOR". Only those fields are copied from the shadow row, so unchanged
                    // fields keep the entity's current values.
                    Collection<String> camposAlterados = StringUtils
                            .commaSeparetedToCollection(StringUtils.clobAsString(rs.getClob("MODIFIED")));
                    if (!camposAlterados.isEmpty()) {
                        VOProperty prop;
                        for (Iterator<VOProperty> it = sourceVO.iterator(); it.hasNext();) {
                            prop = it.next();
                            String fieldName = prop.getName();
                            if (camposAlterados.contains(fieldName)) {
                                sourceVO.setProperty(fieldName, vo.getProperty(fieldName));
                            }
                        }
                    }
                    // Any failure in the lookup or the merge, including a record that is not yet
                    // in the entity table, keeps the shadow VO for validation.
                    vo = sourceVO;
                } catch (Exception e) {
                    // Conflito detectado, mantém o registro da shadow table
                }

                StringBuffer camposBuf = new StringBuffer();
                for (Iterator<Map.Entry<String, Map<String, String>>> it = camposConfig.entrySet()
                        .iterator(); it.hasNext();) {
                    Map.Entry<String, Map<String, String>> entry = it.next();
                    String name = entry.getKey();
                    Map<String, String> properties = entry.getValue();
                    if (StringUtils.toBoolean(properties.get("obrigatorio"))) {
                        if ((vo.getProperty(name) == null)
                                || (StringUtils.getEmptyAsNull(vo.getProperty(name).toString()) == null)) {
                            camposBuf.append("<li>").append(properties.get("descricao")).append("</li>");
                        }
                    }
                }
                if (camposBuf.length() > 0) {
                    throw new BusinessException(this.i18n("erroCamposObrigatorios",
                            formulario.getDescricao(), camposBuf.toString()));
                }
                // This reference text must equal the one built when the detail rows were written
                // (saveFormShadowTable) and when they are merged (saveRowFormNative), because
                // detail rows are found by an exact match on REFERENCIA.
                String referenciaShadow = this.buildReferenciaShadowTable(rs.getBigDecimal("IDINSTTAR"),
                        rs.getString("REFERENCIA"), rs.getString("IDTAREFA"), rs.getBigDecimal("SEQREGISTRO"),
                        rs.getBigDecimal("IDINSTPRN"));
                Collection<FormularioProcessoNegocio> formulariosDetalhe = formulario.getFormulariosDetalhe();
                if (formulariosDetalhe != null) {
                    for (FormularioProcessoNegocio form : formulariosDetalhe) {
                        this.validaCamposFormulariosNativos(jdbc, form, taskInstanceId, processInstanceId, taskIdElemento,
                                referenciaShadow,
                                this.getConfigFieldRequired(form.getNomeInstancia(), form.getConfigCamposAsJsonArray()));
                    }
                }
            }
            rs.close();
        } finally {
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Builds the parent reference stored in the REFERENCIA column of detail shadow rows. For task
     * 0, no reference, sequence 2 and process 1001, the text is
     * "{IDINSTTAR:0,REFERENCIA:,SEQREGISTRO:2,IDINSTPRN:1001}". A null id is written as "null".
     */
    private String buildReferenciaShadowTable(BigDecimal idInsttar, String referencia, String idTarefa,
                                              BigDecimal seqRegistro, BigDecimal idInstprn) throws SQLException {
        StringBuffer referenciaBuf = new StringBuffer();
        referenciaBuf.append("{");
        referenciaBuf.append("IDINSTTAR:").append(idInsttar);
        referenciaBuf.append(",REFERENCIA:").append(StringUtils.getNullAsEmpty(referencia));
        referenciaBuf.append(",SEQREGISTRO:").append(seqRegistro);
        referenciaBuf.append(",IDINSTPRN:").append(idInstprn);
        referenciaBuf.append("}");
        return referenciaBuf.toString();
    }

    /**
     * Merges into their real entities the shadow rows of the task's native forms marked
     * SALVARDESTINO = 'S'. Each form's scope and re-entry policy choose which shadow rows belong
     * to this task, and detail forms are handled through saveRowFormNative.
     */
    public void formNativeSalveFinally(JdbcWrapper jdbc, BigDecimal taskInstanceId, BigDecimal processInstanceId,
                                       String taskIdElemento) throws Exception {
        Collection<FormularioProcessoNegocio> formularios = this.getFormulariosProcesso(jdbc, taskInstanceId,
                processInstanceId, taskIdElemento, "N", " AND ORM.SALVARDESTINO = 'S' ");
        for (FormularioProcessoNegocio form : formularios) {
            boolean ehEscopoProcesso = "P".equals(form.getEscopo());
            boolean isCreate = "C".equals(form.getPoliticaReetrancia());
            String nomeInstancia = form.getNomeInstancia();
            this.saveRowFormNative(jdbc, ehEscopoProcesso, isCreate, nomeInstancia, taskInstanceId, processInstanceId,
                    taskIdElemento, null, null, form.getFormulariosDetalhe());
        }
    }

    /**
     * Reads the top-level forms of one type attached to the task's element, in the version of its
     * process instance, together with their detail trees. extraCriteria is appended as raw SQL
     * after the fixed conditions, so it must be empty or start with AND.
     */
    private Collection<FormularioProcessoNegocio> getFormulariosProcesso(JdbcWrapper jdbc, BigDecimal taskInstanceId,
                                                                         BigDecimal processInstanceId, String taskIdElemento, String tipo, String extraCriteria) throws Exception,
            SQLException {
        Collection<FormularioProcessoNegocio> formularios = new ArrayList<>();
        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql("    ORM.* ");
            query.appendSql(" FROM ");
            query.appendSql("\t TWFFORM ORM ");
            query.appendSql("    INNER JOIN TWFELE ELE ON ELE.NUELE = ORM.NUELE ");
            query.appendSql("    INNER JOIN TWFITAR TAR ON TAR.IDELEMENTO = ELE.IDELEMENTO ");
            query.appendSql("    INNER JOIN TWFIPRN PRN ON PRN.IDINSTPRN = TAR.IDINSTPRN ");
            query.appendSql(" WHERE ");
            query.appendSql("    TAR.IDINSTPRN = :IDINSTPRN ");
            query.appendSql("    AND TAR.IDINSTTAR = :IDINSTTAR ");
            query.appendSql("    AND ORM.NUFORMPAI IS NULL ");
            query.appendSql("    AND ORM.TIPO = :TIPO ");
            query.appendSql("    AND ELE.CODPRN = PRN.CODPRN ");
            query.appendSql("    AND ELE.VERSAO = PRN.VERSAO ");
            query.appendSql(extraCriteria);
            query.setNamedParameter("IDINSTPRN", processInstanceId);
            query.setNamedParameter("IDINSTTAR", taskInstanceId);
            query.setNamedParameter("TIPO", tipo);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                FormularioProcessoNegocio formulario = new FormularioProcessoNegocio(rs.getString("TIPO"));
                formulario.setNomeInstancia(rs.getString("NOMEINSTANCIA"));
                formulario.setPoliticaReetrancia(rs.getString("POLITICAREETRANCIA"));
                formulario.setEscopo(rs.getString("ESCOPO"));
                formulario.setDescricao(rs.getString("DESCRICAO"));
                formulario.setConfiguracaoCampos(StringUtils.clobAsString(rs.getClob("CONFIGCAMPOS")));
                formulario.setFormulariosDetalhe(this.buscaHierarquiaFormulario(jdbc, rs.getBigDecimal("NUFORM")));

                formularios.add(formulario);
            }
            rs.close();
        } finally {
            NativeSql.releaseResources(query);
        }
        return formularios;
    }

    /**
     * Same recursive walk as buscaHierarquia, but building FormularioProcessoNegocio detail forms
     * typed "D". A null or zero form number yields an empty list.
     */
    private Collection<FormularioProcessoNegocio> buscaHierarquiaFormulario(JdbcWrapper jdbc, BigDecimal nuForm)
            throws Exception {
        Collection<FormularioProcessoNegocio> forms = new ArrayList<>();
        if (BigDecimalUtil.getValueOrZero(nuForm).compareTo(BigDecimal.ZERO) != 0) {
            NativeSql query = null;
            try {
                query = new NativeSql(jdbc);
                query.setNamedParameter("NUFORMPAI", nuForm);
                ResultSet rs = query.executeQuery(" SELECT * FROM TWFFORM WHERE NUFORMPAI = :NUFORMPAI ");
                while (rs.next()) {
                    FormularioProcessoNegocio form = new FormularioProcessoNegocio("D");
                    form.setNomeInstancia(rs.getString("NOMEINSTANCIA"));
                    form.setEscopo(rs.getString("ESCOPO"));
                    form.setDescricao(rs.getString("DESCRICAO"));
                    form.setPoliticaReetrancia(rs.getString("POLITICAREETRANCIA"));
                    form.setConfiguracaoCampos(StringUtils.clobAsString(rs.getClob("CONFIGCAMPOS")));
                    form.setFormulariosDetalhe(this.buscaHierarquiaFormulario(jdbc, rs.getBigDecimal("NUFORM")));

                    forms.add(form);
                }
            } finally {
                NativeSql.releaseResources(query);
            }
        }
        return forms;
    }

    /**
     * Moves the shadow rows of one entity into the real table and deletes them from the shadow
     * table. Rows are chosen by reference (null for the top level) and by scope as in validation,
     * but deleted-state rows are included here. A deleted row removes the matching entity if one
     * exists; any other row updates the entity with its modified fields, or creates it. Related
     * entities are then saved recursively, using the parent's values as foreign keys.
     */
    private void saveRowFormNative(JdbcWrapper jdbc, boolean ehEscopoProcesso, boolean isCreate, String nomeInstancia,
                                   BigDecimal taskInstanceId, BigDecimal processInstanceId, String taskIdElemento, String referencia,
                                   Map<String, Object> extraFields, Collection<FormularioProcessoNegocio> formulariosDetalhe) throws Exception {
        NativeSql query = null;
        NativeSql deleteQuery = null;
        try {
            EntityDAO dao = DataDictionaryUtils.getDao(nomeInstancia, entityFacade);
            String entityName = dao.getEntity().getName();
            String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable() + "_FLW";
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT * FROM ").appendSql(tableName);
            query.appendSql(" WHERE ");
            if (StringUtils.getEmptyAsNull(referencia) == null) {
                query.appendSql(" REFERENCIA IS NULL ");
            } else {
                query.appendSql(" REFERENCIA = :REFERENCIA ");
                query.setNamedParameter("REFERENCIA", referencia);
            }
            query.appendSql(" AND IDINSTPRN = :IDINSTPRN ");
            query.setNamedParameter("IDINSTPRN", processInstanceId);
            if (ehEscopoProcesso) {
                query.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
                query.setNamedParameter("IDINSTTAR", BigDecimal.ZERO);
            } else if (isCreate) {
                query.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
                query.setNamedParameter("IDINSTTAR", taskInstanceId);
            } else {
                query.appendSql(" AND IDTAREFA = :IDTAREFA ");
                query.setNamedParameter("IDTAREFA", taskIdElemento);
            }

            EntityPropertyDescriptor[] entityProperty = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
            Map<String, EntityField> pkfields = new HashMap<String, EntityField>();
            for (int i = 0; i < entityProperty.length; i++) {
                pkfields.put(entityProperty[i].getField().getName(), entityProperty[i].getField());
            }
            // Field descriptors by name let each modified column be read from the shadow ResultSet
            // with the DAO's own type handling.
            Map<String, EntityPropertyDescriptor> fieldDescriptors = dao.getSQLProvider().getPersistentFieldsByName();

            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                DynamicVO vo = ShadowTableUtil.buildVO(dao, rs);
                PersistentLocalEntity ple = null;
                DbState dbState = DbState.fromString(rs.getString("DBSTATE"));
                // A deleted-state row with no entity behind it is ignored, and its shadow row is
                // still deleted below.
                if (DbState.DELETE.equals(dbState)) {
                    try {
                        ple = entityFacade.findEntityByPrimaryKey(entityName, dao.getPrimaryKeyFromValueObject(vo));
                        ple.remove();
                    } catch (FinderException e) {
                        // Registro não encontrado
                    }
                } else {
                    // Foreign key values passed by the parent overwrite those in the shadow row,
                    // linking the child to the parent as just saved.
                    if (extraFields != null) {
                        for (String name : extraFields.keySet()) {
                            vo.setProperty(name, extraFields.get(name));
                        }
                    }
                    boolean isCreateEntity = false;
                    // Any lookup failure, not only a missing record, leads to creating the entity
                    // from the shadow VO.
                    try {
                        ple = entityFacade.findEntityByPrimaryKey(entityName, dao.getPrimaryKeyFromValueObject(vo));
                    } catch (Exception e) {
                        isCreateEntity = true;
                    }
                    if (isCreateEntity) {
                        ple = entityFacade.createEntity(entityName, vo);
                    } else {
                        // @formatter:off
                        DynamicVO sourceVO = (DynamicVO) ple.getValueObject();
                        Collection<String> camposAlterados = StringUtils
                                .commaSeparetedToCollection(StringUtils.clobAsString(rs.getClob("MODIFIED")));
                        // With an empty MODIFIED list the entity is written back unchanged.
                        // Otherwise only the listed fields are copied from the shadow row.
                        if (!camposAlterados.isEmpty()) {
                            VOProperty prop;
                            for (Iterator<VOProperty> it = sourceVO.iterator(); it.hasNext();) {
                                prop = it.next();
                                String fieldName = prop.getName();
                                if (camposAlterados.contains(fieldName)) {
                                    EntityPropertyDescriptor descriptor = fieldDescriptors.get(fieldName);
                                    EntityField field = descriptor.getField();
                                    // Lazy-load fields are copied only when of type text, so other
                                    // lazy columns keep their stored value.
                                    if (!field.isLazyLoad() || field.getType() == EntityField.TYPE_TEXT) {
                                        sourceVO.setProperty(fieldName,
                                                dao.getColumnFromResultSet(rs, descriptor, fieldName));
                                    }
                                }
                            }
                        }
                        // @formatter:on
                        ple.setValueObject(sourceVO);
                    }
                    // The VO is reloaded from the entity so that children receive key values as
                    // stored after the insert or update.
                    vo = (DynamicVO) ple.getValueObject();
                }
                // The delete statement is built once per call and reused for every row. It is
                // batched in groups of 100 and flushed after the loop, and parameters are cleared
                // before each row so none carry over.
                if (deleteQuery == null) {
                    deleteQuery = new NativeSql(jdbc);
                    deleteQuery.appendSql(" DELETE ").appendSql(tableName);
                    deleteQuery.appendSql(" WHERE ");
                    deleteQuery.appendSql(" IDINSTPRN = :IDINSTPRN ");
                    deleteQuery.appendSql(" AND IDINSTTAR = :IDINSTTAR ");
                    deleteQuery.appendSql(" AND IDTAREFA = :IDTAREFA ");
                    deleteQuery.appendSql(" AND SEQREGISTRO = :SEQREGISTRO ");
                    deleteQuery.setReuseStatements(true);
                    deleteQuery.setBatchUpdateSize(100);
                }
                deleteQuery.cleanParameters();
                deleteQuery.setNamedParameter("IDINSTPRN", rs.getBigDecimal("IDINSTPRN"));
                deleteQuery.setNamedParameter("IDINSTTAR", rs.getBigDecimal("IDINSTTAR"));
                deleteQuery.setNamedParameter("IDTAREFA", rs.getString("IDTAREFA"));
                deleteQuery.setNamedParameter("SEQREGISTRO", rs.getBigDecimal("SEQREGISTRO"));
                deleteQuery.addBatch();

                // Se tiver algum detalhes chama recursivo para salvar
                // @formatter:off
                for (EntityReference ref : dao.getEntity().getEntityReferences()
                        .values()) {
                    // References flagged merge-on-root are saved with the same reference and
                    // scope. Their foreign keys are taken from the local fields of the reference
                    // link, so a link on CODPED copies this row's CODPED into the child.
                    if (Boolean.valueOf((String) ref.getParameter("merge-on-root"))) {
                        Map<String, Object> foreignKeyFields = new HashMap<>();
                        for (DynamicReferenceLink dynamicReference : ref.getMembers()) {
                            foreignKeyFields.put(dynamicReference.getLocalField(),
                                    vo.getProperty(dynamicReference.getLocalField()));
                        }
                        saveRowFormNative(jdbc, ehEscopoProcesso, isCreate, ref.getTargetEntity(), taskInstanceId,
                                processInstanceId, taskIdElemento, referencia, foreignKeyFields, null);

                    }
                }
                // This reference text must stay identical to buildReferenciaShadowTable's output,
                // or the detail rows written at process start are not found.
                if (formulariosDetalhe != null) {
                    StringBuffer referenciaBuf = new StringBuffer();
                    referenciaBuf.append("{");
                    referenciaBuf.append("IDINSTTAR:").append(rs.getBigDecimal("IDINSTTAR"));
                    referenciaBuf.append(",REFERENCIA:").append(StringUtils.getNullAsEmpty(rs.getString("REFERENCIA")));
                    referenciaBuf.append(",SEQREGISTRO:").append(rs.getBigDecimal("SEQREGISTRO"));
                    referenciaBuf.append(",IDINSTPRN:").append(rs.getBigDecimal("IDINSTPRN"));
                    referenciaBuf.append("}");

                    // Foreign keys are computed once, from the entity reference of the first
                    // detail form, and reused for the other detail forms of the same row.
                    Map<String, Object> foreignKeyFields = null;
                    for (FormularioProcessoNegocio form : formulariosDetalhe) {
                        if (foreignKeyFields == null) {
                            foreignKeyFields = new HashMap<>();
                            EntityReference entityReference = dao.getEntity()
                                    .getEntityReference(form.getNomeInstancia());
                            for (DynamicReferenceLink dynamicReference : entityReference.getMembers()) {
                                foreignKeyFields.put(dynamicReference.getLocalField(),
                                        vo.getProperty(dynamicReference.getLocalField()));
                            }
                        }
                        this.saveRowFormNative(jdbc, ehEscopoProcesso, isCreate, form.getNomeInstancia(), taskInstanceId,
                                processInstanceId, taskIdElemento, referenciaBuf.toString(), foreignKeyFields,
                                form.getFormulariosDetalhe());

                    }
                }
            }
            rs.close();
            if (deleteQuery != null) {
                deleteQuery.flushBatchTail();
            }
        } catch (Exception e) {
            throw MGEModelException.prettyMsg(this.i18n("falhaAoSalvarDestino", nomeInstancia, e.getMessage()), e);
        } finally {
            NativeSql.releaseResources(query);
            NativeSql.releaseResources(deleteQuery);
        }
    }

    /**
     * Starts a deployed process and stores the forms sent with it, all in process scope (task 0).
     * Embedded form values become start variables. Formatted forms are then saved as entities
     * tagged with the process key as element id, and native forms go into shadow tables with an
     * empty element id. An undeployed key raises an exception with a translated message, and
     * nothing is started.
     */
    public void startProcess(JdbcWrapper jdbc, BigDecimal codPrn, String processKey, JsonArray embarcado,
                             JsonArray formatado, JsonArray nativo) throws Exception {

        if (DefaultProcessEngineService.getInstance().processHasBeenDeployed(processKey)) {
            ProcessInstance processInstance = this.executeInicio(processKey, embarcado);
            BigDecimal idIntanciaPrn = BigDecimalUtil.getBigDecimal(processInstance.getProcessInstanceId());
            // Camunda definition ids have the form key:version:id, so the first part is the
            // process key; "compras:3:abc" gives "compras".
            String[] parts = processInstance.getProcessDefinitionId().split(":");
            String taskIdElemento = parts[0];
            if (formatado != null) {
                this.executeFormFormatado(jdbc, idIntanciaPrn, taskIdElemento, formatado); //$NON-NLS-1$
            }
            if (nativo != null) {
                this.executeFormNativo(jdbc, idIntanciaPrn, taskIdElemento, nativo); //$NON-NLS-1$
            }

        } else {
            throw new Exception(
                    I18nServerSideBundle.getString("errorProcessHasNotBeenDeployed", ListaTarefaSPBean.class));
        }

    }

    /**
     * Flattens every record of every embedded form into one map from name to string value. A name
     * repeated across records or forms keeps its last value. Without embedded forms, a null map is
     * passed to the engine.
     */
    private ProcessInstance executeInicio(String processKey, JsonArray embarcado) throws Exception {
        Map<String, Object> variablesList = null;
        if (embarcado != null) {
            variablesList = new HashMap<String, Object>();
            for (JsonObject form : JsonUtils.getJsonObjectList(embarcado)) {
                JsonArray jsonArray = JsonUtils.getJsonArray(form, "records");
                for (Iterator<JsonElement> iterator = jsonArray.iterator(); iterator.hasNext();) {
                    for (Iterator<JsonElement> it = JsonUtils.getJsonArray((JsonObject) iterator.next(), "record")
                            .iterator(); it.hasNext();) {
                        JsonObject campos = (JsonObject) it.next();
                        String fieldName = JsonUtils.getString(campos, "name");
                        String valor = JsonUtils.getString(campos, "value");
                        variablesList.put(fieldName, valor);
                    }
                }
            }
        }
        return DefaultProcessEngineService.getInstance()
                .startProcessByProcessInstance(processKey, variablesList);
    }

    /**
     * Each formatted form gets the instance id, task 0 and the process key as its link fields.
     */
    private void executeFormFormatado(JdbcWrapper jdbc, BigDecimal idIntanciaPrn, String processKey,
                                      JsonArray formatado) throws Exception {
        for (JsonObject form : JsonUtils.getJsonObjectList(formatado)) {
            Map<String, Object> extraFields = new HashMap<>();
            extraFields.put("IDINSTPRN", idIntanciaPrn);
            extraFields.put("IDINSTTAR", BigDecimal.ZERO); //$NON-NLS-1$
            extraFields.put("IDTAREFA", processKey); //$NON-NLS-1$
            this.saveFormFormatado(form, extraFields);
        }
    }

    /**
     * Saves a formatted form's records as entities, then its detail forms recursively. Each record
     * becomes a default VO with values converted to the field types. The link fields overwrite
     * same-named fields, and required fields are checked before the insert. A form without records
     * is validated as an empty record, so any required field aborts it. Details are saved once per
     * parent record: two records with a three-record detail give six detail rows.
     */
    private void saveFormFormatado(JsonObject form, Map<String, Object> extraFields) throws Exception {
        String entityName = JsonUtils.getString(form, "entityName");
        EntityDAO dao = DataDictionaryUtils.getDao(entityName, entityFacade);
        JsonArray recordsArr = JsonUtils.getJsonArray(form, "records");
        Map<String, Map<String, String>> camposConfig = this.getConfigFieldRequired(entityName,
                JsonUtils.getJsonArray(form, "configFields"));
        if (recordsArr == null) {
            this.validaCampos(entityName, camposConfig, null);
        } else {
            for (Iterator<JsonElement> iterator = recordsArr.iterator(); iterator.hasNext();) {
                DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance(entityName);
                for (Iterator<JsonElement> it = JsonUtils.getJsonArray((JsonObject) iterator.next(), "record")
                        .iterator(); it.hasNext();) {
                    JsonObject campos = (JsonObject) it.next();
                    String fieldName = JsonUtils.getString(campos, "name");
                    String valor = JsonUtils.getString(campos, "value");
                    vo.setProperty(fieldName, dao.getFieldTypedValue(valor, fieldName));
                }
                if (extraFields != null) {
                    for (String name : extraFields.keySet()) {
                        vo.setProperty(name, extraFields.get(name));
                    }
                }
                this.validaCampos(entityName, camposConfig, vo);
                vo = (DynamicVO) entityFacade.createEntity(entityName, vo).getValueObject();
                JsonArray detalhesArr = JsonUtils.getJsonArray(form, "detalhes");
                if (detalhesArr != null) {
                    for (Iterator<JsonElement> detalhesIt = detalhesArr.iterator(); detalhesIt.hasNext();) {
                        JsonObject detalhes = (JsonObject) detalhesIt.next();
                        Map<String, Object> foreignKeyFields = new HashMap<>();
                        // A child's link fields are the parent's link fields plus the values of
                        // the reference link's local fields, taken from the inserted parent.
                        foreignKeyFields.putAll(extraFields);
                        EntityReference entityReference = dao.getEntity()
                                .getEntityReference(JsonUtils.getString(detalhes, "entityName"));
                        for (DynamicReferenceLink dynamicReference : entityReference.getMembers()) {
                            foreignKeyFields.put(dynamicReference.getLocalField(),
                                    vo.getProperty(dynamicReference.getLocalField()));
                        }

                        this.saveFormFormatado(detalhes, foreignKeyFields);
                    }
                }
            }
        }
    }

    /**
     * Native forms at process start are written to shadow tables in process scope, with no parent
     * reference and sequence 0 in the link fields.
     */
    private void executeFormNativo(JdbcWrapper jdbc, BigDecimal idIntanciaPrn, String processKey, JsonArray nativo)
            throws Exception {
        for (JsonObject form : JsonUtils.getJsonObjectList(nativo)) {
            Map<String, Object> extraFields = new HashMap<>();
            extraFields.put("IDINSTPRN", idIntanciaPrn);
            extraFields.put("IDINSTTAR", BigDecimal.ZERO); //$NON-NLS-1$
            extraFields.put("IDTAREFA", ""); // process scope has no task element, as the shadow worker writes it
            extraFields.put("REFERENCIA", null);
            extraFields.put("SEQREGISTRO", BigDecimal.ZERO);
            this.saveFormShadowTable(jdbc, form, RecordVisibility.PROCESS, extraFields);
        }
    }

    /**
     * Writes a native form's records into its entity's shadow table (table name plus "_FLW") in
     * transient state, then writes its detail forms under a reference built from each parent
     * record. The link fields become the record filter: null values turn into IS NULL tests and
     * others into named parameters. For example, REFERENCIA null and IDINSTPRN 1001 give
     * REFERENCIA IS NULL AND IDINSTPRN = :IDINSTPRN. A form without records is validated as an
     * empty record.
     */
    private void saveFormShadowTable(JdbcWrapper jdbc, JsonObject form, RecordVisibility visibility,
                                     Map<String, Object> extraFields) throws Exception {
        BigDecimal idInsttar = (BigDecimal) extraFields.get("IDINSTTAR");
        String referencia = (String) extraFields.get("REFERENCIA");
        String idTarefa = (String) extraFields.get("IDTAREFA");
        BigDecimal idInstprn = (BigDecimal) extraFields.get("IDINSTPRN");
        String entityName = JsonUtils.getString(form, "entityName");
        EntityDAO dao = DataDictionaryUtils.getDao(entityName, entityFacade);
        EntityObject entityObject = dao.getEntity().getEntityObject(dao.getEntity().getMainObject());
        String tableName = entityObject.getTable() + "_FLW";
        Condition filter = new Condition();
        for (String fieldName : extraFields.keySet()) {
            if (!filter.isEmpty()) {
                filter.append(" AND ");
            }
            Object value = extraFields.get(fieldName);
            if (value == null) {
                filter.append(fieldName).append(" IS NULL ");
            } else {
                filter.addParam(fieldName, value);
                filter.append(fieldName).append(" = :").append(fieldName);
            }
        }

        JsonArray recordsArr = JsonUtils.getJsonArray(form, "records");
        Map<String, Map<String, String>> camposConfig = this.getConfigFieldRequired(entityName,
                JsonUtils.getJsonArray(form, "configFields"));
        if (recordsArr == null) {
            this.validaCampos(entityName, camposConfig, null);
        } else {
            for (Iterator<JsonElement> iterator = recordsArr.iterator(); iterator.hasNext();) {
                Map<String, Object> modifieldValues = new HashMap<>();

                for (Iterator<JsonElement> it = JsonUtils.getJsonArray((JsonObject) iterator.next(), "record")
                        .iterator(); it.hasNext();) {
                    JsonObject campos = (JsonObject) it.next();
                    modifieldValues.put(JsonUtils.getString(campos, "name"), JsonUtils.getString(campos, "value"));
                }
                // Link fields are applied after the record's own values, so they win over
                // same-named submitted fields, and DBSTATE marks the row as transient.
                modifieldValues.putAll(extraFields);
                modifieldValues.put("DBSTATE", DbState.TRANSIENTE.getValor());

                filter.addExtraField("DBSTATE", DbState.TRANSIENTE.getValor());

                // The sequence is taken per record from the shadow table for these values and this
                // visibility. It becomes part of both the stored row and the detail reference.
                BigDecimal seqRegistro = ShadowTableUtil.getSequenciaRegistro(jdbc, tableName, modifieldValues,
                        visibility);
                modifieldValues.put("SEQREGISTRO", seqRegistro);

                filter.addParam("SEQREGISTRO", seqRegistro);

                // The shadow record is addressed through the filter of link fields, DBSTATE and
                // sequence, and every collected value is set on it before it is saved.
                Registro r = ShadowTableUtil.buildShadowRecord(jdbc, entityName, filter, null);
                for (String fieldName : modifieldValues.keySet()) {
                    r.setCampo(fieldName, modifieldValues.get(fieldName));
                }
                r.save();

                JsonArray detalhesArr = JsonUtils.getJsonArray(form, "detalhes");
                if (detalhesArr != null) {
                    for (Iterator<JsonElement> detalhesIt = detalhesArr.iterator(); detalhesIt.hasNext();) {
                        JsonObject detalhes = (JsonObject) detalhesIt.next();
                        Map<String, Object> foreignKeyFields = new HashMap<>();
                        foreignKeyFields.putAll(extraFields);
                        // Detail rows inherit the parent's link fields, with REFERENCIA replaced
                        // by this record's reference text. saveRowFormNative later rebuilds that
                        // text from the parent shadow row to find them.
                        foreignKeyFields.put("REFERENCIA",
                                this.buildReferenciaShadowTable(idInsttar, referencia, idTarefa, seqRegistro, idInstprn));
                        this.saveFormShadowTable(jdbc, detalhes, RecordVisibility.PROCESS, foreignKeyFields);
                    }
                }

            }
        }
    }

    /**
     * Message without parameters.
     */
    public String i18n(String key) {
        return this.i18n(key, (Object[]) null);
    }

    /**
     * Resolves messages from the bundle tied to ProcessoNegocioHelper, so the keys used here must
     * exist in that bundle.
     */
    public String i18n(String key, Object... params) {
        return I18nServerSideBundle.getString(key, ProcessoNegocioHelper.class, params);
    }
}
