// Modelo da condição de fluxo (JavaScript, Rhino), avaliada pelo motor ao sair do elemento.
// "execution" é a execução corrente do motor; "contexto" lê as variáveis e os dados da
// instância do processo. Na condição nada é gravado: as funções abaixo só leem.
// O script do usuário vem ao final; sua última expressão é o resultado e deve ser
// verdadeiro ou falso (Boolean), sem "return".
var contexto = Packages.br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor.getContexto(
		execution.getProcessInstanceId(), execution.getActivityInstanceId());

// Valor da variável do processo.
function getCampo(nome) {
	return contexto.getCampo(nome);
}

// Nomes das variáveis do processo.
function getCampos() {
	return contexto.getCampos();
}

// Executor de SQL (QueryExecutor); feche com close().
function getQuery() {
	return contexto.getQuery();
}

// Valor de um parâmetro do sistema.
function getParametroSistema(chave) {
	return contexto.getParametroSistema(chave);
}

// Código do usuário logado (0 sem usuário).
function getUsuarioLogado() {
	return contexto.getUsuarioLogado();
}

// Identificador da instância do processo.
function getIdInstanceProcesso() {
	return contexto.getIdInstanceProcesso();
}

// Valor de uma coluna na primeira linha de SELECT coluna FROM tabela WHERE condicao.
function buscarDado(coluna, tabela, condicao, parametros) {
	return contexto.buscarDado(coluna, tabela, condicao, parametros == null ? null : parametros);
}

// Mapa coluna/valor da primeira linha da consulta.
function buscarDados(colunas, tabela, condicao, parametros) {
	return contexto.buscarDados(colunas, tabela, condicao, parametros == null ? null : parametros);
}

// Todas as linhas da consulta, cada uma um mapa coluna/valor.
function buscarLinhas(colunas, tabela, condicao, parametros) {
	return contexto.buscarLinhas(colunas, tabela, condicao, parametros == null ? null : parametros);
}

$USER SCRIPT$
