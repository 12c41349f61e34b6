package br.com.meldaria.workflow.model.engine.camunda;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;

import org.camunda.bpm.engine.ProcessEngine;

public class CurrentCamundaCall
{
	/**
	 * Work queued during an engine call and run after that call returns successfully.
	 */
	public static interface PostAction
	{
		public void doAction(ProcessEngine pe);
	}

	/*
	 * Calls may be nested on the same thread: unregistry restores the
	 * previously current call, if there was one.
	 */
	private static ThreadLocal<CurrentCamundaCall> current = new ThreadLocal<CurrentCamundaCall>();

	private Collection<PostAction> postActions = new ArrayList<PostAction>();
	private ProcessEngine pe;
	private CurrentCamundaCall oldCall; // call that was current before this one

	CurrentCamundaCall(ProcessEngine pe)
	{
		this.pe = pe;
	}

	/**
	 * Remembers the previous current call so nested calls can restore it.
	 */
	void makeCurrent()
	{
		oldCall = current.get();
		current.set(this);
	}

	/**
	 * Must run after every makeCurrent, even on failure, or a finished call stays bound to the
	 * pooled thread.
	 */
	static void unregistry()
	{
		CurrentCamundaCall call = current.get();
		current.remove();

		// registry the last one if it exists
		if(call != null && call.oldCall != null)
			current.set(call.oldCall);
	}

	/**
	 * Only valid inside a proxied TaskService or RuntimeService call; otherwise an
	 * IllegalStateException is registered and thrown.
	 */
	public static void addPostAction(PostAction pa)
	{
		CurrentCamundaCall call = current.get();

		if(call == null)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "WKF_E00031", new IllegalStateException("No CurrentActivitiCall registered on this thread"));

		call.postActions.add(pa);
	}

	/**
	 * Actions run in the order added; one throwing stops the rest.
	 */
	void callPostActions()
	{
		for(PostAction pa : postActions)
			pa.doAction(pe);
	}
}
