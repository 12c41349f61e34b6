/*
 * Declares the remote EJB interface for task-list services: fetching processes, tasks, filter
 * trees and entity forms, starting processes, finishing, assigning and claiming tasks, and setting
 * or reading task appointment times. Each method takes a ServiceContext and returns nothing, so
 * any output has to travel through that context or through side effects.
 */
package br.com.meldaria.workflow.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Because it extends EJBObject, every method declares RemoteException, which remote clients
 * receive for transport failures.
 */
public abstract interface ListaTarefaSP extends EJBObject
{
  public abstract void getProcess(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void startProcess(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFilterTree(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getTasks(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getEntitiesForm(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Unlike the other methods, declares plain Exception, so callers must handle any checked
   * exception, not just MGEModelException.
   */
  public abstract void finishTask(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void setAssigneeTask(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void claimTask(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void setTaskAppointmentTime(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getTaskAppointmentTime(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
