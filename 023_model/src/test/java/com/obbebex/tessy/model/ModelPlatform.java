package com.obbebex.tessy.model;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.ProjectActionConfiguration;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectStatus;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.preferences.TessyPreferenceInitializer;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: starts the program's bundles in this JVM as the launcher would, inside an embedded
 * OSGi framework whose system bundle holds all services. Every bundle of the program on the class
 * path gets its Bundle-Activator started and its Declarative Services components (Service-Component)
 * created, bound, activated and registered once their mandatory references are there; the platform
 * first, then the model ("tessy.*"), whose services need its activator's context, then the parts
 * standing on the model ("com.obbebex.tessy.*").
 */
public final class ModelPlatform {

	/**
	 * One framework per JVM: a second start returns its context and ignores the new root and
	 * process.
	 */
	private static Framework framework;

	/** Dynamic references with their component, bound again to services registered later. */
	private static final List<Object[]> dynamic = new ArrayList<Object[]>();

	private ModelPlatform() {
	}

	/**
	 * Starts the program in this process on folders below the root: the workspace, the
	 * application data of the process (its own application lock), the test area and the system
	 * folder with the installation's configuration.ini. Preferences get their defaults as the
	 * application's activator gives them.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized BundleContext start(File root, String process) throws Exception {
		if (framework != null) {
			return framework.getBundleContext();
		}
		// Set before any activator runs, so the program's services find these folders.
		System.setProperty("osgi.instance.area", new File(root, "workspace").getAbsolutePath());
		System.setProperty("com.obbebex.library.appDataPath", new File(root, "appdata-" + process).getAbsolutePath());
		System.setProperty("com.obbebex.library.testAreaPath", new File(root, "testarea").getAbsolutePath());
		File ini = new File(root, "sys/config/configuration.ini");
		// Copied from the class path only when missing, so a file already under the root is kept
		// as it is.
		if (!ini.isFile()) {
			ini.getParentFile().mkdirs();
			try (InputStream in = ModelPlatform.class.getClassLoader().getResourceAsStream("sys/config/configuration.ini")) {
				Files.copy(in, ini.toPath());
			}
		}
		System.setProperty("com.obbebex.library.sysPath", new File(root, "sys").getAbsolutePath());
		File storage = new File(root, "osgi-" + process);
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		// Storage is cleaned on first init, so bundles left by an earlier run in the same folder
		// do not come back.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory found on the class path; with none, next() throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();

		DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
		parser.setNamespaceAware(true);
		List<URL> platform = new ArrayList<URL>();
		List<URL> tessy = new ArrayList<URL>();
		List<URL> tessyParts = new ArrayList<URL>();
		Set<String> seen = new HashSet<String>();
		Enumeration<URL> manifests = ModelPlatform.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			URL url = manifests.nextElement();
			// Directives such as ";singleton:=true" are cut off; a manifest without the header
			// gives the name "null".
			String name = String.valueOf(read(url).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME)).split(";")[0];
			// a test jar may carry its module's manifest without the bundle's files: the bundle is the one that has them
			if (!hasDescriptors(url) || !seen.add(name)) {
				continue;
			}
			// Checked before "com.obbebex.", which also matches these names; names with none of
			// the three prefixes are not started.
			if (name.startsWith("com.obbebex.tessy.")) {
				tessyParts.add(url);
			} else if (name.startsWith("com.obbebex.")) {
				platform.add(url);
			} else if (name.startsWith("tessy.")) {
				tessy.add(url);
			}
		}
		// The groups start in this order, so a component may only rely on services of its own
		// group or of earlier ones.
		for (List<URL> bundles : List.of(platform, tessy, tessyParts)) {
			List<Element> components = new ArrayList<Element>();
			for (URL url : bundles) {
				Manifest manifest = read(url);
				String activator = manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
				try {
					if (activator != null) {
						((BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance()).start(context);
					}
				} catch (Exception e) {
					// an activator of a part that needs its own bundle (FrameworkUtil) fails here; the rest goes on
					if (bundles != tessyParts) {
						// Only the last group may lose an activator; in the others a failed
						// activator stops the start.
						throw e;
					}
					e.printStackTrace();
				}
				String descriptors = manifest.getMainAttributes().getValue("Service-Component");
				for (String descriptor : descriptors == null ? new String[0] : descriptors.split(",")) {
					// resolved in the bundle of the manifest: several bundles may use the same path
					try (InputStream in = new URL(url, "../" + descriptor.trim()).openStream()) {
						NodeList list = parser.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "component");
						for (int i = 0; i < list.getLength(); i++) {
							components.add((Element) list.item(i));
						}
					}
				}
			}
			// each pass starts the components whose references are satisfied
			while (!components.isEmpty()) {
				List<Element> waiting = new ArrayList<Element>();
				for (Element component : components) {
					if (!activate(context, component)) {
						waiting.add(component);
					}
				}
				// A pass that starts nothing would repeat forever, so the names still waiting are
				// reported instead.
				if (waiting.size() == components.size()) {
					throw new IllegalStateException("Unsatisfied components: " + names(waiting));
				}
				components = waiting;
			}
		}
		// Each entry is {instance, reference element, services bound so far}; the list keeps a
		// service from being bound twice.
		for (Object[] i : dynamic) {
			Element reference = (Element) i[1];
			ServiceReference<?>[] found = context.getServiceReferences(reference.getAttribute("interface"), null);
			for (int j = 0; found != null && j < found.length; j++) {
				// For a delayed component this call creates it.
				Object service = context.getService(found[j]);
				if (!((List<Object>) i[2]).contains(service)) {
					((List<Object>) i[2]).add(service);
					invoke(i[0], reference.getAttribute("bind"), service);
				}
			}
		}
		// Runs only after all groups are up, since Services.require needs the PreferenceService
		// registered.
		Services.require(PreferenceService.class).initialize(new TessyPreferenceInitializer());
		return context;
	}

	/**
	 * Creates a project through the project service with what the environment editor leaves in it:
	 * the configuration XML and its INI with the given environment sections, registered as the XML's
	 * INI; returns the new project.
	 */
	public static ProjectDescriptor createProject(File root, String name, String environments) throws IOException {
		TessyProjectService service = Services.require(TessyProjectService.class);
		IStatus initialized = service.initialize(null);
		check(initialized.isOK() ? null : initialized.getMessage());
		ProjectConfiguration configuration = new ProjectConfiguration();
		configuration.setName(name);
		configuration.setProjectRoot(new File(root, name).getAbsolutePath());
		ProjectStatus status = service.execute(ProjectActionConfiguration.createProject(configuration));
		check(status.isOK() ? null : String.valueOf(status.getIssue()));
		File config = new File(service.getConfiguration(status.getResult()).getProjectLocation(), "config");
		config.mkdirs();
		File xml = new File(config, "configuration.xml");
		File ini = new File(config, "configuration.ini");
		Files.writeString(xml.toPath(), "<configuration/>\n");
		Files.writeString(ini.toPath(), environments);
		// Keeps the INI newer than its XML even when both are written within one timestamp step of
		// the file system.
		ini.setLastModified(xml.lastModified() + 1000);
		FileUtilities.setTessySettingsString("Configurations", xml.getAbsolutePath(), ini.getAbsolutePath());
		return status.getResult();
	}

