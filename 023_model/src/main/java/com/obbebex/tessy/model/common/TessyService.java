/*
 * Links the ITE project model to the Tessy model as a component whose activate and deactivate
 * calls bracket its use. activate locates the event and project services, registers an event
 * mapper, and registers dynamic name providers. The Tessy project adapter is cached next to the
 * ITE project it was resolved for, and an ID-change listener is registered on the event service
 * while an adapter is held. The mapper swaps ITE objects in events for their Tessy counterparts,
 * and the listener updates stored objects through a per-class foreign-ID map that addForeignId
 * fills.
 */
package com.obbebex.tessy.model.common;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventMapper;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFactory;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.model.common.api.document.DynamicNameService;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.model.event.util.IdChangeData;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectService;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.impl.ProjectAdapter;
import com.obbebex.tessy.model.common.service.ProcedureNameProvider;
import com.obbebex.tessy.model.common.service.TestDefinitionChapterNameProvider;
import com.obbebex.tessy.model.common.service.TestDefinitionNameProvider;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.service.Services;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

public class TessyService {
    public static final int PROJECT_VERSION = 2;
    public static final int DEFAULT_PROJECT_VERSION = 0;
    
    /**
     * Keyed by ITE class, then by ITE element ID. Only the six classes seeded in the constructor
     * have inner maps, and an entry is removed once its ID change has been applied.
     */
    private Map<Class<?>, Map<Long, IBaseDAO>> fForeignIdMap = new HashMap<Class<?>, Map<Long, IBaseDAO>>();

    /**
     * Records the ITE project that fProject was resolved for; getProject(Project) compares against
     * it by identity.
     */
    Project fITEProject;

    private ProjectAdapter fProject;

    private ProjectService projectService;
    private MyIdEventListener myIdEventListener;
    private EventService eventService;
    /**
     * Built once in the constructor so that deactivate removes the same instance that activate
     * added.
     */
    private final EventMapper iteEventMapper;
    private final EventFilter iteEventFilter;
    
    public TessyService() {
        fForeignIdMap.put(TestDefinitionDocument.class, new HashMap<Long, IBaseDAO>());
        fForeignIdMap.put(TestDefinitionChapter.class, new HashMap<Long, IBaseDAO>());
        fForeignIdMap.put(TestDefinition.class, new HashMap<Long, IBaseDAO>());
        fForeignIdMap.put(Project.class, new HashMap<Long, IBaseDAO>());
        fForeignIdMap.put(Procedure.class, new HashMap<Long, IBaseDAO>());
        fForeignIdMap.put(TestRun.class, new HashMap<Long, IBaseDAO>());
        
        iteEventMapper = new ITEEventMapper();
        // Limits the mapper to the linking, new-version, state and suspicious common events.
        iteEventFilter = new EventFilterBuilder().types(new EventType[]{CommonEvent.LINKING, CommonEvent.NEW_VERSION,
        		CommonEvent.STATE, CommonEvent.SUSPICIOUS}).build();
    }

    protected void setTestDefinitionService(TestDefinitionDocumentService service) {

    }

    protected void setProcedureService(ProcedureService service) {

    }

    protected void activate(ComponentContext cc) throws Exception {
        // Services are looked up by reference name, so getProject and deleteProject need activate
        // to have run first.
        eventService = (EventService) cc.locateService("EventService");
        eventService.addMapper(iteEventMapper, iteEventFilter);
        projectService = (ProjectService) cc.locateService("ProjectService");

        DynamicNameService dns = Services.require(DynamicNameService.class);
        dns.registerDynamicNameProvider(TestDefinitionChapter.class, new TestDefinitionChapterNameProvider()); 
        dns.registerDynamicNameProvider(TestDefinition.class, new TestDefinitionNameProvider());
        dns.registerDynamicNameProvider(Procedure.class, new ProcedureNameProvider());
    }

    protected void deactivate(ComponentContext cc) throws Exception {
        eventService.removeMapper(iteEventMapper);
        eventService = null;

        projectService = null;
    }

    /**
     * A class without a seeded map is ignored, and a repeated ID replaces the earlier object.
     */
    public void addForeignId(Class<?> clazz, long id, IBaseDAO object) {
        Map<Long, IBaseDAO> map = fForeignIdMap.get(clazz);
        if (map != null) {
            map.put(id, object);
        }
    }

    /**
     * Deletes in a fixed order: the ITE project, then the database entry, then the folders. If a
     * failure occurs in the first two steps, the method returns false, and earlier steps stay
     * done. A missing right also yields false.
     */
    public boolean deleteProject(com.obbebex.tessy.model.common.api.Project project) {
        try {
            
            // delete project at ITE
            projectService.delete(((ProjectProxy)project.getIteProxy()).getDelegate());
            
            // delete database entry
            project.getPersistanceObject().remove();
            
            // Folder deletion failures are swallowed, so the project is still reported as deleted.
            try {
                FileUtilities.delete(project.getDatabaseFolder());
                FileUtilities.delete(project.getWorkingFolder());
            }
            catch(Throwable t) {
                //ignore
            }
            return true;
        }
        catch (MissingRightException mre) {
            // TODO: break and inform user
        }
        catch (Throwable t) {
            // TODO error log
        }
        return false;

    }

