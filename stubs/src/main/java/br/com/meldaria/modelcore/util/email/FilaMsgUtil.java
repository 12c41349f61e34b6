/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util.email;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * The platform's e-mail queue, table TMDFMG(CODFILA, DTENTRADA, STATUS, EMAIL, ASSUNTO, MENSAGEM,
 * CODCONTA): an e-mail is queued as one row with STATUS 'P' (pending), on the facade's database in
 * the caller's transaction, and the platform's mailer sends it from there with the SMTP account
 * CODCONTA.
 */
public class FilaMsgUtil {
    public static void enviaEmail(EntityFacade facade, Email email) {
        if (email.to == null || email.to.isBlank()) {
            throw new IllegalArgumentException("E-mail sem destinatário.");
        }
        JdbcWrapper jdbc = facade.getJdbcWrapper();
        NativeSql insert = new NativeSql(jdbc);
        try {
            insert.appendSql("INSERT INTO TMDFMG (DTENTRADA, STATUS, EMAIL, ASSUNTO, MENSAGEM, CODCONTA)");
            insert.appendSql(" VALUES (:DTENTRADA, 'P', :EMAIL, :ASSUNTO, :MENSAGEM, :CODCONTA)");
            insert.setNamedParameter("DTENTRADA", new Timestamp(System.currentTimeMillis()));
            insert.setNamedParameter("EMAIL", email.to.trim());
            insert.setNamedParameter("ASSUNTO", email.subject);
            insert.setNamedParameter("MENSAGEM", email.body);
            insert.setNamedParameter("CODCONTA", email.contaSMTP);
            insert.executeUpdate();
        } finally {
            NativeSql.releaseResources(insert);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /** One e-mail: recipients (separated by comma or semicolon), subject and body. */
    public static class Email {
        private final String to;
        private final String subject;
        private final String body;
        private BigDecimal contaSMTP;

        public Email(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }

        /** The SMTP account (CODCONTA) that sends it; null for the platform's default. */
        public void setContaSMTP(BigDecimal contaSMTP) {
            this.contaSMTP = contaSMTP;
        }
    }
}
