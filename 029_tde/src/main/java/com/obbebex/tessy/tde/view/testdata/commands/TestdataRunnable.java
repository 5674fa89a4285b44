/*
 * Calls process for every pairing of a data object with a provider, going provider by provider,
 * under a progress monitor. init must be called first to supply the two collections; until then
 * both lists are empty and run processes nothing. While run is active, subclasses can read the
 * counts and the current provider and object positions through the protected getters.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

@SuppressWarnings("all")
public abstract class TestdataRunnable implements IRunnableWithProgress
{
  private List<TDBObject> tdbObjects;
  private List<TDBTestdataProvider> providers;
  private int providerCount = 0;
  private int tdbObjectCount = 0;
  /**
   * Both indices are -1 until run starts. During process they give the zero-based position of the
   * current pair, and after a full run each equals its count.
   */
  private int providerIndex = -1;
  private int tdbObjectIndex = -1;
  
  public TestdataRunnable ()
  {
    tdbObjects = Collections.emptyList ();
    providers = Collections.emptyList ();
  }
  
  public final void init (Collection<? extends TDBObject> tdb_objects, Collection<? extends TDBTestdataProvider> tdb_providers)
  {
    // The collections are copied into new lists, so later changes to the caller's collections do
    // not affect the run. The counts are taken from the same collections.
    tdbObjects = new ArrayList (tdb_objects);
    providers = new ArrayList (tdb_providers);
    tdbObjectCount = tdb_objects.size ();
    providerCount = tdb_providers.size ();
  }

  public final void run (IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
  {
    // Total work is objects times providers. For example, 3 objects and 2 providers give 6 units,
    // one per process call.
    monitor.beginTask (getTaskName (), tdbObjectCount * providerCount);
    try
    {
      providerIndex = 0;
      for (TDBTestdataProvider provider : providers)
      {
        tdbObjectIndex = 0;
        for (TDBObject tdbObject : tdbObjects)
        {
          // Cancellation is checked before each call and raises InterruptedException. The finally
          // block still calls done.
          if (monitor.isCanceled ()) throw new InterruptedException ();
          process (tdbObject, provider);
          monitor.worked (1);
          // The object index is reset to 0 for each provider and advanced only after process
          // returns.
          tdbObjectIndex++;
        }
        providerIndex++;
      }
    }
    finally
    {
      monitor.done ();
    }
    
  }

  protected final int getProviderCount ()
  {
    return providerCount;
  }
  
  protected final int getTDBObjectCount ()
  {
    return tdbObjectCount;
  }
  
  protected final int getProviderIndex ()
  {
    return providerIndex;
  }
  
  protected final int getTDBObjectIndex ()
  {
    return tdbObjectIndex;
  }
  
  protected abstract String getTaskName ();
  protected abstract void process (TDBObject tdb_object, TDBTestdataProvider tdbProvider);
  
  /**
   * These are default hooks: beforeExecute returns true and afterExecute does nothing.
   */
  protected boolean beforeExecute ()
  {
    return true;
  }
  protected void afterExecute ()
  {
  }
  
}
