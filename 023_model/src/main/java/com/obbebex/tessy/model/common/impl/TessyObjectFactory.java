package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventMapper;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFactory;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.model.common.api.service.IdProvider;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.model.event.util.IdChangeData;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.service.Services;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for instantiating all tessy object classes. Its
 * main purpose is returning the same instance of a tessy object everytime an it
 * is asked for with the same parameters.
 * <p>
 * To do so, this singleton-class registers as an listener at the event service.
 * It listens on events that concern specific tessy objects and propagates it
 * from iTE to tessys model.
 * 
 * 
 */
public class TessyObjectFactory
{
	/**
	 * enables some tracing output
	 */
	private static final boolean DEBUG = Boolean.valueOf(System.getProperty("com.obbebex.tessy.model.factory.debug"));

	/**
	 * the event service to register for iTE events
	 */
	private final EventService eventService;

	/**
	 * the cache of all created tessy objects
	 */
	private final TessyObjectCache cache = new TessyObjectCache();

	/**
	 * for the singleton pattern
	 */
	private static class SingletonHolder
	{
		/**
		 * the invariant reference to the only instance of this class
		 */
		public static final TessyObjectFactory INSTANCE = new TessyObjectFactory();
	}

	/**
	 * not to be instantiated from the outside
	 */
	private TessyObjectFactory()
	{
		// The event service has to be available when the singleton is first used, because the
		// field is set once here.
		eventService = Services.require(EventService.class);

		// Deletions are handled by a plain listener that clears cache entries. Linking, version,
		// state and suspicious events go through the mapper below, which rewrites them onto tessy
		// objects.
		eventService.addListener(new ObjectDeletedListener());

		final EventFilter eventFilter = new EventFilterBuilder()
			.types(new EventType[] { CommonEvent.LINKING, CommonEvent.NEW_VERSION, CommonEvent.STATE,
				CommonEvent.SUSPICIOUS })
			.build();

		eventService.addMapper(new IteEventMapper(), eventFilter);
	}

	/**
	 * converts an event on an iTE object into an event on a tessy object
	 */
	private class IteEventMapper implements EventMapper
	{
		public Event mapEvent(Event event)
		{
			final Object iteSource = event.getSource();
			final Object iteData = event.getData();

			final TessyObject<?> tessySource = getTessyObject(iteSource);
			final TessyObject<?> tessyData = getTessyObject(iteData);

			// Returning null when neither the source nor the data has a cached tessy object leaves
			// the event unmapped.
			if (tessySource == null && tessyData == null)
			{
				return null;
			}

			// where no tessy object has been found, use the iTE objects
			final Object source = tessySource == null ? iteSource : tessySource;
			final Object data = tessyData == null ? iteData : tessyData;

			final Event newEvent = EventFactory.createEvent(source, event.getType(), data);

			trace(String.format("map event [%s] to [%s]", event.toString(), newEvent.toString()));
			return newEvent;
		}

		private TessyObject<?> getTessyObject(Object iteObject)
		{
			// Only these three iTE types are known to implement IdProvider and to be cached under
			// their ids. Any other source or data is left unmapped.
			if (iteObject instanceof TestDefinition || iteObject instanceof Procedure
				|| iteObject instanceof TestRun)
			{
				// can be used as IdProvider and so extract its ids
			}
			else
			{
				return null;
			}

			final TessyObject<?> object;
			// The cache map is a plain HashMap, so every read and write goes through this lock,
			// lookups included.
			synchronized (cache)
			{
				final IdProvider idProvider = (IdProvider) iteObject;
				// The lookup uses TessyObject.class so that any cached adapter type matches.
				// Asking for a narrower type would throw IllegalArgumentException whenever the
				// cached object was of a different type.
				object = cache.get(TessyObject.class, idProvider.getProjectId(), idProvider.getElementId());
			}
			return object;
		}
	}

	/**
	 * a cache for objects identified by the object itself and the id of the
	 * project it is located in
	 */
	private class TessyObjectCache
	{
		/**
		 * maps the project id to a map of all cached elements of that project
		 */
		private final Map<Long, ProjectCache> caches = new HashMap<Long, ProjectCache>();

		public TessyObjectCache()
		{
		}

