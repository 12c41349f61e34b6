/*
 * Home interface of the task-list EJB; create() returns a ListaTarefaSP, looked up by the global
 * JNDI name or the component-environment name.
 */
package br.com.meldaria.workflow.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ListaTarefaSPHome extends EJBHome {

	public static final String JNDI_NAME = "br/com/meldaria/workflow/model/services/ListaTarefaSP";

	public static final String COMP_NAME = "java:comp/env/ejb/ListaTarefaSP";

	ListaTarefaSP create() throws CreateException, RemoteException;
	
}
