package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.views.plot.PlotView;
import com.obbebex.tessy.views.plot.model.TreeRoot;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;

/**
 * Singleton that tracks which modules hold unsaved plot edits until setView supplies a view;
 * before that every method is a no-op.
 */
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

	public void setView(PlotView view)
	{
		if (view == null)
		{
			return;
		}

		this.view = view;

		// Each new view starts with an empty change set, so pending changes of a previous view are
		// dropped.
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
	 * Null roots and roots without a module are ignored; the set keeps each module once however
	 * often it changes.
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

	public void saveChanges(String testobjectname)
	{
		if (!initialized || !isModified())
		{
			return;
		}

		// A failing module only shows an error dialog and the loop goes on with the rest.
		for (Module module : modules)
		{
			try
			{
				IDBDatabaseFactory.getInstance().commitDatabase(module, testobjectname);
			}
			catch (Throwable e)
			{
				String message = new StringBuilder("Error saving IDB database")
								.append("\n")
								.append(e.getLocalizedMessage())
								.toString();

				Status status = new Status(IStatus.ERROR, "com.obbebex.tessy.views.plot_view", message);

				ErrorDialog.openError(view.getSite().getShell(), "Plot View: Save Database", null,  status);
			}
		}

		// Runs even when some commits failed, so failed modules are no longer marked modified.
		clearModified();

		notifySaveListeners();
	}

	public interface SaveListener
	{
		public void savePerformed();
	}

	public void addSaveListener(SaveListener listener)
	{
		if (listener == null)
		{
			// Nulls are rejected here so notifySaveListeners never calls through a null entry.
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
