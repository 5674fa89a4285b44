package com.obbebex.tessy.services.common;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Extended progress monitor which supports hierarchy of progresses.
 * It supports both IProgressMonitor and IServletProgress interfaces.
 * 
 */
public class ProgressAdapter implements IProgressMonitor, IServletProgress
{

    /**
     * Sentinels stored in totalWork and workDone, so a real work total must be positive.
     */
    public static final int NOT_INITIALIZED = -2;
    public static final int UNKNOWN = -1;

    private enum State
    {

        WAITING,    // beginTask not yet invoked
        RUNNING,    // beginTask invoked, done not yet invoked
        DONE        // done invoked
    }

    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;
    /**
     * Forms a tree: a child's work is scaled into the parent by the fraction it was given in
     * newChild. Locks are always taken child first, then parent.
     */
    private final ProgressAdapter parent;
    private final List<ProgressAdapter> children;
    /**
     * Only children created with a known amount of work, under a parent with known total work,
     * have an entry; other children never move the parent.
     */
    private final Map<ProgressAdapter, Double> fractions;
    private IProgressMonitor monitor;
    private IServletProgress progress;
    private double totalWork;
    private double workDone;
    private State state;
    private String taskName;
    private String errorMessage;
    private Throwable exception;

    protected ProgressAdapter(ProgressAdapter parent)
    {
        this.parent = parent;

        // use list to save order
        this.children = new ArrayList<ProgressAdapter>();

        // fractions only needed for children with allocated work
        this.fractions = new HashMap<ProgressAdapter, Double>();

        // post-condition for construction:
        // this monitor is in state WAITING:
        //   - monitor is a null monitor and progress a default servlet
        //     progress (both may be replaced via adapt).
        //
        //   - totalWork and workDone are NOT_INITIALIZED until beginTask
        //     is called.

        this.monitor = new NullProgressMonitor();
        this.progress = new DefaultServletProgress();
        this.totalWork = NOT_INITIALIZED;
        this.workDone = NOT_INITIALIZED;
        this.state = State.WAITING;
        this.taskName = "";

        // A fair lock, so waiting threads acquire it in arrival order. Being reentrant lets
        // setProgress call beginTask, internalWorked and done while holding it.
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    /**
     * Only the first call counts. A total of zero or less switches this adapter to unknown
     * progress for good.
     */
    public void beginTask(String name, int totalWork)
    {

        writeLock.lock();
        try
        {
            if(state != State.WAITING) return; // abort if beginTask was already called

            taskName = (name == null) ? "" : name;

            if(totalWork <= 0)
            {
                this.totalWork = UNKNOWN;
                this.workDone = UNKNOWN;

                monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
                progress.setProgress(UNKNOWN);
            }
            else
            {
                this.totalWork = totalWork;
                this.workDone = 0;

                monitor.beginTask(taskName, totalWork);
                progress.setProgress(0);
            }

            this.state = State.RUNNING;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    public void worked(int work)
    {
        internalWorked(work);
    }

    /**
     * Work is kept as a double. The monitor receives only whole-unit increments, e.g. 2.7 + 0.6 =
     * 3.3 forwards 1, so fractions are not lost.
     */
    public void internalWorked(double work)
    {

        if(work <= 0) return; // ignore non-positive work

        writeLock.lock();
        try
        {
            if(state != State.RUNNING) return; // if beginTask not called or already done
            if(totalWork == UNKNOWN) return; // if progress cannot be updated
            if(totalWork == NOT_INITIALIZED) return; // if beginTask was never called


            // Get current (integer) work
            int oldWork = (int) workDone;

            // Update work
            workDone += work;

            // Get final (integer) work
            int newWork = (int) workDone;

            // Calculate delta
            int step = newWork - oldWork;

            // Forward last portion of work only if step >0
            if(step > 0) monitor.worked(step);

            // Update progress for servlet
            int percent = getProgress();
            // Capped because accumulated work may exceed totalWork.
            if(percent > 100) percent = 100;
            progress.setProgress(percent);

            // Forward work to parent
            if(parent != null) parent.internalWorked(this, work / totalWork);
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    
    /**
     * Hands the parent whatever share is still outstanding, so a child that finishes early still
     * fills its allocation. Unknown progress sends the whole share of 1; a child that never began
     * sends 1 - (-2/-2) = 0.
     */
    public void done() {

        writeLock.lock();
        try {

            // Forward finalization work to parent
            if(parent != null) {
                if(totalWork == UNKNOWN)
                    parent.internalWorked(this, 1);
                else
                    parent.internalWorked(this, 1 - workDone / totalWork);
            }

            // Call done on monitor
            monitor.done();

            // Update servlet progress
            if(!isCanceled()) progress.setProgress(100);


            this.state = State.DONE;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    public void setTaskName(String name)
    {

        writeLock.lock();
        try {
            if(state != State.RUNNING) return; // if beginTask not called or already done

            this.taskName = name;
            monitor.setTaskName((name == null) ? "" : name);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * false is ignored, so cancellation cannot be undone. Children are cancelled after the lock is
     * released, so no parent lock is held while child locks are taken.
     */
    public void setCanceled(boolean value) {

        if(!value) return;

        List<ProgressAdapter> toCancel;
        writeLock.lock();
        try
        {
            if(state == State.DONE) return; // already done

            monitor.setCanceled(true);
            progress.abort();

            toCancel = new ArrayList<ProgressAdapter>(children);

            state = State.DONE;
        }
        finally
        {
            writeLock.unlock();
        }

        for(ProgressAdapter child : toCancel)
            child.setCanceled(true);
    }

    /**
     * Reports cancelled if this adapter or any ancestor has been cancelled, so cancelling a node
     * covers its whole subtree.
     */
    public boolean isCanceled()
    {

        readLock.lock();
        try
        {
            if(progress.isAborted()) return true;
            if(monitor.isCanceled()) return true;
            if(parent == null) return false;

            return parent.isCanceled();

        }
        finally
        {
            readLock.unlock();
        }

    }


    public void subTask(String name)
    {
        setTaskName(name);
    }

    /**
     * Truncated integer percent, or one of the two sentinels.
     */
    public int getProgress()
    {

        readLock.lock();
        try
        {
            if(state == State.WAITING || totalWork == NOT_INITIALIZED)
                return NOT_INITIALIZED;

            if(totalWork == UNKNOWN)
                return UNKNOWN;

            return (int) (100 * workDone / totalWork);

        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Starts the task with 100 units (or unknown) if it is not running. It only moves forward:
     * with 30 of 200 done (15%), a value of 40 adds (40 - 15) * 200 / 100 = 50 units. Reaching 100
     * calls done.
     */
    public void setProgress(int value) throws IllegalArgumentException 
    {

        if(value != UNKNOWN && (value < 0 || value > 100))
            throw new IllegalArgumentException("value must be -1 or between 0 and 100.");

        writeLock.lock();
        try {
            if(state != State.RUNNING) {

                // call beginTask
                int totalWork = (value == UNKNOWN) ? UNKNOWN : 100;
                beginTask(null, totalWork);
            }

            if(value == UNKNOWN) return; // cannot update progress if value is unknown

            // If totalWork is unknown, reserve 100 units to track progress
            if(totalWork == UNKNOWN) 
            {
                totalWork = 100;
                workDone = 0;
            }

            // Calculate difference between delta
            double currentProgress = 100 * workDone / totalWork;
            if(currentProgress >= value) return; // we are already at or beyond this point.

            // Post update step
            double workPercent = value - currentProgress;
            double workStep = workPercent * totalWork / 100;

            // Forward work step (could lead to parent task update)
            internalWorked(workStep);

            // Check if return
            if(value == 100)  done(); // call done

        }
        finally
        {
            writeLock.unlock();
        }
    }

    public String getErrorMessage()
    {

        readLock.lock();
        try 
        {
            return this.errorMessage;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Stays local to this adapter. getResult collects the messages from the whole subtree.
     */
    public void setErrorMessage(String message)
    {

        writeLock.lock();
        try 
        {
            this.errorMessage = message;
            
            // NOTE: only the local error message just gets updated, NOT the error 
            // message from parent (as opposed to the exception (see below)).
            // The method getResult() takes care of this and processes
            // the whole hierarchy.
        }
        finally
        {
            writeLock.unlock();
        }
    }

    public boolean isAborted() {
        return isCanceled();
    }

    public void abort() {
        setCanceled(true);
    }

    public Throwable getException()
    {

        readLock.lock();
        try 
        {
            return this.exception;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Copied to every ancestor, so one failure deep in the tree appears as a separate status at
     * each level of its path in getResult.
     */
    public void setException(Throwable exception)
    {

        writeLock.lock();
        try 
        {
            // both the local and parent's exceptions get updated
            this.exception = exception;
            progress.setException(exception);

            if(parent != null) parent.setException(exception);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Creates and returns a child progress  with the specified amount of work allocated
     * to this progress monitor. The work specified needs to be a non-negative number less
     * than or equal to the totalWork in this associated progress.
     * Specify a value of -1 if the allocated work cannot be specified
     * (and therefore the child progress does not influence the progress of
     * this progress).
     * 
     */
    public ProgressAdapter newChild(int work)
    {

        if(work != UNKNOWN && work < 0)
            throw new IllegalArgumentException("Need to allocate a non-negative amount of work, or -1 if unknown.");

        writeLock.lock();
        try
        {
            if(state == State.WAITING) throw new IllegalStateException("Need to call beginTask() or setProgress() first before a child progress can be created.");

            if(totalWork != UNKNOWN && work > totalWork) 
                throw new IllegalArgumentException(String.format("Cannot allocate %d work units when only %d units are available in total.", 
                    work, (int) totalWork));

            ProgressAdapter child = new ProgressAdapter(this);
            this.children.add(child);

            if(work != UNKNOWN && totalWork != UNKNOWN)
                this.fractions.put(child, new Double(work / totalWork));

            return child;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * This progress will be adapted to another progress monitor. 
     * All subsequent progress updates sent to this object will be forwarded to
     * the adapted progress monitor.
     * <p>
     * If the monitor is null, a <code>NullProgressMonitor</code> is used instead.
     * </p><p>
     * Calling this method may only be used before the monitor is initialized 
     * (with a call to beginTask or setProgress).
     * In other words, adapt may only be invoked directly after classes are 
     * instantiated by classes such as:
     * {@link ProgressAdapter#newInstance()}, 
     * {@link ProgressAdapter#convert(IProgressMonitor)}
     * {@link ProgressAdapter#newChild(int)}
     * </p>
     * 
     */
    public void adapt(IProgressMonitor monitor)
    {

        if(monitor == this) return; // refering to self, still null monitor.

        writeLock.lock();
        try
        {
            if(this.state != State.WAITING)
                throw new IllegalStateException("Cannot adapt monitor after beginTask() or setProgress() has been called.");

            this.monitor = (monitor == null) ? new NullProgressMonitor() : monitor;

        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * This progress will be adapted to another progress. 
     * All subsequent progress updates sent to this object will be forwarded to
     * the adapted progress.
     * <p>
     * If the progress is null, a <code>DefaultServletProgress</code> is used instead.
     * </p><p>
     * Calling this method may only be used before the monitor is initialized 
     * (with a call to beginTask or setProgress).
     * In other words, adapt may only be invoked directly after classes are 
     * instantiated by classes such as:
     * {@link ProgressAdapter#newInstance()}, 
     * {@link ProgressAdapter#convert(IServletProgress)}
     * {@link ProgressAdapter#newChild(int)}
     * </p>
     * 
     */
    public void adapt(IServletProgress progress)
    {

        if(progress == this) return; // refering to self, still default progress.

        writeLock.lock();
        try
        {
            if(this.state != State.WAITING)
                throw new IllegalStateException("Cannot adapt progress after beginTask() has been called.");

            this.progress = (progress == null) ? new DefaultServletProgress() : progress;

        }
        finally
        {
            writeLock.unlock();
        }
    }



    /**
     * Convenience method for converting an <code>IProgressMonitor</code> into an 
     * <code>IStatus</code> object.
     * 
     * Can only be called on a completed progress monitor,
     * which means <code>done()</code> has been called on it,
     * otherwise returns <code>null</code>.
     * This method will also travese the complete hierarchy of 
     * specified progress and transforms all errors into a 
     * <code>MultiStatus</code> object.
     * 
     * @return <code>null</code> if <code>done()</code> was not called yet,
     *         the created status <code>IStatus</code> otherwise.
     */
    public IStatus getResult()
    {

        readLock.lock();
        try
        {
            if(state != State.DONE) return null;

            List<IStatus> errors = new ArrayList<IStatus>();
            List<ProgressAdapter> queue = new LinkedList<ProgressAdapter>();

            // Scan hierarchy for errors breadth-first
            queue.add(this);
            while(!queue.isEmpty())
            {
                ProgressAdapter adapter = queue.remove(0);

                String message = adapter.getErrorMessage();
                Throwable exception = adapter.getException();
                if(message != null || exception != null)
                {
                    IStatus status = new Status(IStatus.ERROR, 
                        "com.obbebex.tessy.services", 
                        message, 
                        exception);
                    errors.add(status);
                }

                queue.addAll(adapter.getChildren());
            }

            // With no recorded errors the result is CANCEL if this adapter or an ancestor was
            // cancelled, otherwise OK. A single error is returned as is; several are wrapped in a
            // MultiStatus.
            if(errors.isEmpty()) {
                if(isCanceled())
                {
                    return Status.CANCEL_STATUS;
                }
                else
                {
                    return Status.OK_STATUS;
                }
            }
            else {
                if(errors.size() == 1) return errors.get(0);

                IStatus[] children = errors.toArray(new IStatus[errors.size()]);

                return new MultiStatus(
                    "com.obbebex.tessy.services",
                    0,
                    children,
                    "Multiple errors have occurred",
                    null);
            }
        }
        finally
        {
            readLock.unlock();
        }

    }

    private List<ProgressAdapter> getChildren()
    {

        readLock.lock();
        try 
        {
            return new ArrayList<ProgressAdapter>(this.children);
        }
        finally
        {
            readLock.unlock();
        }

    }

    /**
     * Receives a share of the child's own total and converts it to units: a share of 0.4 with
     * fraction 0.25 and a parent total of 200 gives 20 units.
     */
    private void internalWorked(ProgressAdapter child, double work)
    {

        writeLock.lock();
        try 
        {
            // Work reported after this adapter is done or cancelled is dropped.
            if(state != State.RUNNING || isCanceled()) return;

            Double fraction = this.fractions.get(child);
            if(fraction == null) return; // child is not tracking progress

            internalWorked(work * fraction.doubleValue() * totalWork);

        }
        finally
        {
            writeLock.unlock();
        }

    }

    public String toString()
    {

        readLock.lock();
        try 
        {
            StringBuilder sb = new StringBuilder();

            if(taskName != null && !taskName.isEmpty())
            {
                sb.append("task \"");
                sb.append(taskName);
                sb.append("\"");
            }
            else
            {
                sb.append("unnamed task (thread #");
                sb.append(Thread.currentThread().getId());
                sb.append(")");
            }

            if(totalWork == UNKNOWN)
            {
                sb.append(" (progress unknown)");
            }
            else if(totalWork == NOT_INITIALIZED)
            {
                sb.append(" (progress not initialized)");
            }
            else
            {
                // Prints the integer percent and the fractional digits taken from the ratio, e.g.
                // 0.125 gives "12.500000 percent".
                sb.append(" @ ");
                sb.append((int) (100 * workDone / totalWork));
                sb.append('.');
                sb.append(((int) (1e8 * workDone / totalWork)) % 1000000);
                sb.append(" percent");
            }

            return sb.toString();
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Factory method for creating a new instance of <code>ProgressAdapter</code>.
     * 
     */
    public static ProgressAdapter newInstance() {
        return new ProgressAdapter(null);
    }

    /**
     * Converts a monitor into a <code>ProgressAdapter</code> object.
     * 
     * Use the returned <code>ProgressAdapter</code> object from this
     * point on, and ignore the specified monitor.
     * 
     */
    public static ProgressAdapter convert(IProgressMonitor monitor)
    {

        // Create wrapper or unpack.
        ProgressAdapter adapter;
        if(monitor instanceof ProgressAdapter)
        {
            // already adapted
            adapter = (ProgressAdapter) monitor;
        }
        else
        {
            // create new 
            adapter = ProgressAdapter.newInstance();
            adapter.adapt(monitor);
        }

        return adapter;
    }

    /**
     * Converts a servlet progress into a <code>ProgressAdapter</code> object.
     * 
     * Use the returned <code>ProgressAdapter</code> object from this
     * point on, and ignore the specified progress.
     * 
     */
    public static ProgressAdapter convert(IServletProgress progress)
    {

        // Create wrapper or unpack.
        ProgressAdapter adapter;
        if(progress instanceof ProgressAdapter)
        {
            // already adapted
            adapter = (ProgressAdapter) progress;
        }
        else
        {
            // create new 
            adapter = ProgressAdapter.newInstance();
            adapter.adapt(progress);
        }

        return adapter;
    }

}
