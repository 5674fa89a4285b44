/*
 * Routes the persist, remove, merge and flush calls of the model's entities through one shared
 * helper that locks on the EntityManager from PersistenceManager, so calls that get the same
 * manager run one at a time. Outside bulk mode, each persist, remove and merge runs in its own
 * begin/commit transaction, which is rolled back if the operation or the commit fails. A nesting
 * counter of bulk operations turns those transactions off and makes unforced merges return at
 * once. The final stop writes everything pending in a single flush transaction. Failures are
 * printed and rethrown wrapped in a RuntimeException, and an optional console trace marks each
 * step.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.persistence.impl.PersistenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public class PersistenceHelper
{
   /**
    * Singleton instance.
    */
   private static PersistenceHelper fInstance;

   /**
    * Set when the singleton is built, from the system property com.obbebex.persistence.trace.
    * Boolean.parseBoolean turns tracing on only for "true", in any letter case.
    */
   private static boolean fTrace;

   /**
    * Singleton access.
    *
    * @return PersistenceHelper
    */
   public static PersistenceHelper getInstance()
   {
      // The instance is created lazily on the first call, and later calls return that same object.
      if (fInstance == null)
      {
         fInstance = new PersistenceHelper();
      }
      return fInstance;
   }

   /**
    * Constructor.
    */
   private PersistenceHelper()
   {
      // System.getProperty can throw, for example a SecurityException; the catch then leaves
      // tracing off.
      try
      {
         String trace = System.getProperty("com.obbebex.persistence.trace", "false");
         fTrace = Boolean.parseBoolean(trace);
      }
      catch (Throwable e)
      {
      }
   }

   /**
    * Get the lock object for synchronizing access to persistence.
    *
    * @return Object
    */
   public Object getLockObject()
   {
      // Returns the object that persist, remove, merge and flush synchronize on. Code holding this
      // monitor keeps those operations out while it works, as long as PersistenceManager hands
      // back the same manager each time.
      return PersistenceManager.getInstance().getEntityManager();
   }

   /**
    * Counts startBulkOperation calls not yet matched by stopBulkOperation; any value above zero
    * means bulk mode is on.
    */
   private int fBulkOperation = 0;

   /**
    * When false, doPersist, doRemove and doMerge call the EntityManager directly without a
    * transaction of their own, and the change waits for the next flush.
    */
   private boolean fWithTransaction = true;

   private Set<BulkOperationChangeListener> fBulkOperationListeners = new HashSet<BulkOperationChangeListener>();

   public void addBulkOperationChangeListener(BulkOperationChangeListener listener)
   {
   }

   public void removeBulkOperationChangeListener(BulkOperationChangeListener listener)
   {
   }

   /**
    * Start bulk operation mode.
    */
   public void startBulkOperation()
   {
      synchronized (this)
      {
         // The post-increment tests the old value, so only the outermost start (0 to 1) switches
         // transactions off. For example, start, start leaves the depth at 2 after one switch.
         if (fBulkOperation++ == 0)
         {
            setWithTransaction(false);
            // Listeners hear only the outermost start and stop, never the nested ones.
            for (BulkOperationChangeListener i : fBulkOperationListeners)
            {
               i.bulkOperationStarted();
            }
         }
      }
   }

   /**
    * Go to normal operation mode.
    */
   public void stopBulkOperation()
   {
      synchronized (this)
      {
         // Only the stop that brings the depth to zero or below ends bulk mode. With depth 2, the
         // first stop leaves 1 and does nothing, and the second one flushes. An extra stop at
         // depth 0 gives -1, flushes again and is reset to 0.
         if (--fBulkOperation <= 0)
         {
            try
            {
               // Writes, in one transaction, everything queued without transactions while bulk
               // mode was on.
               flush();
            }
            finally
            {
               // Done in finally, so a failing flush still restores transactions and a zero depth.
               // The exception then propagates and skips the listener notifications below.
               setWithTransaction(true);
               fBulkOperation = 0;
            }
            for (BulkOperationChangeListener i : fBulkOperationListeners)
            {
               i.bulkOperationStopped();
            }
         }
      }
   }

   /**
    * Check for bulk operation mode.
    *
    * @return boolean
    */
   public boolean isBulkOperation()
   {
      if (fBulkOperation > 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Configure if in bulk operation mode persistence operations are done with or without transactions.
    *
    * @param value
    */
   public synchronized void setWithTransaction(boolean value)
   {
      // Synchronized on the helper, the same monitor that startBulkOperation and stopBulkOperation
      // use.
      fWithTransaction = value;
   }

   private void doTrace(String text, Object object)
   {
      if (fTrace)
      {
         Date date = new Date(System.currentTimeMillis());
         // The pattern uses a 12-hour clock (hh) with milliseconds. Each line then shows the
         // thread name, a step label, and the object's toString, or nothing for null.
         SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss.SSS");
         System.out.printf("%s [%s] %s (%s)\n",
                           df.format(date), Thread.currentThread().getName(), text,
                           object == null ? "" : object.toString());
         System.out.flush();
      }
   }

   /**
    * Execute a persist operation in the persistence context of the current transaction.
    *
    * @param object
    */
   public void persist(Object object)
   {
      try
      {
         EntityManager manager = PersistenceManager.getInstance().getEntityManager();
         // Traced once before taking the lock and again inside it, so a gap between
         // synchronize.persist and do.persist in the trace shows time spent waiting for another
         // thread.
         doTrace("synchronize.persist", object);
         synchronized (manager)
         {
            doTrace("do.persist", object);
            doPersist(manager, object);
            doTrace("done.persist", object);
         }
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         // Any failure, errors included, reaches the caller as a RuntimeException whose cause is
         // the original throwable.
         throw new RuntimeException(t);
      }
   }

   /**
    * Execute a remove operation in the persistence context of the current transaction.
    *
    * @param object
    */
   public void remove(Object object)
   {
      try
      {
         EntityManager manager = PersistenceManager.getInstance().getEntityManager();
         doTrace("synchronize.remove", object);
         synchronized (manager)
         {
            doTrace("do.remove", object);
            doRemove(manager, object);
            doTrace("done.remove", object);
         }
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         throw new RuntimeException(t);
      }
   }

   /**
    * Execute a merge operation in the persistence context of the current transaction.
    *
    * @param object the object
    * @param force force operation even in active bulk operation.
    */
   public void merge(Object object, boolean force)
   {
      // In bulk mode an unforced merge is dropped. Changes to managed entities still reach the
      // database through the flush that ends bulk mode, while force=true merges right away.
      if (!force && fBulkOperation > 0)
      {
         doTrace("skipped.merge", object);
         return;
      }
      try
      {
         EntityManager manager = PersistenceManager.getInstance().getEntityManager();
         doTrace("synchronize.merge", object);
         synchronized (manager)
         {
            doTrace("do.merge", object);
            doMerge(manager, object);
            doTrace("done.merge", object);
         }
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         throw new RuntimeException(t);
      }
   }

   /**
    * Execute a merge operation in the persistence context of the current transaction.
    *
    * @param object the object
    */
   public void merge(Object object)
   {
      merge(object, false);
   }

   /**
    * Execute a flush operation for the persistence context.
    */
   public void flush()
   {
      EntityTransaction tr = null;
      EntityManager manager = null;
      try
      {
         manager = PersistenceManager.getInstance().getEntityManager();
         doTrace("synchronize.flush", null);
         synchronized (manager)
         {
            // Flush always runs in its own transaction, whatever fWithTransaction says. In JPA,
            // begin throws IllegalStateException if a transaction is already active on this
            // manager.
            tr = manager.getTransaction();
            doTrace("do.flush", null);
            tr.begin();
            manager.flush();
            tr.commit();
            doTrace("done.flush", null);
         }
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         if (tr != null)
         {
            try
            {
               if (tr.isActive())
               {
                  tr.commit();
               }
            }
            catch (Throwable t2)
            {
               t2.printStackTrace();
            }
         }
         throw new RuntimeException(t);
      }
   }

   private void doRemove(EntityManager manager, Object object)
   {
      EntityTransaction tr = manager.getTransaction();
      // With transactions on, the call is begin, remove, commit. The finally rolls back only when
      // remove or commit threw, because a committed transaction is no longer active.
      if (fWithTransaction)
      {
         tr.begin();
         try
         {
            manager.remove(object);
            tr.commit();
         }
         finally
         {
            if (tr.isActive())
            {
               tr.rollback();
            }
         }
      }
      else
      {
         manager.remove(object);
      }
   }

   private void doMerge(EntityManager manager, Object object)
   {
      EntityTransaction tr = manager.getTransaction();
      // Same begin, merge, commit pattern as doRemove, with a rollback only if the transaction is
      // still active afterwards.
      if (fWithTransaction)
      {
         tr.begin();
         try
         {
            manager.merge(object);
            tr.commit();
         }
         finally
         {
            if (tr.isActive())
            {
               tr.rollback();
            }
         }
      }
      else
      {
         // Without a transaction the merge only updates the persistence context; the database sees
         // it at the next flush.
         manager.merge(object);
      }
   }

   private void doPersist(EntityManager manager, Object object)
   {
      EntityTransaction tr = manager.getTransaction();
      if (fWithTransaction)
      {
         tr.begin();
         try
         {
            manager.persist(object);
            tr.commit();
         }
         finally
         {
            if (tr.isActive())
            {
               tr.rollback();
            }
         }
      }
      else
      {
         // In bulk mode the new entity joins the persistence context here and is inserted by the
         // flush in stopBulkOperation.
         manager.persist(object);
      }
   }
}
