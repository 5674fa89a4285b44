/*
 * Collects a list of test steps at construction time. When run under a progress monitor, it hands
 * each step, as a TDB test step, to processTestStep in order. The steps come either from one given
 * test case or from every test case of the test object, and master cases are handled specially.
 * Subclasses implement only processTestStep; run reports one unit of work per step and stops early
 * on cancellation.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public abstract class TestStepListRunner implements IRunnableWithProgress
{

   protected final TDBTestobject fTDBTestObject;
   protected final List<TestStep> fTestSteps;
   protected final String fTaskName;

   protected TestStepListRunner (String task_name, TDBTestobject tdb_testobject)
   {
     this (task_name, tdb_testobject, null, false);
   }
   
   protected TestStepListRunner (String task_name, TDBTestobject tdb_testobject, TestCase test_case)
   {
     this (task_name, tdb_testobject, test_case, false);
     
   }
   
   protected TestStepListRunner (String task_name, TDBTestobject tdb_testobject, TestCase test_case, boolean get_first_testsetp_only)
   {
      fTaskName = task_name;
      fTDBTestObject = tdb_testobject;
      
      fTestSteps = new ArrayList<TestStep> ();
      
      List<TestCase> to_process = new ArrayList<TestCase> ();
      // A null test case means the whole test case list of the object, keeping only the entries
      // that are TestCase instances.
      if (test_case == null)
      {
        for (TestItem<?> testItem : tdb_testobject.getTestObject ().getTestCaseList ())
        {
          if (testItem instanceof TestCase)
          {
            to_process.add ((TestCase)testItem);
          }
        }
      }
      else
      {
        to_process.add (test_case);
      }
      
      for (TestCase tc : to_process)
      {
        List<TestStep> test_step_list = tc.getTestStepList ();
        // A test case whose type includes MASTER contributes only its generator test step,
        // whatever get_first_testsetp_only says. For example, two plain cases with 3 and 2 steps
        // give 5 steps, or 2 when only the first step of each is wanted.
        if (tc.getTestItemType ().contains (TestItemType.MASTER))
        {
          fTestSteps.add (tc.getGeneratorTestStep ());
        }
        else if (get_first_testsetp_only)
        {
          // This branch requires a non-empty step list, because it takes get(0).
          fTestSteps.add (test_step_list.get (0));
        }
        else
        {
          fTestSteps.addAll (test_step_list);
        }
      }
   }

   public void run (IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
   {
      try
      {
         // Total work equals the number of collected steps, and each processed step adds one unit.
         monitor.beginTask (fTaskName, fTestSteps.size ());

         for (TestStep i : fTestSteps)
         {
            // Cancellation returns quietly without throwing, and the finally block still calls
            // done.
            if (monitor.isCanceled ()) 
            {
               return;
            }
            // Each model step is mapped to its TDB counterpart through the test object before it
            // is processed.
            processTestStep (fTDBTestObject.getTestStep (i));
            monitor.worked (1);
         }
      }
      finally
      {
         monitor.done ();
      }
   }

   protected abstract void processTestStep (TDBTestStep tdb_testSteps); 

}
