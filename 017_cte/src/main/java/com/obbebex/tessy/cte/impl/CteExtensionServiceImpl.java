package com.obbebex.tessy.cte.impl;

import com.obbebex.library.kernel32.Kernel32;
import com.obbebex.tessy.cte.api.cte32.Cte32Document;
import com.obbebex.tessy.cte.api.cte32.Cte32DocumentFactory;
import com.obbebex.tessy.cte.api.cte32.Cte32DocumentListener;
import com.obbebex.tessy.cte.api.cte32.Cte32Item;
import com.obbebex.tessy.cte.api.cte32.Cte32TestItem;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.cte.api.service.CteExtensionService;
import com.obbebex.tessy.cte.api.service.CteServiceConsumer;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The CTE extension service: a consumer hands in the test object it shows, the service opens the
 * classification tree document of that test object in the CTE program and passes the test data
 * provider of the item selected there back to every consumer. commit saves the document into the
 * test cases and test steps of the test object.
 */
public class CteExtensionServiceImpl implements CteExtensionService, Cte32DocumentListener
{
	/**
	 * Consumers in the order they were added, each at most once; read and changed only under this
	 * object's lock.
	 */
	private final List<CteServiceConsumer> fConsumers = new ArrayList<>();
	/**
	 * The one open document, or null when none is open.
	 */
	private Cte32Document fDocument;

	@Override
	public synchronized void add(CteServiceConsumer consumer)
	{
		if (!fConsumers.contains(consumer))
			fConsumers.add(consumer);

		final TDBTestobject testobject = consumer.getTestobject();

		// A consumer without a test object joins without opening anything. One whose test object
		// is already open keeps the document.
		if ((testobject != null) && ((fDocument == null) || !testobject.getTestObject().equals(fDocument.getTestObject())))
		{
			// Only one document is open at a time, so the previous one is closed before the new
			// one is created.
			close();
			// The CTE program takes the main window as its parent; without one this process is named.
			int hwnd = Preferences.userRoot().node("Obbebex/Tessy-31/Application").getInt("MainWindow", 0);
			fDocument = Cte32DocumentFactory.getInstance().createDocument(testobject.getTestObject(), hwnd != 0 ? hwnd : Kernel32.getpid());
			fDocument.addDocumentListener(this);
		}
		// the consumer shows and edits the test object the document saves
		if ((testobject != null) && (testobject != fDocument.getTDBTestObject()))
			consumer.setTestobject(fDocument.getTDBTestObject());
	}

	@Override
	public synchronized void remove(CteServiceConsumer consumer)
	{
		fConsumers.remove(consumer);

		// The document stays open as long as any consumer is left.
		if (fConsumers.isEmpty())
			close();
	}

	@Override
	public synchronized void commit(TDBTestobject testObject)
	{
		// A null test object commits whatever document is open.
		if ((fDocument != null) && ((testObject == null) || testObject.getTestObject().equals(fDocument.getTestObject())))
			fDocument.save(null);
	}

	@Override
	public synchronized void refresh()
	{
		if (fDocument != null)
			fDocument.update();
	}

	private void close()
	{
		if (fDocument != null)
		{
			try
			{
				fDocument.removeDocumentListener(this);
				fDocument.close();
			}
			finally
			{
				// Cleared in finally, so fDocument is null even when removing the listener or
				// closing throws.
				fDocument = null;
			}
		}
	}

	@Override
	public void selectionChanged(List<Cte32Item> items)
	{
		final List<CteServiceConsumer> consumers;
		final Cte32Document document;

		synchronized (this)
		{
			// Copied under the lock and called outside it, so a consumer's callback runs without
			// the service lock, and add or remove during it cannot disturb the loop.
			consumers = new ArrayList<>(fConsumers);
			document = fDocument;
		}

		// A selection that arrives after close is dropped.
		if (document == null)
			return;

		// Only the first selected item counts. An empty selection passes null to
		// getTestdataProvider.
		final Cte32Item item = items.isEmpty() ? null : items.get(0);

		for (CteServiceConsumer consumer : consumers)
			consumer.testdataProviderChanged(document.getTestdataProvider(item));
	}

	@Override
	public void documentModified() { }

	@Override
	public void documentSaved() { }

	@Override
	public void documentOpened() { }

	@Override
	public void documentClosed() { }

	@Override
	public void treeItemChanged(Cte32TreeItem item) { }

	@Override
	public void testItemChanged(Cte32TestItem item) { }

	@Override
	public void restarted() { }
}
