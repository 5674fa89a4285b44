/*
 * Holds the current project while a module is restored, turning requirement links and attributes
 * read from XML into model objects. Callers obtain the shared instance and call init with the
 * target project before linking. Requirement documents are loaded once per project on the first
 * link and looked up by title. Failures are written to the trace log rather than thrown.
 */
package com.obbebex.tessy.services.importer;

import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.testdefinition.api.RequirementLinking;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;
import com.obbebex.tessy.model.service.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/*
 * Wrapper around the internal objects required for restoring a module
 * 
 */
public class ImportHelper {

	/**
	 * Created on the first getInstance call and shared by all callers afterwards.
	 */
	private static ImportHelper fInstance;

	private Project fProject;

	/**
	 * Maps document titles to documents; it stays null until the first link after init, and init
	 * clears it.
	 */
	private Map<String, RequirementDocument> fRequirementDocuments;

	/*
	 * Get the module import helper instance
	 * 
	 */
	public static ImportHelper getInstance() {
		if (fInstance == null) {
			fInstance = new ImportHelper();
		}
		return fInstance;
	}

	/*
	 * Initialize or re-initialize for a new project
	 * 
	 */
	public void init(Project project) {
		// Passing the same project again keeps the loaded documents; a different project, or null,
		// drops them.
		if (fProject == project) {
			return;
		}
		fRequirementDocuments = null;
		fProject = project;
	}

	/*
	 * Create a requirement link in the given object
	 * 
	 */
	public void linkRequirement(TessyTreeItem target, String document_name, String requirement_id, int major_version, int minor_version) {
		// Before init, or after init(null), links are skipped without any trace message.
		if (fProject == null) {
			return;
		}
		if (fRequirementDocuments == null) {
			fRequirementDocuments = new HashMap<String, RequirementDocument>();
			// The project must be a ProjectProxy, because the requirement service needs its
			// delegate.
			com.obbebex.ite.model.project.api.Project project = ((ProjectProxy) fProject).getDelegate();
			List<? extends RequirementDocument> documents = Services.require(RequirementDocumentService.class).getRequirementDocuments(project);
			for (RequirementDocument i: documents) {
				// When two documents share a title, the later one replaces the earlier one in the
				// map.
				fRequirementDocuments.put(i.getTitle(), i);
			}
		}
		RequirementDocument document = fRequirementDocuments.get(document_name);
		if (document == null) {
			FileUtilities.trace("Restore Database#error#Failed to restore requirement link for %s `%s`; requirement document `%s` not found\n", getTargetType(target), target.getName(), document_name);
		} else {
			Requirement requirement = document.getRequirement(requirement_id);
			if (requirement == null) {
				try {
					// An id that is not found as text is retried as a number; a non-numeric id
					// leaves the requirement null, which is logged below.
					requirement = document.getRequirement(Integer.parseInt(requirement_id));
				} catch (NumberFormatException e) {
				}
			}
			if (requirement != null) {
				for (VersionMetaData i: requirement.getAllVersionMetaData()) {
					VersionNumber version = i.getVersionNumber();
					// Only an exact major and minor match links that specific version; otherwise a
					// warning is traced and the requirement itself is linked.
					if ((version.getMajorNumber() == major_version) && (version.getMinorNumber() == minor_version)) {
						linkRequirement(target, requirement.getVersion(version));
						return;
					}
				}
				FileUtilities.trace("Restore Database#warning#Version %d.%d not found for requirement with id `%s` not found in document `%s`; link restored to latest version\n",
						major_version, minor_version, requirement_id, document_name);
				linkRequirement(target, requirement);
			} else {
				FileUtilities.trace("Restore Database#error#Failed to restore requirement link for %s `%s`; requirement with id `%s` not found in document `%s`\n",
						getTargetType(target), target.getName(), requirement_id, document_name);
			}
		}
	}

	/*
	 * Link a requirement
	 * 
	 */
	public void linkRequirement(TessyTreeItem target, Attributes attributes) {
		try {
			// Missing or malformed XML attributes, and any exception raised while linking, are
			// traced here and not passed on.
			String document_name = XMLHelper.getString("doc_name", attributes);
			String requirement_id = XMLHelper.getString("id", attributes);
			int major_version = XMLHelper.getInt("version", attributes);
			int minor_version = XMLHelper.getInt("minor_version", attributes);
			linkRequirement(target, document_name, requirement_id, major_version, minor_version);
		} catch (Exception e) {
			FileUtilities.trace("Restore Requirement Links#error#Failed to restore requirement link: %s\n", e.getMessage());
		}
	}
	
	/*
	 * Create an attribute from the given XML attributes; returns null if flag 0x08 is set without flag 0x40
	 * 
	 */
	public Attribute<?> getAttribute(Attributes attributes) {
		long flags = XMLHelper.getLong("flags", attributes);
		// Flags 0x08 alone make the method return null, while 0x48 or 0 still create the
		// attribute.
		if (((flags & 8L) != 0) && ((flags & 0x40L) == 0)) {
			return null;
		} else {
			String name = XMLHelper.getString("name", attributes);
			Attribute.Type type = Attribute.Type.parseType(XMLHelper.getAttribute("type", attributes));
			String value = XMLHelper.getString("value", attributes);
			return AttributeFactory.createAttribute(name, type, value, flags);
		}
	}

	/*
	 * Link the given requirement to the given target item
	 * 
	 */
	private void linkRequirement(TessyTreeItem target, Requirement requirement) {
		RequirementLinking linking = null; 
		// Only module, test object and reference item proxies can take links; any other target is
		// ignored without a message.
		if (target instanceof ModuleProxy) {
			linking = ((ModuleProxy) target).getDelegate().getRequirementLinking();
		} else if (target instanceof TestObjectProxy) {
			linking = ((TestObjectProxy) target).getDelegate().getRequirementLinking();
		} else if (target instanceof ReferenceItemProxy) {
			linking = ((ReferenceItemProxy) target).getDelegate().getRequirementLinking();
		} else {
			return;
		}
		linking.link(requirement);
	}

	/*
	 * Gets the target type
	 * 
	 */
	private String getTargetType(TessyTreeItem target) {
		// The label is used only in trace messages, and any type other than these three is
		// reported as "unsupported target".
		if (target instanceof Module) {
			return "Module";
		} else if (target instanceof TestObject) {
			return "Test Object";
		} else if (target instanceof TestCase) {
			return "Test Case";
		} else {
			return "unsupported target";
		}
	}

}
