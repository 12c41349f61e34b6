// Modelo da expressão de usuários candidatos (JavaScript, Rhino).
// O executor põe no escopo "contexto" (WorkflowTextPlainUtils) e, ao final, lê a variável
// "userCandidatos": texto como "U=1,G=2,E=3" (U usuário, G grupo, E equipe).
// O script do usuário vem ao final e deve atribuir userCandidatos.
var userCandidatos = "";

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

// Identificador da instância da tarefa.
function getIdInstanceTarefa() {
	return contexto.getIdInstanceTarefa();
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

// Lista de candidatos "U=1,G=2,E=3" a partir das colunas COLUNA e TIPO da consulta.
function getLista(consulta, parametros) {
	return contexto.getLista(consulta, parametros == null ? null : parametros);
}

$USER SCRIPT$
