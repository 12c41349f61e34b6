/*
 * Holds BPMN property names as shared string constants: error and process references, completion
 * condition, loop cardinality, timer duration, date and cycle, and annotation text.
 */
package br.com.meldaria.workflow.utils;

public interface PropertyNameBpmnConstants {
	public static final String ERROR_REF = "errorRef";
	public static final String COMPLETION_CONDITION = "completionCondition";
	public static final String LOOPCARDINALITY = "loopCardinality";
	public static final String PROCESS_REF = "processRef";
	public static final String TIME_DURATION = "timeDuration";
	public static final String TIME_DATE = "timeDate";
	public static final String TIME_CYCLE = "timeCycle";
	public static final String TEXT_ANNOTATION = "text";
}
