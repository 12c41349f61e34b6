// Modelo da condição de fluxo (Groovy), avaliada pelo motor ao sair do elemento.
// "execution" é a execução corrente do motor; "contexto" lê as variáveis e os dados da
// instância do processo. Na condição nada é gravado: os métodos abaixo só leem.
// O script do usuário vem ao final; sua última expressão é o resultado e deve ser
// verdadeiro ou falso (Boolean).
contexto = br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor.getContexto(
		execution.getProcessInstanceId(), execution.getActivityInstanceId())

// Valor da variável do processo.
def getCampo(nome) { contexto.getCampo(nome) }

// Nomes das variáveis do processo.
def getCampos() { contexto.getCampos() }

// Executor de SQL (QueryExecutor); feche com close().
def getQuery() { contexto.getQuery() }

// Valor de um parâmetro do sistema.
def getParametroSistema(chave) { contexto.getParametroSistema(chave) }

// Código do usuário logado (0 sem usuário).
def getUsuarioLogado() { contexto.getUsuarioLogado() }

// Identificador da instância do processo.
def getIdInstanceProcesso() { contexto.getIdInstanceProcesso() }

// Valor de uma coluna na primeira linha de SELECT coluna FROM tabela WHERE condicao.
def buscarDado(coluna, tabela, condicao, parametros = null) { contexto.buscarDado(coluna, tabela, condicao, parametros) }

// Mapa coluna/valor da primeira linha da consulta.
def buscarDados(colunas, tabela, condicao, parametros = null) { contexto.buscarDados(colunas as String[], tabela, condicao, parametros) }

// Todas as linhas da consulta, cada uma um mapa coluna/valor.
def buscarLinhas(colunas, tabela, condicao, parametros = null) { contexto.buscarLinhas(colunas as String[], tabela, condicao, parametros) }

$USER SCRIPT$
