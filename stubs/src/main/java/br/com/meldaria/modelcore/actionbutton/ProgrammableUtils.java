/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil;
import java.util.Date;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/** Helpers behind the programmable actions' context (scripts and Java tasks). */
public class ProgrammableUtils {
    /** Queues one e-mail (subject, body, recipients as the script gives them) in the platform's e-mail queue. */
    public static void eMail(EntityFacade facade, String assunto, String mensagem, String destinatarios) {
        FilaMsgUtil.enviaEmail(facade, new FilaMsgUtil.Email(destinatarios, assunto, mensagem));
    }

    /**
     * A value from a script as plain Java: wrapped Java objects unwrapped, undefined or missing as
     * null, JavaScript strings as String, whole numbers as Integer (Long beyond int), dates as
     * java.util.Date, arrays as Object[] (each element unwrapped); anything else as it is.
     */
    public static Object unwrapValue(Object value) {
        if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) {
            return null;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) <= Long.MAX_VALUE) {
                long l = (long) d;
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            }
            return value;
        }
        if (value instanceof NativeArray) {
            Object[] items = ((NativeArray) value).toArray();
            for (int i = 0; i < items.length; i++) {
                items[i] = unwrapValue(items[i]);
            }
            return items;
        }
        if (value instanceof ScriptableObject && "Date".equals(((ScriptableObject) value).getClassName())) {
            return Context.jsToJava(value, Date.class);
        }
        return value;
    }
}
