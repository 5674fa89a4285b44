/*
 * Contract for starting and stopping a debugger for a test object and for editing a source file in
 * the context of a module.
 */
package com.obbebex.tessy.services;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;

public interface TessyCDTService {

    void startDebugger(TestObject testObject);

    void stopDebugger();

    void editCDTSourceFile(File file, Module module);
}
