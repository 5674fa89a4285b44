/*
 * Runs the ReqIF service against a real OSGi framework and a temporary workspace, then drives its
 * jobs from end to end. Each test starts from a fresh framework, project and copy of engine.reqif.
 * The tests cover import into a new document, a dry run, a round trip of the field mapping between
 * two jobs, re-export of changed values, and the file check. A job is used in a fixed order:
 * readFile first, then the mapping settings, then import or export.
 */
package com.obbebex.ite.reqif.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.file.AbstractFile;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.impl.ProjectServiceImpl;
import com.obbebex.ite.model.project.impl.ProjectTypeServiceImpl;
import com.obbebex.ite.reqif.api.AttributeMappingField;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.ReqIFImportJob;
import com.obbebex.ite.reqif.api.ReqIFReExportJob;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.requirement.impl.RequirementDocumentImpl;
import com.obbebex.ite.requirement.impl.RequirementImpl;
import com.obbebex.ite.testdefinition.impl.Activator;
import com.obbebex.ite.testdefinition.impl.Part;
import com.obbebex.ite.workspace.api.WorkspaceLocationService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueString;
import org.eclipse.rmf.reqif10.AttributeValueXHTML;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.SpecObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;

/**
 * The ReqIF service as the platform runs it: the test platform's activator registers the requirement
 * document service in an OSGi framework, and the component is activated on that framework's context.
 */
public class ReqIFServiceTest
{
    /**
     * The temporary folder is both the workspace root and the parent of the OSGi storage folder,
     * so each test starts from an empty workspace.
     */
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private Framework framework;
    private final Activator platform = new Activator();
    private RequirementDocumentService documents;
    private ReqIFServiceImpl service;
    private Project project;
    private File file;

