/*
 * Keeps one shared record of which modules have unsaved plot edits and commits them on request.
 * setView must run first: until then isModified reports false and clearModified, setModified and
 * saveChanges do nothing. setModified adds the module behind a TreeRoot and marks the view dirty.
 * saveChanges commits each tracked module's database, clears the record, tells the registered
 * listeners, then puts failed modules back and throws.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.views.plot.PlotView;
import com.obbebex.tessy.views.plot.model.TreeRoot;

import java.util.HashSet;
import java.util.Set;

public class SaveHelper
{
	private PlotView        view;
	private Set<Module>     modules;
	private boolean         initialized;

	private Set<SaveListener> listeners 	= new HashSet<SaveListener>();

	private static SaveHelper 	instance;

	private SaveHelper()
	{
		initialized 	= false;

	}

	public static SaveHelper getInstance()
	{
		if (instance == null)
		{
			instance = new SaveHelper();
		}

		return instance;
	}

	/**
	 * A null view is ignored and keeps the old state; any other view replaces the current one and
	 * starts an empty module set, dropping modules tracked so far.
	 */
	public void setView(PlotView view)
	{
		if (view == null)
		{
			return;
		}

		this.view = view;

		modules	= new HashSet<Module>();

		this.initialized = true;
	}

	public boolean isModified()
	{
		if (!initialized)
		{
			return false;
		}

		if (modules.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void clearModified()
	{
		if (!initialized)
		{
			return;
		}

		view.setModified(false);

		modules = new HashSet<Module>();
	}

	/**
	 * A null root or a root without a module leaves state untouched; a module added twice is held
	 * once because the record is a set.
	 */
	public void setModified(TreeRoot root)
	{
		if (!initialized)
		{
			return;
		}

		if (root == null)
		{
			return;
		}

		Module module = root.getModule();

		if (module == null)
		{
			return;
		}

		view.setModified(true);

		modules.add(module);
	}

	public void saveChanges(String testobjectname) throws TessySaveException
	{
		if (!initialized || !isModified())
		{
			return;
		}

		// A failing module only adds its error to the message and the loop goes on with the rest.
		Set<Module> failed = new HashSet<Module>();
		StringBuilder message = new StringBuilder("Error saving IDB database");

		for (Module module : modules)
		{
			try
			{
				IDBDatabaseFactory.getInstance().commitDatabase(module, testobjectname);
			}
			catch (Throwable e)
			{
				message.append("\n").append(e.getLocalizedMessage());

				failed.add(module);
			}
		}

		// Clearing comes before notification, so listeners run with isModified false even when
		// some commits failed; those modules are re-added only after the callbacks.
		clearModified();

		notifySaveListeners();

		// Failed modules stay marked modified so their edits are still tracked; the save service
		// shows the message and keeps the view dirty.
		if (!failed.isEmpty())
		{
			modules.addAll(failed);
			view.setModified(true);

			throw new TessySaveException(message.toString());
		}
	}

	public interface SaveListener
	{
		public void savePerformed();
	}

	/**
	 * Null is rejected with an exception; adding the same listener again has no effect since
	 * listeners sit in a HashSet, whose iteration order is also the notify order.
	 */
	public void addSaveListener(SaveListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener");
		}

		this.listeners.add(listener);
	}

	public void removeSaveListener(SaveListener listener)
	{
		if (listener == null)
		{
			return;
		}

		this.listeners.remove(listener);
	}

	private void notifySaveListeners()
	{
		for (SaveListener listener : listeners)
		{
			listener.savePerformed();
		}
	}
}
