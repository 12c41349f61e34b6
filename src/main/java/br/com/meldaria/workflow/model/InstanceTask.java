/*
 * Extends the process instance data with one task's data: ids, name, assignee, create, start and
 * end times, documentation, appointment settings and a single-candidate flag. An instance
 * initializer seeds the list of primary-key field names, so each new object already holds two
 * names. addFieldsPk appends to that list and setFieldsPk replaces it whole.
 */
package br.com.meldaria.workflow.model;

import java.math.BigDecimal;
import java.util.ArrayList;

public class InstanceTask extends InstanceProcess {

	private String taskInstanceId;
	private String taskIdElemento;
	private String taskName;
	private BigDecimal taskUserAssigneeCod;
	private String taskUserAssigneeName;
	private String taskDhCreateTime;
	private String taskDhStartTime;
	private String taskDhEndTime;
	private String taskDocumentation;
	/**
	 * These flags are boxed Booleans, so they can be null as well as true or false. Unboxing a
	 * null one in a boolean test throws NullPointerException.
	 */
	private Boolean taskIsAppointment;
	private Boolean taskIsAppointmentCrud;
	private String taskAppointmentType;
	private Long taskAppointmentTotalTime;
	/**
	 * A primitive boolean, unlike the appointment flags, so it reads false until set rather than
	 * null.
	 */
	private boolean unicoCandidato;

	/**
	 * An ArrayList of key field names. Order is kept and duplicates are allowed.
	 */
	private ArrayList<String> fieldsPk;

	{
		// Runs for every new InstanceTask, so getFieldsPk returns a two-element list in this order
		// unless setFieldsPk has replaced it.
		addFieldsPk("IDINSTPRN");
		addFieldsPk("IDINSTTAR");
	}

	public String getTaskIdElemento() {
		return taskIdElemento;
	}

	public void setTaskIdElemento(String taskIdElemento) {
		this.taskIdElemento = taskIdElemento;
	}

	public String getTaskInstanceId() {
		return taskInstanceId;
	}
	public void setTaskInstanceId(String taskInstanceId) {
		this.taskInstanceId = taskInstanceId;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	public BigDecimal getTaskUserAssigneeCod() {
		return taskUserAssigneeCod;
	}
	public void setTaskUserAssigneeCod(BigDecimal taskUserAssigneeCod) {
		this.taskUserAssigneeCod = taskUserAssigneeCod;
	}
	public String getTaskUserAssigneeName() {
		return taskUserAssigneeName;
	}
	public void setTaskUserAssigneeName(String taskUserAssigneeName) {
		this.taskUserAssigneeName = taskUserAssigneeName;
	}
	public String getTaskDhCreateTime() {
		return taskDhCreateTime;
	}
	public void setTaskDhCreateTime(String taskDhCreateTime) {
		this.taskDhCreateTime = taskDhCreateTime;
	}
	public String getTaskDhStartTime() {
		return taskDhStartTime;
	}
	public void setTaskDhStartTime(String taskDhStartTime) {
		this.taskDhStartTime = taskDhStartTime;
	}
	public String getTaskDhEndTime() {
		return taskDhEndTime;
	}
	public void setTaskDhEndTime(String taskDhEndTime) {
		this.taskDhEndTime = taskDhEndTime;
	}
	/**
	 * Callers must use the accessor spelling getTaskDocumentarion/setTaskDocumentarion, not the
	 * field name. Any mapping that works from JavaBeans accessor names sees the property under
	 * that spelling.
	 */
	public String getTaskDocumentarion() {
		return taskDocumentation;
	}
	public void setTaskDocumentarion(String taskDocumentation) {
		this.taskDocumentation = taskDocumentation;
	}
	public Boolean getTaskIsAppointment() {
		return taskIsAppointment;
	}
	public void setTaskIsAppointment(Boolean taskIsAppointment) {
		this.taskIsAppointment = taskIsAppointment;
	}
	public Boolean getTaskIsAppointmentCrud() {
		return taskIsAppointmentCrud;
	}

	public void setTaskIsAppointmentCrud(Boolean taskIsAppointmentCrud) {
		this.taskIsAppointmentCrud = taskIsAppointmentCrud;
	}

	public String getTaskAppointmentType() {
		return taskAppointmentType;
	}
	public void setTaskAppointmentType(String taskAppointmentType) {
		this.taskAppointmentType = taskAppointmentType;
	}
	public Long getTaskAppointmentTotalTime() {
		return taskAppointmentTotalTime;
	}
	public void setTaskAppointmentTotalTime(Long taskAppointmentTotalTime) {
		this.taskAppointmentTotalTime = taskAppointmentTotalTime;
	}
	public ArrayList<String> getFieldsPk() {
		return fieldsPk;
	}
	/**
	 * Replaces the seeded list, including its two default names. Passing null makes the next
	 * addFieldsPk start a new list without those defaults.
	 */
	public void setFieldsPk(ArrayList<String> fieldsPk) {
		this.fieldsPk = fieldsPk;
	}
	/**
	 * Creates the list if it is null, then appends without checking whether pk is already present.
	 */
	public void addFieldsPk(String pk) {
		if (fieldsPk == null) {
			fieldsPk = new ArrayList<String>();
		}
		this.fieldsPk.add(pk);
	}
	public boolean isUnicoCandidato() {
		return unicoCandidato;
	}
	public void setUnicoCandidato(boolean unicoCandidato) {
		this.unicoCandidato = unicoCandidato;
	}
}