		/**
		 * adds an object to the cache with the given project id and the given
		 * element id. If <code>element</code> is null, no exception will be
		 * thrown, there is just nothing happening when using this to cache a
		 * null value.
		 * 
		 * @param projectId
		 *            the id of the project the given element is cached for
		 * @param elementId
		 *            the id identifiying the given element
		 * @param element
		 *            the element to be cached
		 */
		public void put(long projectId, long elementId, TessyObject<?> element)
		{
			if (element != null)
			{
				getCache(projectId).put(elementId, element);
			}
		}

		/**
		 * empties the cache for this project
		 * 
		 * @param projectId
		 *            the id identifying the project which cache is to be
		 *            deleted
		 */
		public void remove(long projectId)
		{
			// Removing a project that has no cache does nothing.
			final ProjectCache cache = caches.get(projectId);
			if (cache != null)
			{
				cache.elements.clear();
			}
		}

		/**
		 * removes an element from the cache of that project
		 * 
		 * @param projectId
		 *            the id identifiying the project the element is cached
		 *            with
		 * @param elementId
		 *            the id identifying the element to be removed
		 */
		public void remove(long projectId, long elementId)
		{
			ProjectCache cache = caches.get(projectId);
			if (cache != null)
			{
				// Removing an id that is not cached does nothing.
				cache.remove(elementId);
			}
		}

		/**
		 * looks up an object for a project id and element if and cast it to the
		 * needed type
		 * 
		 * @param type
		 *            the required type of the object
		 * @param projectId
		 *            the id of the project the element is cached with
		 * @param elementId
		 *            the id of the element to be returned
		 * @return the cached element
		 */
		public <T> T get(Class<T> type, long projectId, long elementId)
		{
			final ProjectCache cache = caches.get(projectId);
			return cache == null ? null : cache.get(type, elementId);
		}

		/**
		 * returns the cache of the given project, creating it if there is none
		 * yet
		 */
		private ProjectCache getCache(long projectId)
		{
			ProjectCache cache = caches.get(projectId);
			if (cache == null)
			{
				cache = new ProjectCache(projectId);
				// Storing an element for an unknown project creates and keeps a project cache,
				// which also registers a new ID_CHANGE listener. It is reused for that project id
				// afterwards.
				caches.put(projectId, cache);
			}

			return cache;
		}

		/**
		 * a cache of all objects in one specific project
		 */
		private class ProjectCache
		{
			/**
			 * the id of the associated project
			 */
			private final long projectId;
			/**
			 * a map of all cached objects identified by the id of the element
			 */
			private final Map<Long, TessyObject<?>> elements;

			/**
			 * the only public constructor to create a new cache
			 * 
			 * @param projectId
			 *            the id of the project this cache is associated with
			 */
			public ProjectCache(long projectId)
			{
				this.projectId = projectId;
				this.elements = new ConcurrentHashMap<Long, TessyObject<?>>();

				// Each project cache adds its own ID_CHANGE listener to the event service. Nothing
				// here removes it, so the project cache is kept in the map and only emptied when
				// its project is deleted.
				eventService.addListener(new IdChangeListener());
			}

			public void put(long elementId, TessyObject<?> element)
			{
				if (element != null)
				{
					elements.put(Long.valueOf(elementId), element);
				}
			}

			public void remove(long elementId)
			{
				elements.remove(elementId);
			}

			/**
			 * the method will return null if no object could be found for the
			 * associated project id and the given element id. If an object
			 * could be found, it is get casted to the given type. If the object
			 * is not of that type, an {@link IllegalArgumentException} will be
			 * thrown.
			 * 
			 * @param <T>
			 * @param type
			 *            the type to which the found object is tried to cast
			 * @param elementId
			 *            the id of the object which should be retrieved
			 * @return the cached object for the given element id. If nothing
			 *         can be found <code>null</code> is returned.
			 */
			public <T> T get(Class<T> type, long elementId)
			{
				// Keys are boxed Long values, so the lookup has to use the same boxed form of the
				// element id.
				final Object element = elements.get(Long.valueOf(elementId));

				if (element == null)
				{
					return null;
				}
				else if (!type.isInstance(element))
				{
					// A cached object with the right ids but the wrong adapter type is reported as
					// an error and not replaced. A stale entry of another type under a reused
					// element id therefore makes every getX call for that id fail until the entry
					// is removed or replaced.
					throw new IllegalArgumentException(String.format("cached object expected to be <%s>, but is <%s>",
						type.getSimpleName(), element.getClass().getSimpleName()));
				}
				else
				{
					return type.cast(element);
				}
			}