    @Before
    @SuppressWarnings("deprecation")
    public void start() throws Exception
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, workspace.newFolder("osgi").getAbsolutePath());
        // Storage is cleaned when the framework is first initialised, so no bundle state carries
        // over from an earlier run.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Takes the first FrameworkFactory that ServiceLoader finds on the classpath; if there is
        // none, next() throws and the test fails here.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        final BundleContext context = framework.getBundleContext();
        platform.start(context);
        final File root = workspace.getRoot();
        // The workspace location is a lambda returning the temporary root; the same root is given
        // to the project service below, so documents and projects share one workspace.
        context.registerService(WorkspaceLocationService.class, () -> root, null);
        documents = context.getService(context.getServiceReference(RequirementDocumentService.class));
        service = new ReqIFServiceImpl();
        // The proxy answers getBundleContext with the framework's context and returns null for
        // every other ComponentContext method.
        service.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ComponentContext.class },
                (proxy, method, args) -> "getBundleContext".equals(method.getName()) ? context : null));

        ProjectServiceImpl projects = new ProjectServiceImpl();
        projects.setWorkspaceLocationService(() -> root);
        projects.setProjectTypeService(new ProjectTypeServiceImpl());
        // The project service gets its workspace location and project type service through
        // setters, and both must be set before activate.
        projects.activate();
        project = projects.createLocalProject(null, "engine", new File(root, "engine"));
        file = new File(root, "engine.reqif");
        // REPLACE_EXISTING lets the copy overwrite an engine.reqif that is already in the root.
        Files.copy(getClass().getResourceAsStream("/engine.reqif"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void stop() throws Exception
    {
        // The activator is stopped with the context it was started with, before the framework
        // stops; waitForStop waits up to 10000 ms.
        platform.stop(framework.getBundleContext());
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    public void importMakesChapterRequirementsAndLinkInANewDocument() throws Exception
    {
        ReqIFImportJob job = service.createImportJob(project);
        job.readFile(file, null);
        // The first document mapping is switched to create a new document, so the import adds a
        // document instead of updating a matching one.
        job.findMatchingDocuments();
        job.getDocumentMapping().get(0).setCreateNewDocument(true);
        assertEquals(IStatus.OK, job.importFile(null).getSeverity());

        List<RequirementDocument> imported = documents.getRequirementDocuments(project);
        assertEquals(1, imported.size());
        RequirementDocumentImpl document = (RequirementDocumentImpl) imported.get(0);
        assertEquals("Engine requirements", document.getTitle());
        RequirementImpl start = (RequirementImpl) document.getRequirement(1);
        RequirementImpl stop = (RequirementImpl) document.getRequirement(2);
        assertEquals(1, document.getChilds().size());
        Part chapter = (Part) document.getChilds().get(0);
        // The chapter's name and its document part id are checked together as one list:
        // "Operation" and 10.
        assertEquals(Arrays.asList("Operation", 10), Arrays.asList(chapter.getName(), chapter.getDocumentPartId()));
        assertEquals(Arrays.asList(start, stop), chapter.getChilds());
        assertEquals("Stop", stop.getShortDescription());
        // The XHTML text keeps its xhtml-prefixed markup, so the requirement text stores the
        // markup and not plain text.
        assertTrue(start.getRequirementText(), start.getRequirementText().contains("start in <xhtml:b>2 s</xhtml:b>."));
        assertEquals("HTML", document.getAttributeValue("Content Type"));
        Set<String> attached = new HashSet<String>();
        for (AbstractFile attachedFile : document.getAttachedFiles().getFiles())
        {
            attached.add(attachedFile.getName());
        }
        // The import attaches both the source ReqIF file and the mapping XML to the new document,
        // and nothing else.
        assertEquals(new HashSet<String>(Arrays.asList("engine.reqif", "ReqIFImportMapping.xml")), attached);
    }

    @Test
    public void tryImportWritesNothing() throws Exception
    {
        ReqIFImportJob job = service.createImportJob(project);
        job.readFile(file, null);
        job.getDocumentMapping().get(0).setCreateNewDocument(true);
        // tryImportFile reports OK like a real import, but afterwards the project still has no
        // document.
        assertEquals(IStatus.OK, job.tryImportFile(null).getSeverity());
        assertTrue(documents.getRequirementDocuments(project).isEmpty());
    }

    @Test
    public void exportedFieldMappingIsTakenBackByAnotherJob() throws Exception
    {
        ReqIFImportJob first = service.createImportJob(project);
        first.readFile(file, null);
        // The true flag makes Status a versioned requirement attribute, as the check on
        // isVersionedAttribute in the second job confirms.
        first.getFieldMapping("Status").setAttributeMapping(MappingClass.REQUIREMENT, true);
        first.getFieldMapping("ReqIF.Name").ignoreFieldMapping(MappingClass.DOCUMENT);
        String mapping = first.exportFieldMapping();

        ReqIFImportJob second = service.createImportJob(project);
        second.readFile(file, null);
        // A new job's default mapping differs from the exported one, so the equality after
        // importFieldMapping shows that the import took effect.
        assertNotEquals(mapping, second.exportFieldMapping());
        second.importFieldMapping(mapping);
        assertEquals(mapping, second.exportFieldMapping());
        assertTrue(((AttributeMappingField<?>) second.getFieldMapping("Status").getFieldMapping(MappingClass.REQUIREMENT)).isVersionedAttribute());
    }

    @Test
    public void reExportWritesChangedAttributeValueAndKeepsTheRestOfTheFile() throws Exception
    {
        ReqIFReExportJob job = service.createReExportJob(project);
        job.readFile(file, null);
        job.getDocumentMapping().get(0).setCreateNewDocument(true);
        // The false flag maps Status as a requirement attribute that is not versioned.
        job.getFieldMapping("Status").setAttributeMapping(MappingClass.REQUIREMENT, false);
        job.importFile(null);
        RequirementDocument document = documents.getRequirementDocuments(project).get(0);
        File exported = new File(workspace.getRoot(), "exported.reqif");
        // While the document has no Status attribute, export ends with WARNING and writes no file.
        assertEquals(IStatus.WARNING, job.exportFile(exported, null).getSeverity());
        assertFalse(exported.exists());

        // A document-level Status attribute has to exist before export succeeds; the value of
        // stop's Status then goes into the file.
        document.createAttribute(AttributeType.STRING, "Status").setValue("$(Status)");
        Requirement stop = document.getRequirement(2);
        stop.getAttribute("Status").setValue("released");
        assertEquals(IStatus.OK, job.exportFile(exported, null).getSeverity());

        ReqIF reqIF = LoadUtil.loadReqIFFile(exported);
        List<SpecObject> objects = reqIF.getCoreContent().getSpecObjects();
        // Object 1 keeps the draft status it had in the source file, and object 2 gets the changed
        // value released.
        assertEquals(Arrays.asList("draft", "released"), Arrays.asList(value(objects.get(1), "Status"), value(objects.get(2), "Status")));
        assertTrue(value(objects.get(1), "ReqIF.Text").contains("start in <xhtml:b>2 s</xhtml:b>."));
        // The relation's source and the two children under the first specification's first node
        // show that the links and hierarchy of the source file are kept.
        assertEquals(objects.get(2), reqIF.getCoreContent().getSpecRelations().get(0).getSource());
        assertEquals(2, reqIF.getCoreContent().getSpecifications().get(0).getChildren().get(0).getChildren().size());
    }

    @Test
    public void onlyReqIFContentInAReqIFExtensionIsSupported() throws Exception
    {
        // An upper-case .REQIF extension is also accepted, the same content under .txt is refused,
        // and so is an .xml file with other content.
        assertTrue(service.isFileSupported(file));
        File upperCase = new File(workspace.getRoot(), "ENGINE.REQIF");
        Files.copy(file.toPath(), upperCase.toPath());
        assertTrue(service.isFileSupported(upperCase));
        File text = new File(workspace.getRoot(), "engine.txt");
        Files.copy(file.toPath(), text.toPath());
        assertFalse(service.isFileSupported(text));
        File other = new File(workspace.getRoot(), "other.xml");
        Files.write(other.toPath(), "<project name=\"x\"/>".getBytes("UTF-8"));
        assertFalse(service.isFileSupported(other));
    }

    /**
     * Returns the text of the first value whose definition has this long name, or null if there is
     * none; a value that is neither XHTML nor string throws ClassCastException.
     */
    private static String value(SpecObject object, String name)
    {
        for (AttributeValue value : object.getValues())
        {
            if (name.equals(value.getDefinition().getLongName()))
            {
                return value instanceof AttributeValueXHTML ? ((AttributeValueXHTML) value).getTheValue() : ((AttributeValueString) value).getTheValue();
            }
        }
        return null;
    }
}