	/** Opens the project through the project service and returns it. */
	public static Project openProject(ProjectDescriptor descriptor) {
		TessyProjectService service = Services.require(TessyProjectService.class);
		ProjectStatus status = service.execute(ProjectActionConfiguration.openProject(descriptor));
		check(status.isOK() ? null : String.valueOf(status.getIssue()));
		return service.getOpenProject();
	}

	private static void check(String failure) {
		if (failure != null) {
			throw new IllegalStateException(failure);
		}
	}

	public static synchronized void stop() throws Exception {
		dynamic.clear();
		if (framework != null) {
			framework.stop();
			// Waits up to 10000 ms; framework is cleared afterwards, so the next start makes a new
			// one.
			framework.waitForStop(10000);
			framework = null;
		}
	}

	private static boolean activate(BundleContext context, Element component) throws Exception {
		NodeList references = component.getElementsByTagName("reference");
		Map<String, Object> located = new HashMap<String, Object>();
		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element) references.item(i);
			ServiceReference<?>[] found = context.getServiceReferences(reference.getAttribute("interface"), null);
			// A cardinality starting with "0" is optional: a missing service becomes null instead
			// of holding the component back.
			if (found == null && !reference.getAttribute("cardinality").startsWith("0")) {
				return false;
			}
			// Only the first service found is used, also for a reference that allows several.
			located.put(reference.getAttribute("name"), found == null ? null : context.getService(found[0]));
		}
		NodeList provides = component.getElementsByTagName("provide");
		String[] interfaces = new String[provides.getLength()];
		for (int i = 0; i < interfaces.length; i++) {
			interfaces[i] = ((Element) provides.item(i)).getAttribute("interface");
		}
		// Only an explicit "false" delays creation; a component without the attribute is made at
		// once.
		if (interfaces.length > 0 && "false".equals(component.getAttribute("immediate"))) {
			// a delayed component is made on the first use of its service, as Declarative Services makes it
			context.registerService(interfaces, new ServiceFactory<Object>() {
				private Object instance;

				@Override
				public synchronized Object getService(Bundle bundle, ServiceRegistration<Object> registration) {
					try {
						// Synchronized, so concurrent first uses still make a single instance,
						// kept for every bundle.
						return instance != null ? instance : (instance = create(context, component, references, located));
					} catch (Exception e) {
						// getService cannot throw a checked exception, so the failure is wrapped.
						throw new IllegalStateException(e);
					}
				}

				@Override
				public void ungetService(Bundle bundle, ServiceRegistration<Object> registration, Object service) {
				}
			}, new Hashtable<String, Object>());
			return true;
		}
		Object instance = create(context, component, references, located);
		if (interfaces.length > 0) {
			context.registerService(interfaces, instance, new Hashtable<String, Object>());
		}
		return true;
	}

	/** Makes the component's instance, binds its references and activates it. */
	private static Object create(BundleContext context, Element component, NodeList references, Map<String, Object> located)
			throws Exception {
		Element implementation = (Element) component.getElementsByTagName("implementation").item(0);
		Object instance = Class.forName(implementation.getAttribute("class")).getDeclaredConstructor().newInstance();
		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element) references.item(i);
			Object service = located.get(reference.getAttribute("name"));
			// An optional reference with no service gets no bind call.
			if (!reference.getAttribute("bind").isEmpty() && service != null) {
				invoke(instance, reference.getAttribute("bind"), service);
			}
			if ("dynamic".equals(reference.getAttribute("policy"))) {
				// List.of rejects null, so "" stands for no service; it matches no service, so
				// every later one gets bound.
				dynamic.add(new Object[] { instance, reference, new ArrayList<Object>(List.of(service == null ? "" : service)) });
			}
		}
		// Without an activate attribute a method named "activate" is looked for; if there is none,
		// nothing is called.
		String activate = component.getAttribute("activate").isEmpty() ? "activate" : component.getAttribute("activate");
		invoke(instance, activate, componentContext(context, located));
		return instance;
	}

	/** Calls the named method with the argument if it takes one of its type, else without. */
	private static void invoke(Object instance, String name, Object argument) throws Exception {
		for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				// The class is searched before its superclasses; the first fitting method wins,
				// and with none nothing happens.
				if (method.getName().equals(name) && method.getParameterCount() <= 1) {
					// A one-argument method whose parameter does not take the argument is passed
					// over.
					if (method.getParameterCount() == 1 && !method.getParameterTypes()[0].isInstance(argument)) {
						continue;
					}
					// Lets private and protected bind and activate methods be called.
					method.setAccessible(true);
					method.invoke(instance, method.getParameterCount() == 0 ? new Object[0] : new Object[] { argument });
					return;
				}
			}
		}
	}

	private static ComponentContext componentContext(BundleContext context, Map<String, Object> located) {
		return (ComponentContext) Proxy.newProxyInstance(ModelPlatform.class.getClassLoader(), new Class<?>[] { ComponentContext.class },
				(proxy, method, args) -> {
					// Only these three methods answer; any other returns null.
					switch (method.getName()) {
					case "locateService": return located.get(args[0]);
					case "getBundleContext": return context;
					case "getProperties": return new Hashtable<String, Object>();
					default: return null;
					}
				});
	}

	private static boolean hasDescriptors(URL url) throws Exception {
		String descriptors = read(url).getMainAttributes().getValue("Service-Component");
		// A manifest without Service-Component counts as having its descriptors; one missing file
		// is enough to skip the manifest.
		for (String descriptor : descriptors == null ? new String[0] : descriptors.split(",")) {
			try {
				new URL(url, "../" + descriptor.trim()).openStream().close();
			} catch (IOException missing) {
				return false;
			}
		}
		return true;
	}

	private static Manifest read(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return new Manifest(in);
		}
	}

	private static List<String> names(List<Element> components) {
		List<String> result = new ArrayList<String>();
		for (Element i : components) {
			result.add(i.getAttribute("name"));
		}
		return result;
	}
}
