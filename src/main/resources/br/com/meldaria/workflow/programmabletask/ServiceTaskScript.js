// Modelo do script da tarefa de serviço (JavaScript, Rhino).
// O executor põe no escopo "contexto": a tarefa em execução (ContextoTarefa).
// Cada função abaixo repassa a chamada ao contexto. O script do usuário vem ao final.
// Ao terminar sem erro, os registros usados e as variáveis alteradas são gravados.

// Valor da variável do processo (datas vêm como java.util.Date).
function getCampo(nome) {
	return contexto.getCampo(nome);
}

// Altera a variável do processo; o valor é gravado como texto.
function setCampo(nome, valor) {
	contexto.setCampo(nome, valor == null ? null : String(valor));
}

// Nomes das variáveis do processo.
function getCampos() {
	return contexto.getCampos();
}

// Executor de SQL (QueryExecutor) na conexão da tarefa; feche com close().
function getQuery() {
	return contexto.getQuery();
}

// Valor de um parâmetro do sistema.
function getParametroSistema(chave) {
	return contexto.getParametroSistema(chave);
}

// Envia um e-mail.
function eMail(titulo, mensagem, destinatarios) {
	contexto.eMail(titulo, mensagem, destinatarios);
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

// Registro novo de uma entidade (nome da instância ou da tabela).
function novaLinha(entidade) {
	return contexto.novaLinha(entidade);
}

// Linha nova de um formulário formatado do processo.
function novaLinhaFormulario(formulario) {
	return contexto.novaLinhaFormulario(formulario);
}

// Linha nova de um formulário nativo do processo.
function novaLinhaFormularioNativo(formulario) {
	return contexto.novaLinhaFormularioNativo(formulario);
}

// Linhas do formulário formatado nesta instância do processo.
function getLinhasFormulario(formulario) {
	return contexto.getLinhasFormulario(formulario);
}

// Linhas do formulário nativo nesta instância do processo.
function getLinhasFormularioNativo(formulario) {
	return contexto.getLinhasFormularioNativo(formulario);
}

// Registro de uma entidade pela chave primária (null se não existir).
function carregaLinha(entidade, chave) {
	return contexto.carregaLinha(entidade, chave);
}

// Lista de candidatos "U=1,G=2,E=3" a partir das colunas COLUNA e TIPO da consulta.
function getLista(consulta, parametros) {
	return contexto.getLista(consulta, parametros == null ? null : parametros);
}

$USER SCRIPT$
