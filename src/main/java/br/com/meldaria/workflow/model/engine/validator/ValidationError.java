/*
 * Holds one validation problem: a numeric category code, the localized label looked up from that
 * code, and a message text.
 */
package br.com.meldaria.workflow.model.engine.validator;

public class ValidationError
{
    private Integer code;
    private String type;
    private String message;
    
    public ValidationError(Integer code, String message)
    {
        this.code = code;
        this.type = ValidationErrorType.labels.get(code);
        this.message = message;
    }
}
