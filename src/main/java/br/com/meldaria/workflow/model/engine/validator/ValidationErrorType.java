/*
 * Defines twelve numeric categories of validation errors and, once when the class loads, maps each
 * code to a label read from the server-side message bundle. ValidationError reads this map to fill
 * in its type text.
 */
package br.com.meldaria.workflow.model.engine.validator;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.util.HashMap;
import java.util.Map;

public class ValidationErrorType
{
    public static final Integer GENERAL = 1;
    public static final Integer START = 2;
    public static final Integer SEQUENCE_FLOW = 3;
    public static final Integer GATEWAY = 4;
    public static final Integer INTERMEDIARY = 5;
    public static final Integer END = 6;
    public static final Integer TASK = 7;
    public static final Integer TASKUSER = 8;
    public static final Integer TASKEMAIL = 9;
    public static final Integer TASKSERVICE = 10;
    public static final Integer PROCESS = 11;
    public static final Integer TEMPORAL_BORDER = 12;

    /**
     * Filled only by the static block below, so a code not put there, such as zero or any number
     * above twelve, gets null from a lookup.
     */
    public static final Map<Integer, String> labels = new HashMap<>();
    static
    {
        labels.put(GENERAL, getI18n("general"));
        labels.put(START, getI18n("startEvent"));
        labels.put(SEQUENCE_FLOW, getI18n("sequenceFlow"));
        labels.put(GATEWAY, getI18n("gateway"));
        labels.put(INTERMEDIARY, getI18n("intermediary"));
        labels.put(END, getI18n("endEvent"));
        labels.put(TASK, getI18n("task"));
        labels.put(TASKUSER, getI18n("userTask"));
        labels.put(TASKEMAIL, getI18n("emailTask"));
        labels.put(TASKSERVICE, getI18n("serviceTask"));
        labels.put(PROCESS, getI18n("process"));
        labels.put(TEMPORAL_BORDER, getI18n("temporalborder"));
    }

    private static String getI18n(String chave) {
        // Passes ProcessValidator.class, not this class, to the bundle lookup; if the lookup
        // throws, the exception escapes the static block and class initialization fails.
        return I18nServerSideBundle.getString(chave, ProcessValidator.class);
    }
}