			/**
			 * updates the element cache if the id of the iTE objects has
			 * changed
			 */
			private class IdChangeListener implements EventListener
			{
				public void handleEvent(Event event)
				{
					// All events reach this listener, so anything other than ID_CHANGE is skipped
					// right away.
					if (event.getType() != CommonEvent.ID_CHANGE)
					{
						return;
					}

					final IdChangeData data = event.getData(IdChangeData.class);
					// Every project cache sees every ID_CHANGE event, so events that belong to
					// other projects are ignored here.
					if (projectId != data.getProject().getProjectId())
					{
						return;
					}

					final long oldId = data.getOldElementId();
					final long newId = data.getNewElementId();

					synchronized (elements)
					{
						final TessyObject<?> element = elements.get(oldId);
						if (element != null)
						{
							((IBaseDAO) element.getPersistanceObject()).setForeignId(newId);

							elements.put(newId, element);
							// The entry under newId is written before the one under oldId is
							// removed, so a lookup running at the same time still finds the
							// element under one of the two ids. This lock on the element map does
							// not block the factory methods, which lock the outer cache instead.
							elements.remove(oldId);
						}
					}

				}
			}
		}
	}

	/**
	 * generic abstract builder for a tessy object. All methods are the same for
	 * all kind of tessy objects. The only difference is, brought in by their
	 * nature, the tessy object itself, the construction and the delegate. The
	 * builder can be asked for the id of the tessy object or the id of the
	 * project it belongs to. The type of the tessy object it builds. Further
	 * multiple instances of the same object must be created for asking and
	 * building to ensure that only one instance of the same object is
	 * represented at the same time.
	 * 
	 * @param <T>
	 *            the tessy object that can be build
	 * @param <P>
	 *            the type of the parent tessy object which has to be set in
	 *            this builder during construction
	 * @param <V>
	 *            the type of the iTE object delegate
	 */
	private abstract class AbstractTessyObjectBuilder<T extends TessyObject<?>, P extends TessyObject<?>, V extends IdProvider>
	{

		/**
		 * the delegate of the tessy object
		 */
		protected final V delegate;
		/**
		 * the parent of the tessy object
		 */
		protected final P parent;

		/**
		 * class wide constructor for all builders
		 * 
		 * @param delegate
		 *            has to be not null
		 * @param parent
		 *            has to be not null
		 */
		protected AbstractTessyObjectBuilder(V delegate, P parent)
		{
			// Both arguments are checked at construction, so the ids and the parent are there when
			// the object is built and cached.
			if (delegate == null)
			{
				throw new IllegalArgumentException("argument \"delegate\" must not be null.");
			}
			if (parent == null)
			{
				throw new IllegalArgumentException("argument \"parent\" must not be null.");
			}

			this.delegate = delegate;
			this.parent = parent;
		}

		/**
		 * asks the delegate for the element id of the tessy object
		 * 
		 * @return the element id of the tessy object
		 */
		public final long getElementId()
		{
			return delegate.getElementId();
		}

		/**
		 * asks the delegate for the project id of the tessy object
		 * 
		 * @return the project it of the tessy object
		 */
		public final long getProjectId()
		{
			return delegate.getProjectId();
		}

		/**
		 * returns the tyoe of the tessy object this builder builds
		 * 
		 * @return the type of the tessy object
		 */
		public abstract Class<T> getType();

		/**
		 * builds and returns the tessy object
		 * 
		 * @return the tessy object
		 */
		public abstract T createTessyObject();
	}

