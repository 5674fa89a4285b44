/*
 * Declares a test executor: setup receives a TestObject, a TBSFileObject bundling a file, its test
 * items and a separate-execution switch, and a verbose flag; execute reports through a cancellable
 * progress.
 */
package com.obbebex.tessy.services;

import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public interface TessyTestExecutor
{

    public interface TBSFileObject
    {
        public File getFile();

        public List<TestItem<?>> getTestCases();
        
        public boolean getDoExecuteTestCasesSeparately();
    }

    IStatus setup(TestObject encapsulation, TBSFileObject value, boolean isVerbose);

    IStatus execute(TestExecutionProgress progress);

    
}
