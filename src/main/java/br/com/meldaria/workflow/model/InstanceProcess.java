/*
 * Plain holder for one process instance: numeric process id, version and group id, a string
 * instance id, name, creating user code and name, start and end times, documentation and the
 * process XML. Every field is null until its setter runs. InstanceTask extends this class to add
 * task data alongside these same process fields.
 */
package br.com.meldaria.workflow.model;

import java.math.BigDecimal;

public class InstanceProcess {

	private BigDecimal processId;
	private BigDecimal processVersion;
	private BigDecimal processIdGroup;
	/**
	 * The instance id is a String, while process id, version and group are BigDecimal, so the two
	 * kinds of identifier cannot be compared or swapped directly.
	 */
	private String processInstanceId;
	private String processName;
	private BigDecimal processUserCreateCod;
	private String processUserCreateName;
	/**
	 * Start and end times are stored as strings with no parsing or format check. Readers get back
	 * exactly the text the caller stored.
	 */
	private String processDhStartTime;
	private String processDhEndTime;
	private String processDocumentation;
	/**
	 * Holds the process XML text as given. Nothing in this class parses or validates it.
	 */
	private String processXml;

	public BigDecimal getProcessId() {
		return processId;
	}
	public void setProcessId(BigDecimal processId) {
		this.processId = processId;
	}
	public BigDecimal getProcessVersion() {
		return processVersion;
	}
	public void setProcessVersion(BigDecimal processVersion) {
		this.processVersion = processVersion;
	}
	public BigDecimal getProcessIdGroup() {
		return processIdGroup;
	}
	public void setProcessIdGroup(BigDecimal processIdGroup) {
		this.processIdGroup = processIdGroup;
	}
	public String getProcessInstanceId() {
		return processInstanceId;
	}
	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	public BigDecimal getProcessUserCreateCod() {
		return processUserCreateCod;
	}
	public void setProcessUserCreateCod(BigDecimal processUserCreateCod) {
		this.processUserCreateCod = processUserCreateCod;
	}
	public String getProcessUserCreateName() {
		return processUserCreateName;
	}
	public void setProcessUserCreateName(String processUserCreateName) {
		this.processUserCreateName = processUserCreateName;
	}
	public String getProcessDhStartTime() {
		return processDhStartTime;
	}
	public void setProcessDhStartTime(String processDhStartTime) {
		this.processDhStartTime = processDhStartTime;
	}
	public String getProcessDhEndTime() {
		return processDhEndTime;
	}
	public void setProcessDhEndTime(String processDhEndTime) {
		this.processDhEndTime = processDhEndTime;
	}
	public String getProcessDocumentation() {
		return processDocumentation;
	}
	public void setProcessDocumentation(String processDocumentation) {
		this.processDocumentation = processDocumentation;
	}
	public String getProcessXml() {
		return processXml;
	}
	public void setProcessXml(String processXml) {
		this.processXml = processXml;
	}
}
