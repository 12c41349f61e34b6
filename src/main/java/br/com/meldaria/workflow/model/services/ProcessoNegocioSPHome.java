/*
 * EJB home interface for ProcessoNegocioSP: create() returns the service, reached by its component
 * or global JNDI name.
 */
package br.com.meldaria.workflow.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProcessoNegocioSPHome extends EJBHome {
  public static final String COMP_NAME="java:comp/env/ejb/ProcessoNegocioSP";
  public static final String JNDI_NAME="br/com/meldaria/workflow/model/services/ProcessoNegocioSP";
  ProcessoNegocioSP create() throws CreateException, RemoteException;
}
