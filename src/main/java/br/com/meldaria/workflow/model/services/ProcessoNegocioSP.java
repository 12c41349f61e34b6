/*
 * Declares the remote operations of a process service as an EJB interface. Each takes a
 * ServiceContext, which service methods here use to read the JSON request and set the response,
 * and each reports failure through MGEModelException or Exception besides RemoteException.
 */
package br.com.meldaria.workflow.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ProcessoNegocioSP extends EJBObject {

	void getGrupoProcesso(ServiceContext ctx) throws MGEModelException, RemoteException;

	void saveGrupoProcesso(ServiceContext ctx) throws Exception, RemoteException;

	void importXml(ServiceContext ctx) throws MGEModelException, RemoteException;

	void updateXmlBpmnProcess(ServiceContext ctx) throws MGEModelException, RemoteException;

	void publishProcess(ServiceContext ctx) throws Exception, RemoteException;

	void unpublishProcess(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getTutorial(ServiceContext ctx) throws Exception, RemoteException;

}
