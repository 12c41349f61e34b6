// Modelo da expressão de usuários candidatos (Groovy).
// O executor põe na ligação do script "contexto" (WorkflowTextPlainUtils) e "userCandidatos"
// (texto vazio) e, ao final, lê "userCandidatos": texto como "U=1,G=2,E=3"
// (U usuário, G grupo, E equipe). O script do usuário vem ao final e deve atribuir
// userCandidatos sem "def", para que o valor fique na ligação.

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

// Identificador da instância da tarefa.
def getIdInstanceTarefa() { contexto.getIdInstanceTarefa() }

// Valor de uma coluna na primeira linha de SELECT coluna FROM tabela WHERE condicao.
def buscarDado(coluna, tabela, condicao, parametros = null) { contexto.buscarDado(coluna, tabela, condicao, parametros) }

// Mapa coluna/valor da primeira linha da consulta.
def buscarDados(colunas, tabela, condicao, parametros = null) { contexto.buscarDados(colunas as String[], tabela, condicao, parametros) }

// Todas as linhas da consulta, cada uma um mapa coluna/valor.
def buscarLinhas(colunas, tabela, condicao, parametros = null) { contexto.buscarLinhas(colunas as String[], tabela, condicao, parametros) }

// Lista de candidatos "U=1,G=2,E=3" a partir das colunas COLUNA e TIPO da consulta.
def getLista(consulta, parametros = null) { contexto.getLista(consulta, parametros) }

$USER SCRIPT$
