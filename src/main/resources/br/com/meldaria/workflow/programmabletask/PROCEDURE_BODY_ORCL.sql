CREATE OR REPLACE PROCEDURE ${DB.USERNAME}.${NOMEPROC} (
       P_IDSESSAO       IN  VARCHAR2,   -- Identificador da execução: chave dos parâmetros desta chamada
       P_IDTAREFA       IN  VARCHAR2,   -- Identificador (id no diagrama) da tarefa de serviço
       P_ERRORMESSAGE   OUT VARCHAR2    -- Preenchida, faz a tarefa falhar com esta mensagem
) AS
       V_IDINSTPRN      NUMBER;         -- Parâmetro ID_INSTANCIA_PROCESSO: a instância do processo
BEGIN
       P_ERRORMESSAGE := NULL;

       -- V_IDINSTPRN recebe o parâmetro ID_INSTANCIA_PROCESSO gravado para a execução P_IDSESSAO.

       -- Escreva aqui a ação da tarefa.
       -- Em caso de erro: P_ERRORMESSAGE := 'Mensagem para o usuário.'; RETURN;
       NULL;
END;
