/*
 * Starts the test platform by registering nine service implementations straight away. It then
 * tracks the id service register, and for each register the tracker takes in, it registers element
 * id services for test definitions, procedures and requirements on it. The tracker links the two
 * because the register may appear before or after this bundle starts. On stop the tracker closes
 * first, then Store.closeAll runs.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.execution.api.TestRunService;
import com.obbebex.ite.execution.impl.TestRunServiceImpl;
import com.obbebex.ite.importer.api.ImportService;
import com.obbebex.ite.importer.impl.ImportServiceImpl;
import com.obbebex.ite.model.common.api.service.IdServiceRegister;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.procedure.impl.ProcedureServiceImpl;
import com.obbebex.ite.reporting.api.RequirementExportService;
import com.obbebex.ite.reporting.impl.RequirementExportServiceImpl;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.requirement.impl.RequirementDocumentServiceImpl;
import com.obbebex.ite.rig.api.RigService;
import com.obbebex.ite.rig.impl.RigServiceImpl;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.ite.testmeans.api.TestMeanService;
import com.obbebex.ite.testmeans.impl.TestMeanServiceImpl;
import com.obbebex.ite.validationmatrix.api.ValidationMatrixService;
import com.obbebex.ite.validationmatrix.impl.ValidationMatrixServiceImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Registers the services of the test platform and, once the id service register is there, the
 * id services of test definitions, procedures and requirements.
 */
public class Activator implements BundleActivator
{
    private ServiceTracker<IdServiceRegister, IdServiceRegister> idServices;

    public void start(BundleContext context)
    {
        // The registrations are not kept, because the OSGi framework unregisters a bundle's
        // services when that bundle stops.
        context.registerService(TestDefinitionDocumentService.class, new TestDefinitionDocumentServiceImpl(), null);
        context.registerService(ProcedureService.class, new ProcedureServiceImpl(), null);
        context.registerService(TestRunService.class, new TestRunServiceImpl(), null);
        context.registerService(RigService.class, new RigServiceImpl(), null);
        context.registerService(TestMeanService.class, new TestMeanServiceImpl(), null);
        context.registerService(RequirementDocumentService.class, new RequirementDocumentServiceImpl(), null);
        context.registerService(RequirementExportService.class, new RequirementExportServiceImpl(), null);
        context.registerService(ImportService.class, new ImportServiceImpl(), null);
        context.registerService(ValidationMatrixService.class, new ValidationMatrixServiceImpl(), null);
        // With a null customizer the tracker calls its own addingService, which this subclass
        // overrides.
        idServices = new ServiceTracker<IdServiceRegister, IdServiceRegister>(context, IdServiceRegister.class, null)
        {
            @Override
            public IdServiceRegister addingService(ServiceReference<IdServiceRegister> reference)
            {
                // The default implementation gets the service object from the bundle context.
                IdServiceRegister register = super.addingService(reference);
                register.registerVersionIdService(TestDefinition.class, new ElementIdService<TestDefinition>(TestDefinition.class));
                register.registerVersionIdService(Procedure.class, new ElementIdService<Procedure>(Procedure.class));
                register.registerVersionIdService(Requirement.class, new ElementIdService<Requirement>(Requirement.class));
                // Returning the register makes the tracker track it, while returning null would
                // leave it untracked.
                return register;
            }
        };
        // Opening also calls addingService for a register that is already registered, so start
        // order does not matter, and nothing is tracked before this call.
        idServices.open();
    }

    public void stop(BundleContext context)
    {
        // Closing releases each tracked register.
        idServices.close();
        // Runs after the tracker is closed, as the last step of stop.
        Store.closeAll();
    }
}