    /**
     * The identical instance returns the cached adapter, including null when nothing is cached.
     * Otherwise a non-null project replaces the cache: the old listener is dropped, and the
     * adapter comes from TessyProject.getCurrent(), not from the argument. A new listener is added
     * only if that adapter is non-null.
     */
    public com.obbebex.tessy.model.common.api.Project getProject(Project ite_project) {
        if (ite_project == fITEProject) {
            return fProject;
        }
        else if (ite_project != null) {
            if (myIdEventListener != null) {
                eventService.removeListener(myIdEventListener);
                myIdEventListener = null;
            }
            fITEProject = ite_project;
            fProject = (ProjectAdapter) TessyProject.getCurrent();
            if (fProject != null) {
                myIdEventListener = new MyIdEventListener();
                eventService.addListener(myIdEventListener);
            }
            return fProject;
        }
        return null;
    }

    /**
     * Resolves lazily on the first call. If the selected ITE project has changed since then, the
     * cache and listener are torn down, and one recursive call rebuilds them. That recursion stops
     * because fProject is then null.
     */
    public com.obbebex.tessy.model.common.api.Project getProject() {
        if (fProject == null) {        	
            fProject = getServerProject();
            if (fProject != null) {
            	myIdEventListener = new MyIdEventListener();
            	eventService.addListener(myIdEventListener);
            }
        }
        // checks whether fProject still holds the currently selected project
        else if (!fProject.getDelegate().equals(this.getSelectedProject())) {
        	eventService.removeListener(myIdEventListener);
        	myIdEventListener = null;
            // clean up
            fITEProject = null;
            fProject = null;
            // calls method getProject with a new selected project from ITE
            return this.getProject();
        }

        return fProject;
    }

    /**
     * Reuses fITEProject when it is already set; otherwise it asks the project service. The
     * adapter itself always comes from TessyProject.getCurrent().
     */
    private ProjectAdapter getServerProject() {
        if (fITEProject == null) {
            fITEProject = getSelectedProject();
        }
        if (fITEProject != null) {
            return (ProjectAdapter) TessyProject.getCurrent();
        }
        return null;
    }

    private Project getSelectedProject() {
        return projectService.getCurrentProject();
    }

    /**
     * Looks up the Tessy counterpart by ITE element ID: a test definition maps to a module, a
     * procedure to a test object, and a test run to a test run. Any other object, including null,
     * yields null.
     */
    private TessyObject<?> getTessyObject(Object iteObject) {
        if (iteObject instanceof TestDefinition) {
            long id = ((TestDefinition) iteObject).getElementId();
            return Services.require(TessyObjectQueryService.class).getModuleByForeignId(id);
        }
        else if (iteObject instanceof Procedure) {
            long id = ((Procedure) iteObject).getElementId();
            return Services.require(TessyObjectQueryService.class).getTestObjectByForeignId(id);
        }
        else if (iteObject instanceof TestRun) {
            long id = ((TestRun) iteObject).getElementId();
            return Services.require(TessyObjectQueryService.class).getTestRunByForeignId(id);
        }
        return null;
    }
    
    /**
     * Returns null while no project is cached or when neither the source nor the data has a Tessy
     * counterpart. Otherwise it builds a new event of the same type with whichever side mapped
     * replaced. For example, a TestDefinition source with String data becomes the matching module
     * as source, with the same String.
     */
    private class ITEEventMapper implements EventMapper {

        @Override
        public Event mapEvent(Event event) {
            if (fProject == null)
                return null;
            
            Object iteSource = event.getSource();
            Object iteData = event.getData();
            TessyObject<?> tessySource = getTessyObject(iteSource);
            TessyObject<?> tessyData = getTessyObject(iteData);
            if (tessySource == null && tessyData == null)
                return null;
            Object source = tessySource == null ? iteSource : tessySource;
            Object data = tessyData == null ? iteData : tessyData;
            return EventFactory.createEvent(source, event.getType(), data);
        }
    }

    private class MyIdEventListener implements EventListener {

        @Override
        public void handleEvent(Event event) {
            // Only ID changes matter here, and changes from other projects are skipped below.
            if (event.getType() != CommonEvent.ID_CHANGE) {
                return;
            }
            IdChangeData data = event.getData(IdChangeData.class);
            // fProject is non-null here because this listener is registered only after an adapter
            // was obtained.
            if (!data.getProject().equals(fProject.getDelegate())) {
                return;
            }
            Class<?> clazz = data.getObjectClass();
            Map<Long, IBaseDAO> map = fForeignIdMap.get(clazz);
            if (map != null) {
                long old_id = data.getOldElementId();
                long new_id = data.getNewElementId();
                // The object is re-pointed to the new ID and dropped from the map without being
                // stored under the new ID. A later change to the same element is therefore tracked
                // only if addForeignId is called again.
                IBaseDAO object = map.get(old_id);
                if (object != null) {
                    object.setForeignId(new_id);
                    map.remove(old_id);
                }
            }
        }
    }

}