	private class DocumentBuilder
		extends
		AbstractTessyObjectBuilder<DocumentAdapter, com.obbebex.tessy.model.common.api.Project, TestDefinitionDocument>
	{

		public DocumentBuilder(TestDefinitionDocument delegate, com.obbebex.tessy.model.common.api.Project parent)
		{
			super(delegate, parent);
		}

		@Override
		public Class<DocumentAdapter> getType()
		{
			return DocumentAdapter.class;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public DocumentAdapter createTessyObject()
		{
			return new DocumentAdapter(parent, delegate, eventService);
		}

	}

	private class FolderBuilder
		extends AbstractTessyObjectBuilder<FolderAdapter, FolderContainer<?>, TestDefinitionChapter>
	{

		public FolderBuilder(TestDefinitionChapter delegate, FolderContainer<?> parent)
		{
			super(delegate, parent);
		}

		@Override
		public Class<FolderAdapter> getType()
		{
			return FolderAdapter.class;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public FolderAdapter createTessyObject()
		{
			return new FolderAdapter(parent, delegate, eventService);
		}

	}

	private class ModuleBuilder
		extends AbstractTessyObjectBuilder<ModuleAdapter, FolderContainer<?>, TestDefinition>
	{

		public ModuleBuilder(TestDefinition delegate, FolderContainer<?> parent)
		{
			super(delegate, parent);
		}

		@Override
		public Class<ModuleAdapter> getType()
		{
			return ModuleAdapter.class;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public ModuleAdapter createTessyObject()
		{
			return new ModuleAdapter(parent, delegate, eventService);
		}

	}

	private class TestObjectBuilder extends AbstractTessyObjectBuilder<TestObjectAdapter, ModuleAdapter, Procedure>
	{
		private final TestObject.Type type;

		public TestObjectBuilder(Procedure delegate, ModuleAdapter parent, TestObject.Type type)
		{
			super(delegate, parent);
			if (type == null)
			{
				// A null type falls back to NORMAL. getTestObject always passes null, so a test
				// object created through a lookup is NORMAL unless it was already cached by
				// createTestObject with another type.
				this.type = TestObject.Type.NORMAL;
			}
			else
			{
				this.type = type;
			}
		}

		@Override
		public Class<TestObjectAdapter> getType()
		{
			return TestObjectAdapter.class;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public TestObjectAdapter createTessyObject()
		{
			return new TestObjectAdapter(parent, delegate, type, eventService);
		}

	}

	private class TestRunBuilder extends AbstractTessyObjectBuilder<TestRunAdapter, TestObjectAdapter, TestRun>
	{

		public TestRunBuilder(TestRun delegate, TestObjectAdapter parent)
		{
			super(delegate, parent);
		}

		@Override
		public Class<TestRunAdapter> getType()
		{
			return TestRunAdapter.class;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public TestRunAdapter createTessyObject()
		{
			return new TestRunAdapter(parent, delegate, eventService);
		}

	}

	/**
	 * Listener on delete events of iTE objects. In case a whole project is
	 * deleted, which leads to the event object being an instance of
	 * {@link Project}, the cache of that project will be removed. In case the
	 * deleted object is an element, the element will be removed from the
	 * cache.
	 */
	private class ObjectDeletedListener implements EventListener
	{
		public void handleEvent(Event event)
		{
			if (event.getType() != CommonEvent.DELETED)
			{
				return;
			}

			final Object source = event.getSource();
			if (source instanceof Project)
			{
				final Project project = (Project) source;
				final long projectId = project.getProjectId();

				synchronized (cache)
				{
					trace(String.format("remove cache for project [%d]", projectId));
					// This empties the project map of all of its elements in one step. The project
					// cache and its ID_CHANGE listener stay registered and are reused.
					cache.remove(projectId);
				}
			}
			else if (source instanceof IdProvider)
			{
				final IdProvider idProvider = (IdProvider) source;
				final long elementId = idProvider.getElementId();

				synchronized (cache)
				{
					trace(String.format("remove element [%d] from cache", elementId));
					// The project id and element id are taken from the deleted source, so this
					// only works while that source still reports the ids it was cached under.
					cache.remove(idProvider.getProjectId(), idProvider.getElementId());
				}
			}
		}
	}

	/**
	 * Factory method to create a {@link ProjectAdapter} from the given
	 * Project, ProjectDescriptor and ProjectConfiguration.
	 * 
	 * @param delegate
	 * @param descriptor
	 * @param configuration
	 */
	public ProjectAdapter createProject(Project delegate, ProjectDescriptor descriptor, ProjectConfiguration configuration)
	{
		final ProjectAdapter result = new ProjectAdapter(delegate, descriptor, configuration, eventService);
		// Project adapters are never cached. Each call makes a new instance, and only element
		// adapters are reused.
		eventService.fireEvent(result, TessyEvent.LOADED);
		return result;
	}

	/**
	 * Factory method to build a {@link DocumentAdapter} for the given parent
	 * and for the given delegate container. The new object replaces any cached
	 * one.
	 * 
	 * @param parent
	 *            the project this document should be located in
	 * @param delegate
	 *            the delegate to which the new Document will adapt
	 * @return the new Document containing the delegate object
	 */
	public DocumentAdapter createDocument(com.obbebex.tessy.model.common.api.Project parent,
		TestDefinitionDocument delegate)
	{
		return createTessyObject(new DocumentBuilder(delegate, parent));
	}

	/**
	 * Factory method to build a {@link FolderAdapter} for the given parent and
	 * for the given delegate container. The new object replaces any cached
	 * one.
	 * 
	 * @param parent
	 *            the container in which the new folder should be created
	 * @param delegate
	 *            the delegate
	 * @return the a new folder adapter representing the given delegate
	 */
	public FolderAdapter createFolder(FolderContainer<?> parent, TestDefinitionChapter delegate)
	{
		return createTessyObject(new FolderBuilder(delegate, parent));
	}

	/**
	 * Factory method to build a {@link ModuleAdapter} for the given parent and
	 * for the given delegate container. The new object replaces any cached
	 * one.
	 * 
	 * @param parent
	 *            the container in which the new module should be created
	 * @param delegate
	 *            the delegate
	 * @return the a new module adapter representing the given delegate
	 */
	public ModuleAdapter createModule(FolderContainer<?> parent, TestDefinition delegate)
	{
		return createTessyObject(new ModuleBuilder(delegate, parent));
	}

	/**
	 * Factory method to build a {@link TestObjectAdapter} for the given parent
	 * and for the given delegate container. The new object replaces any cached
	 * one.
	 * 
	 * @param parent
	 *            the container in which the new test object should be created
	 * @param delegate
	 *            the delegate
	 * @return the new test object adapter
	 */
	public TestObjectAdapter createTestObject(ModuleAdapter parent, Procedure delegate, TestObject.Type type)
	{
		return createTessyObject(new TestObjectBuilder(delegate, parent, type));
	}

	/**
	 * Factory method to build a {@link TestRunAdapter} for the given parent and
	 * for the given delegate container. The new object replaces any cached
	 * one.
	 * 
	 * @param parent
	 *            the container in which the new test run should be created
	 * @param delegate
	 *            the delegate
	 * @return the new test run adapter
	 */
	public TestRunAdapter createTestRun(TestObjectAdapter parent, TestRun delegate)
	{
		return createTessyObject(new TestRunBuilder(delegate, parent));
	}

	/**
	 * Factory method to return a {@link DocumentAdapter} from the given project
	 * containing the given document. If the document already exists it is taken
	 * out from the cache. If not capsulate it and store it in the cache.
	 * 
	 * @param parent
	 *            the project which contains the document or should contain the
	 *            document if it is not created yet
	 * @param delegate
	 *            the document to capsulate
	 * @return the {@link DocumentAdapter} containing the given document
	 */
	public DocumentAdapter getDocument(com.obbebex.tessy.model.common.api.Project parent,
		TestDefinitionDocument delegate)
	{
		return getTessyObject(new DocumentBuilder(delegate, parent));
	}

	/**
	 * Factory methos to return a {@link FolderAdapter} from the given parent
	 * containing the given <code>delegate</code>. If the adapter already
	 * exists, it is taken out from the cache, if not, its created and stored in
	 * the cache.
	 * 
	 * @param parent
	 *            the container that already contains the <code>delegate</code>
	 *            or will contain the <code>delegate</code> after creation of
	 *            the adapter
	 * @param delegate
	 *            the delegate to capsulate
	 * @return the new or reused folder adapter for the given
	 *         <code>delegate</code>
	 */
	public FolderAdapter getFolder(FolderContainer<?> parent, TestDefinitionChapter delegate)
	{
		return getTessyObject(new FolderBuilder(delegate, parent));
	}

	/**
	 * Factory methos to return a {@link ModuleAdapter} from the given parent
	 * containing the given <code>delegate</code>. If the adapter already
	 * exists, it is taken out from the cache, if not, its created and stored in
	 * the cache.
	 * 
	 * @param parent
	 *            the container that already contains the <code>delegate</code>
	 *            or will contain the <code>delegate</code> after creation of
	 *            the adapter
	 * @param delegate
	 *            the delegate to capsulate
	 * @return the new or reused module adapter for the given
	 *         <code>delegate</code>
	 */
	public ModuleAdapter getModule(FolderContainer<?> parent, TestDefinition delegate)
	{
		return getTessyObject(new ModuleBuilder(delegate, parent));
	}

	/**
	 * Factory methos to return a {@link TestObjectAdapter} from the given
	 * parent containing the given <code>delegate</code>. If the adapter already
	 * exists, it is taken out from the cache, if not, its created and stored in
	 * the cache.
	 * 
	 * @param parent
	 *            the container that already contains the <code>delegate</code>
	 *            or will contain the <code>delegate</code> after creation of
	 *            the adapter
	 * @param delegate
	 *            the delegate to capsulate
	 * @return the new or reused test object adapter for the given
	 *         <code>delegate</code>
	 */
	public TestObjectAdapter getTestObject(ModuleAdapter parent, Procedure delegate)
	{
		// The NORMAL default only matters when nothing is cached yet. A cached test object is
		// returned with whatever type it was created with.
		return getTessyObject(new TestObjectBuilder(delegate, parent, null));
	}

	/**
	 * Factory methos to return a {@link TestRunAdapter} from the given parent
	 * containing the given <code>delegate</code>. If the adapter already
	 * exists, it is taken out from the cache, if not, its created and stored in
	 * the cache.
	 * 
	 * @param parent
	 *            the container that already contains the <code>delegate</code>
	 *            or will contain the <code>delegate</code> after creation of
	 *            the adapter
	 * @param delegate
	 *            the delegate to capsulate
	 * @return the new or reused test run adapter for the given
	 *         <code>delegate</code>
	 */
	public TestRunAdapter getTestRun(TestObjectAdapter parent, TestRun delegate)
	{
		return getTessyObject(new TestRunBuilder(delegate, parent));
	}

	private <T extends TessyObject<?>> T createTessyObject(AbstractTessyObjectBuilder<T, ?, ?> builder)
	{
		final Class<T> type = builder.getType();
		final long projectId = builder.getProjectId();
		final long elementId = builder.getElementId();

		trace(String.format("create %s[%d]", type.getSimpleName(), elementId));
		// The object is built outside the lock and then overwrites whatever is cached under the
		// same ids. Callers that already hold the old instance keep it, but later lookups return
		// the new one.
		final T result = builder.createTessyObject();

		synchronized (cache)
		{
			trace(String.format("cache %s[%d]", type.getSimpleName(), elementId));
			cache.put(projectId, elementId, result);
		}

		return result;
	}

	private <T extends TessyObject<?>> T getTessyObject(AbstractTessyObjectBuilder<T, ?, ?> builder)
	{
		final Class<T> type = builder.getType();
		final long projectId = builder.getProjectId();
		final long elementId = builder.getElementId();

		T result;
		synchronized (cache)
		{
			trace(String.format("lookup %s[%d]", type.getSimpleName(), elementId));
			// Looking up and creating happen under a single lock, so two threads asking for the
			// same ids get the same instance and not two different adapters.
			result = cache.get(type, projectId, elementId);
			if (result == null)
			{
				trace(String.format("create %s[%d]", type.getSimpleName(), elementId));
				result = builder.createTessyObject();

				trace(String.format("cache %s[%d]", type.getSimpleName(), elementId));
				cache.put(projectId, elementId, result);
			}
		}

		// LOADED is fired outside the cache lock and on every call, whether the object was just
		// created or found in the cache. Listeners can therefore see the same object loaded many
		// times.
		eventService.fireEvent(result, TessyEvent.LOADED);
		return result;
	}

	public static TessyObjectFactory getInstance()
	{
		// The holder class is loaded only on first access, so the singleton is created lazily, and
		// the JVM class initialisation makes that thread-safe without locking.
		return SingletonHolder.INSTANCE;
	}

	/**
	 * prints the message if tessy has been started with the activation of the
	 * "debug"
	 * 
	 * @param message
	 */
	private static void trace(String message)
	{
		if (DEBUG)
		{
			// Trace output goes to standard output and does not use a logger.
			System.out.printf("TessyObjectFactory> %s\n", message);
		}
	}
}
