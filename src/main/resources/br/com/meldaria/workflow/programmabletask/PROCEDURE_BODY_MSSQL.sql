CREATE PROCEDURE ${DB.USERNAME}.${NOMEPROC} (
       @P_IDSESSAO      VARCHAR(4000),          -- Identificador da execução: chave dos parâmetros desta chamada
       @P_IDTAREFA      VARCHAR(4000),          -- Identificador (id no diagrama) da tarefa de serviço
       @P_ERRORMESSAGE  VARCHAR(4000) OUTPUT    -- Preenchida, faz a tarefa falhar com esta mensagem
) AS
BEGIN
       DECLARE @V_IDINSTPRN NUMERIC(20)         -- Parâmetro ID_INSTANCIA_PROCESSO: a instância do processo

       SET @P_ERRORMESSAGE = NULL

       -- @V_IDINSTPRN recebe o parâmetro ID_INSTANCIA_PROCESSO gravado para a execução @P_IDSESSAO.

       -- Escreva aqui a ação da tarefa.
       -- Em caso de erro: SET @P_ERRORMESSAGE = 'Mensagem para o usuário.' e RETURN
END
