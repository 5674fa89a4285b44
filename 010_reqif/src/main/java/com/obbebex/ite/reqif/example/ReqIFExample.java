package com.obbebex.ite.reqif.example;

import com.obbebex.ite.common.util.CacheBundleContextServiceLookup;
import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectService;
import com.obbebex.ite.reqif.api.DocumentMapping;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.ReqIFReExportJob;
import com.obbebex.ite.reqif.api.ReqIFService;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementHelper;

import java.io.File;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Example host of the ReqIF service, doing what the program's requirement views do: imports a
 * ReqIF file into the requirement documents of a workspace project (a new document for each
 * specification whose title no document has), keeps one ReqIF field as a requirement attribute,
 * marks it for export in the document ("$(field)") and re-exports the file with its values.
 * Arguments: project name, ReqIF file, re-exported file, field.
 */
public class ReqIFExample implements IApplication {

    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        ServiceLookup services = new CacheBundleContextServiceLookup(FrameworkUtil.getBundle(getClass()).getBundleContext());
        Project project = null;
        // The last local project with the given name is used.
        for (Project local : services.requireService(ProjectService.class).getLocalProjects()) {
            if (local.getName().equals(args[0])) {
                project = local;
            }
        }
        ReqIFReExportJob job = services.requireService(ReqIFService.class).createReExportJob(project);
        job.readFile(new File(args[1]), null);
        for (DocumentMapping mapping : job.getDocumentMapping()) {
            // A new document only for a specification that no existing document matches; otherwise
            // the matching document takes the import.
            mapping.setCreateNewDocument(mapping.findMatchingDocument() == null);
        }
        // As the service test shows for true, the second argument sets whether the attribute is
        // versioned; here it is not.
        job.getFieldMapping(args[3]).setAttributeMapping(MappingClass.REQUIREMENT, false);
        System.out.println("import: " + job.importFile(null).getMessage());
        for (DocumentMapping mapping : job.getDocumentMapping()) {
            RequirementDocument document = mapping.getRequirementDocument();
            // Without this "$(field)" attribute on the document the re-export writes no file and
            // reports a warning, as the service test shows.
            if (document.getAttribute(args[3]) == null) {
                document.createAttribute(AttributeType.STRING, args[3]).setValue("$(" + args[3] + ")");
            }
            for (Integer id : document.getRequirementIds()) {
                Requirement requirement = document.getRequirement(id);
                // Every imported requirement must have the field as attribute here, since its
                // value is read without a check.
                System.out.println(document.getTitle() + ": " + RequirementHelper.getRequirementId(requirement) + " "
                        + requirement.getShortDescription() + ", " + args[3] + " = " + requirement.getAttribute(args[3]).getValueAsString());
            }
        }
        // The re-export writes the ReqIF read first, with the field's current requirement values.
        System.out.println("re-export: " + job.exportFile(new File(args[2]), null).getMessage());
        return EXIT_OK;
    }

    public void stop() {
    }
}
