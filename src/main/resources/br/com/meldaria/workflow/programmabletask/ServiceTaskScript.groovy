// Modelo do script da tarefa de serviço (Groovy).
// O executor põe na ligação do script "contexto": a tarefa em execução (ContextoTarefa).
// Cada método abaixo repassa a chamada ao contexto. O script do usuário vem ao final.
// Ao terminar sem erro, os registros usados e as variáveis alteradas são gravados.

// Valor da variável do processo (datas vêm como java.util.Date).
def getCampo(nome) { contexto.getCampo(nome) }

// Altera a variável do processo; o valor é gravado como texto.
def setCampo(nome, valor) { contexto.setCampo(nome, valor == null ? null : valor.toString()) }

// Nomes das variáveis do processo.
def getCampos() { contexto.getCampos() }

// Executor de SQL (QueryExecutor) na conexão da tarefa; feche com close().
def getQuery() { contexto.getQuery() }

// Valor de um parâmetro do sistema.
def getParametroSistema(chave) { contexto.getParametroSistema(chave) }

// Envia um e-mail.
def eMail(titulo, mensagem, destinatarios) { contexto.eMail(titulo, mensagem, destinatarios) }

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

// Registro novo de uma entidade (nome da instância ou da tabela).
def novaLinha(entidade) { contexto.novaLinha(entidade) }

// Linha nova de um formulário formatado do processo.
def novaLinhaFormulario(formulario) { contexto.novaLinhaFormulario(formulario) }

// Linha nova de um formulário nativo do processo.
def novaLinhaFormularioNativo(formulario) { contexto.novaLinhaFormularioNativo(formulario) }

// Linhas do formulário formatado nesta instância do processo.
def getLinhasFormulario(formulario) { contexto.getLinhasFormulario(formulario) }

// Linhas do formulário nativo nesta instância do processo.
def getLinhasFormularioNativo(formulario) { contexto.getLinhasFormularioNativo(formulario) }

// Registro de uma entidade pela chave primária (null se não existir).
def carregaLinha(entidade, chave) { contexto.carregaLinha(entidade, chave as Object[]) }

// Lista de candidatos "U=1,G=2,E=3" a partir das colunas COLUNA e TIPO da consulta.
def getLista(consulta, parametros = null) { contexto.getLista(consulta, parametros) }

$USER SCRIPT$
