/*
 * Imports a ReqIF file into requirement documents of one project. readFile must run first: it
 * loads the file, groups attribute definitions by long name into field definitions, presets
 * mappings for well-known ReqIF names, and creates one document mapping per specification. Callers
 * then complete the field and document mappings, and importFile walks each specification's
 * hierarchy into chapters, requirements and info parts through a RequirementImportHandlerImpl.
 * Imported requirements are kept by their SpecObject so that spec relations can be linked
 * afterwards. The field mapping can be exported to XML and read back, and the export is attached
 * to versioned documents together with the source file.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.common.util.NullSafeHelper;
import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.ite.common.util.progress.ProgressHelper;
import com.obbebex.ite.common.util.xml.XmlStringWriter;
import com.obbebex.ite.importer.impl.MessageSupport;
import com.obbebex.ite.importer.impl.requirement.RequirementImportHandlerImpl;
import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeProvider;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.blobstream.UploadException;
import com.obbebex.ite.model.common.api.document.Document;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.document.FormatedDocumentText;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.file.AbstractFile;
import com.obbebex.ite.model.common.api.file.AttachedFile;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttribute;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttributeProvider;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.reqif.api.AttributeMappingField;
import com.obbebex.ite.reqif.api.ChapterMappingFields;
import com.obbebex.ite.reqif.api.DocumentMapping;
import com.obbebex.ite.reqif.api.DocumentMappingFields;
import com.obbebex.ite.reqif.api.FieldDefinition;
import com.obbebex.ite.reqif.api.IgnoreMappingField;
import com.obbebex.ite.reqif.api.InfoMappingFields;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.MappingField;
import com.obbebex.ite.reqif.api.MappingType;
import com.obbebex.ite.reqif.api.ReqIFImportJob;
import com.obbebex.ite.reqif.api.RequirementMappingFields;
import com.obbebex.ite.reqif.impl.wrapper.ValueMap;
import com.obbebex.ite.reqif.impl.wrapper.ValueWrapper;
import com.obbebex.ite.reqif.impl.wrapper.WrapperFactory;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementChapter;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.workspace.api.WorkspaceLocationService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.SpecElementWithAttributes;
import org.eclipse.rmf.reqif10.SpecHierarchy;
import org.eclipse.rmf.reqif10.SpecObject;
import org.eclipse.rmf.reqif10.SpecObjectType;
import org.eclipse.rmf.reqif10.SpecRelation;
import org.eclipse.rmf.reqif10.SpecType;
import org.eclipse.rmf.reqif10.Specification;
import org.eclipse.rmf.reqif10.SpecificationType;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ReqIF file import job.
 * 
 */
public class ReqIFImportJobImpl implements ReqIFImportJob {
	/** Fixed value provided by the tool. */
	private static final String CONTENT_TYPE_FIELD_NAME = "Content Type";

	/** Fixed value provided by the tool. */
	private static final String VALUE_HTML = "HTML";

	private final ServiceLookup serviceLookup;
	private final Project project;

	/**
	 * Field definitions keyed by the attribute's long name, so definitions of the same name in
	 * different spec types share one entry.
	 */
	private final Map<String, FieldDefinitionImpl> fieldDefinitionMapping;
	/**
	 * One mapping per specification, in the order the file lists them; import walks them in this
	 * order.
	 */
	private final List<DocumentMappingImpl> documentMapping;
	/**
	 * Source file from readFile, used for its name and uploaded as an attachment after import.
	 */
	private File file;
	protected ReqIF reqIF;
	/**
	 * Filled during a real import, keyed by the SpecObject that produced each requirement;
	 * importRelations reads it to resolve both ends of a relation.
	 */
	protected final Map<SpecObject, Requirement> requirementMap;

	/**
	 * Constructor.
	 * 
	 * @param project
	 *            Current project.
	 * @param serviceLookup
	 *            Service lookup.
	 */
	public ReqIFImportJobImpl(final Project project, final ServiceLookup serviceLookup) {
		if (project == null) {
			throw new IllegalArgumentException("Project is null.");
		}
		if (serviceLookup == null) {
			throw new IllegalArgumentException("Service lookup is null.");
		}
		this.serviceLookup = serviceLookup;
		this.project = project;
		// File and model stay null until readFile runs, so every method that reads reqIF needs
		// readFile to have been called.
		file = null;
		reqIF = null;
		fieldDefinitionMapping = new HashMap<String, FieldDefinitionImpl>();
		documentMapping = new LinkedList<DocumentMappingImpl>();
		requirementMap = new HashMap<SpecObject, Requirement>();
	}

	private void initDocumentMapping() {
		// One mapping per specification; at this point the mapping only knows its specification
		// and this job.
		EList<Specification> specifications = reqIF.getCoreContent().getSpecifications();
		for (Specification specification : specifications) {
			DocumentMappingImpl mapping = new DocumentMappingImpl(this, specification);
			documentMapping.add(mapping);
		}
	}

	/**
	 * Delegates to each document mapping; how a match is chosen lives in the mapping itself.
	 */
	@Override
	public void findMatchingDocuments() {
		for (DocumentMapping documentMapping : getDocumentMapping()) {
			documentMapping.findMatchingDocument();
		}
	}

	private void initFieldMapping() {
		// Only object and specification types are read, so attribute definitions of other spec
		// types get no field definition.
		EList<SpecType> specTypes = reqIF.getCoreContent().getSpecTypes();
		for (SpecType specType : specTypes) {
			if ((specType instanceof SpecObjectType) || (specType instanceof SpecificationType)) {
				EList<AttributeDefinition> attributes = specType.getSpecAttributes();
				for (AttributeDefinition attribute : attributes) {
					String name = attribute.getLongName();
					// A name seen again, for example in both a SpecObjectType and a
					// SpecificationType, adds its definition to the existing entry instead of
					// replacing it.
					FieldDefinitionImpl definition = fieldDefinitionMapping.get(name);
					if (definition == null) {
						definition = new FieldDefinitionImpl(name);
						fieldDefinitionMapping.put(name, definition);
					}
					definition.addAttribute(attribute, specType);
				}
			}
		}
	}

	@Override
	public List<FieldDefinitionImpl> getFieldMapping() {
		// Returns a sorted copy, so callers can reorder it without touching the map, and the order
		// follows FieldDefinitionImpl's natural ordering.
		List<FieldDefinitionImpl> list = new ArrayList<FieldDefinitionImpl>(fieldDefinitionMapping.values());
		Collections.sort(list);
		return list;
	}

	@Override
	public boolean isFieldMappingComplete() {
		// Every field must report a complete mapping; with no fields at all the result is true.
		for (FieldDefinition fieldDefinition : getFieldMapping()) {
			if (!fieldDefinition.isMappingComplete()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<DocumentMappingImpl> getDocumentMapping() {
		return documentMapping;
	}

	@Override
	public boolean isDocumentMappingComplete() {
		// Returns true for an empty list, so a file without specifications counts as completely
		// mapped.
		for (DocumentMapping documentMapping : getDocumentMapping()) {
			if (!documentMapping.isDocumentMappingComplete()) {
				return false;
			}
		}
		return true;
	}

	protected Project getProject() {
		return project;
	}

	protected ServiceLookup getServiceLookup() {
		return serviceLookup;
	}

	@Override
	public IStatus readFile(final File file, final IProgressMonitor monitor) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException("File is null.");
		}

		// Five work units: loading, field definitions, preset field mappings, document mappings
		// and attribute mappings.
		ProgressHelper progress = new ProgressHelper(monitor, "Reading file", 5);
		this.file = file;
		reqIF = LoadUtil.loadReqIFFile(file);
		progress.increment();

		initFieldMapping();
		progress.increment();
		// Presets run before the document mappings exist, so they depend only on field names in
		// the file.
		tryFieldMapping();
		progress.increment();

		initDocumentMapping();
		progress.increment();
		// Needs the document mappings built on the line above, because it reads the requirement
		// document each mapping holds.
		tryAttributeMapping();
		progress.finish();
		return Status.OK_STATUS;
	}

	private void tryAttributeMapping() {
		// Shared over all documents, so the first document offering a name decides whether that
		// name becomes a versioned attribute.
		Set<String> alreadyMapped = new HashSet<String>();
		for (DocumentMappingImpl mapping : documentMapping) {
			RequirementDocument document = mapping.getRequirementDocument();
			if (document != null) {
				// Plain attributes are tried before versioned ones, so a name present as both in
				// one document is mapped as plain.
				for (Attribute attribute : document.getAttributeList()) {
					tryAttributeMapping(alreadyMapped, attribute.getName(), false);
				}
				for (VersionedAttribute attribute : document.getVersionedAttributes()) {
					tryAttributeMapping(alreadyMapped, attribute.getName(), true);
				}
			}
		}
	}

	/**
	 * Maps a field whose name equals an existing document attribute to an attribute mapping for
	 * every class except INFO, so its values land on attributes of that name.
	 */
	private void tryAttributeMapping(final Set<String> alreadyMapped, final String name, final boolean versioned) {
		if (!alreadyMapped.contains(name)) {
			FieldDefinition fieldDefinition = getFieldMapping(name);
			if (fieldDefinition != null) {
				fieldDefinition.setAttributeMapping(MappingClass.DOCUMENT, versioned);
				fieldDefinition.setAttributeMapping(MappingClass.CHAPTER, versioned);
				fieldDefinition.setAttributeMapping(MappingClass.REQUIREMENT, versioned);
			}
			// The name is recorded even when no field carries it, so later documents do not look
			// it up again.
			alreadyMapped.add(name);
		}
	}

	private void tryFieldMapping() {
		// The same ReqIF field may get a preset for several classes, for example ForeignID for
		// both requirement and chapter IDs, and Name for requirement short description and
		// document title.
		tryMapping("ReqIF.ForeignID", MappingClass.REQUIREMENT, RequirementMappingFields.DOCUMENTPART_ID);
		tryMapping("ReqIF.ForeignID", MappingClass.CHAPTER, ChapterMappingFields.DOCUMENTPART_ID);
		tryMapping("ReqIF.ChapterName", MappingClass.CHAPTER, ChapterMappingFields.TITLE);

		tryMapping("ReqIF.Name", MappingClass.REQUIREMENT, RequirementMappingFields.SHORT_DESCRIPTION);
		tryMapping("ReqIF.Text", MappingClass.REQUIREMENT, RequirementMappingFields.REQUIREMENT_TEXT);
		tryMapping("ReqIF.Revision", MappingClass.REQUIREMENT, RequirementMappingFields.ISSUE);

		tryMapping("ReqIF.Name", MappingClass.DOCUMENT, DocumentMappingFields.TITLE);
		tryMapping("ReqIF.Prefix", MappingClass.DOCUMENT, DocumentMappingFields.ALIAS);
		tryMapping("ReqIF.Description", MappingClass.DOCUMENT, DocumentMappingFields.DESCRIPTION);
	}

	private void tryMapping(final String fieldName, final MappingClass mappingClass, final MappingField<?> mappingField) {
		// Names absent from the file give null and are skipped.
		FieldDefinition fieldDefinition = getFieldMapping(fieldName);
		if (fieldDefinition != null) {
			try {
				// An IllegalArgumentException or IllegalStateException from setFieldMapping is
				// swallowed, so a preset that is refused leaves that field as it was and the user
				// must map it by hand.
				fieldDefinition.setFieldMapping(mappingClass, mappingField);
			} catch (IllegalArgumentException e) {
				// ignore
			} catch (IllegalStateException e) {
				// ignore
			}
		}
	}

	@Override
	public IStatus tryImportFile(final IProgressMonitor monitor) {
		return importFile(monitor, true);
	}

	@Override
	public IStatus importFile(final IProgressMonitor monitor) {
		return importFile(monitor, false);
	}

	/**
	 * Both mappings must be complete before anything is written. A dry run passes the flag on to
	 * importDocument, which then writes nothing, and relations are not linked.
	 */
	private IStatus importFile(final IProgressMonitor monitor, final boolean dryRun) {
		// Checks run before any document is touched, so an incomplete mapping aborts with nothing
		// written.
		if (!isFieldMappingComplete()) {
			throw new IllegalStateException("Class mapping is not complete.");
		}
		if (!isDocumentMappingComplete()) {
			throw new IllegalStateException("Document mapping is not complete.");
		}
		List<DocumentMappingImpl> mappingList = getDocumentMapping();
		// One unit per document mapping plus one for the finishing step.
		ProgressHelper progress = new ProgressHelper(monitor, "ReqIF Import", mappingList.size() + 1);

		for (DocumentMappingImpl documentMapping : mappingList) {
			// Returns at once in a dry run, so a dry run only checks both mappings and moves the
			// progress monitor.
			importDocument(documentMapping, dryRun);
			progress.increment();
		}
		if (!dryRun) {
			// Must come after all documents, because requirementMap is filled while their
			// hierarchies are imported.
			importRelations();
		}
		progress.finish();
		return Status.OK_STATUS;
	}

	private void importRelations() {
		for (SpecRelation relation : reqIF.getCoreContent().getSpecRelations()) {
			// Ends that were not imported as requirements, such as chapters, info parts or objects
			// in ignored documents, give null and the relation is skipped.
			Requirement sourceRequirement = requirementMap.get(relation.getSource());
			Requirement targetRequirement = requirementMap.get(relation.getTarget());
			if (sourceRequirement != null && targetRequirement != null) {
				try {
					sourceRequirement.link(targetRequirement);
				} catch (MissingRightException e) {
					// Any missing right stops the remaining links, while links already made stay
					// in place.
					throw new RuntimeException("Missing right for import: " + e);
				}
			}
		}
	}

	private void importDocument(final DocumentMappingImpl mapping, final boolean dryRun) {
		// Ignored specifications produce no document, and none of their requirements enter
		// requirementMap.
		if (mapping.isIgnore() || dryRun) {
			return;
		}
		String fileName = file.getName();
		// A fresh handler and message collector per document keep parts of one document separate
		// from the next.
		MessageSupport messageSupport = new MessageSupport();
		RequirementImportHandlerImpl handler = new RequirementImportHandlerImpl(serviceLookup, project, fileName,
				messageSupport);
		Specification specification = mapping.getSpecification();
		ValueMap<DocumentMappingFields> attributeMap = extractAttributes(specification, DocumentMappingFields.class,
				MappingClass.DOCUMENT);
		String title = attributeMap.getAsString(DocumentMappingFields.TITLE);
		String alias = attributeMap.getAsString(DocumentMappingFields.ALIAS);
		String description = attributeMap.getAsString(DocumentMappingFields.DESCRIPTION);
		RequirementDocument document = mapping.getRequirementDocument();
		// A new document is created either when no existing document was matched or when the
		// mapping asks for a new one even though one was matched.
		if (document == null || mapping.isCreateNewDocument()) {
			RequirementDocumentService requirementDocumentService = serviceLookup
					.requireService(RequirementDocumentService.class);
			document = requirementDocumentService.createRequirementDocument(getProject());
			mapping.setRequirementDocument(document);
		}
		// A null value, meaning the field is not mapped or not present, keeps the existing title,
		// alias or description of a reused document.
		if (title != null) {
			document.setTitle(title);
		}
		if (alias != null) {
			document.setAlias(alias);
		}
		if (description != null) {
			document.setDescription(description);
		}
		// The document serves as its own provider and its own root for versioned attributes.
		handleAttributes(document, document, document, specification, MappingClass.DOCUMENT);
		// Position -1 is passed here and to every part below, and beginElement is paired with
		// endElement after all children.
		handler.beginElement(document, -1);
		EList<SpecHierarchy> children = specification.getChildren();
		for (SpecHierarchy hierarchy : children) {
			importPart(hierarchy, handler);
		}

		handler.endElement(-1);
		// The ReqIF file and the mapping are attached only to documents that are under versioning.
		if (document.getVersioningState() != VersioningState.NOT_VERSIONED) {
			attachImportFiles(fileName, document);
		}
	}

	protected void attachImportFiles(final String fileName, final RequirementDocument requirementDocument) {
		final AttachedFileHierarchy attachedFiles = requirementDocument.getAttachedFiles();
		try {
			// An attachment with the same name is reused, so importing the same file name again
			// overwrites its content instead of adding a copy.
			final AttachedFile attachedFile = getOrCreateAttachedFile(attachedFiles, fileName);
			attachedFile.loadFromFile(file);
		} catch (UploadException e) {
			throw new RuntimeException("Upload of ReqIF file failed.", e);
		} catch (IOException e) {
			throw new RuntimeException("Upload of ReqIF file failed.", e);
		}
		try {
			// The temp file has a fixed name in the workspace temp folder, so each import
			// overwrites the previous mapping export before uploading it.
			final File tempFile = getTempFile("reqifimportmapping.xml");
			final String string = exportFieldMapping();
			FileHelper.setContents(tempFile, string);

			final AttachedFile attachedFile = getOrCreateAttachedFile(attachedFiles, "ReqIFImportMapping.xml");
			attachedFile.loadFromFile(tempFile);
			// Deletion waits for JVM exit, so the file stays on disk after the upload.
			tempFile.deleteOnExit();
		} catch (UploadException e) {
			throw new RuntimeException("Upload of ReqIF mapping file failed.", e);
		} catch (IOException e) {
			throw new RuntimeException("Upload of ReqIF mapping file failed.", e);
		}
	}

	private File getTempFile(final String fileName) throws IOException {
		final WorkspaceLocationService wls = serviceLookup.requireService(WorkspaceLocationService.class);
		final File workspaceDirectory = wls.getWorkspaceLocation();
		final File tempDir = new File(workspaceDirectory, "temp");
		// Creates the temp folder with any missing parents; failure is reported as IOException,
		// which attachImportFiles turns into a RuntimeException.
		if (!tempDir.isDirectory()) {
			if (!tempDir.mkdirs()) {
				throw new IOException("Can not create temp directory: " + tempDir);
			}
		}
		final File tempFile = new File(tempDir, fileName);
		// An existing file is reused, and the result of createNewFile is not checked.
		if (!tempFile.isFile()) {
			tempFile.createNewFile();
		}
		return tempFile;
	}

	private AttachedFile getOrCreateAttachedFile(final AttachedFileHierarchy attachedFiles, final String fileName) {
		// Only AttachedFile entries are considered; the first whose name matches, with null names
		// compared null-safely, is returned.
		for (AbstractFile attachedFile : attachedFiles.getFiles()) {
			if (attachedFile instanceof AttachedFile) {
				if (NullSafeHelper.areEqual(attachedFile.getName(), fileName)) {
					return (AttachedFile) attachedFile;
				}
			}
		}
		// The new attachment's content is filled by the caller through loadFromFile.
		AttachedFile attachedFile = attachedFiles.createFile();
		attachedFile.setName(fileName);
		return attachedFile;
	}

	private void importPart(final SpecHierarchy hierarchy, final RequirementImportHandlerImpl handler) {
		SpecObject specObject = hierarchy.getObject();
		// Any node with children becomes a chapter whatever its attributes say, since chapters are
		// the only parts here that take children.
		boolean hasChildren = !hierarchy.getChildren().isEmpty();

		MappingClass type = findType(specObject);
		// A chapter's children are imported inside beginChapter and endChapter so they land in it,
		// and its extra attributes are set only after all children are done.
		if (hasChildren || type == MappingClass.CHAPTER) {
			ValueMap<ChapterMappingFields> attributeMap = extractAttributes(specObject, ChapterMappingFields.class,
					MappingClass.CHAPTER);
			String chapterName = attributeMap.getAsString(ChapterMappingFields.TITLE);
			Integer chapterId = null;
			try {
				// A chapter ID that is not a number becomes null, leaving the ID to the handler.
				chapterId = attributeMap.getAsInteger(ChapterMappingFields.DOCUMENTPART_ID);
			} catch (NumberFormatException e) {
				// ignore
			}
			RequirementChapter chapter = handler.beginChapter(-1, chapterId, chapterName);
			EList<SpecHierarchy> children = hierarchy.getChildren();
			for (SpecHierarchy child : children) {
				importPart(child, handler);
			}
			handleAttributes(chapter, chapter, chapter.getDocument(), specObject, MappingClass.CHAPTER);
			handler.endChapter();
		}
		// Leaf nodes become requirements or info parts by their dominant class; a leaf whose class
		// is null or DOCUMENT adds nothing.
		if (!hasChildren && type == MappingClass.REQUIREMENT) {
			ValueMap<RequirementMappingFields> attributeMap = extractAttributes(specObject,
					RequirementMappingFields.class, MappingClass.REQUIREMENT);
			String requirementText = attributeMap.getAsString(RequirementMappingFields.REQUIREMENT_TEXT);
			String shortDescription = attributeMap.getAsString(RequirementMappingFields.SHORT_DESCRIPTION);
			String priority = attributeMap.getAsString(RequirementMappingFields.PRIORITY);
			Integer issue = attributeMap.getAsInteger(RequirementMappingFields.ISSUE);
			Integer rqmtId = null;
			String rqmtStringId = null;
			try {
				// A non-numeric ID is kept as a string ID instead: for example "REQ-12" gives
				// rqmtId null and rqmtStringId "REQ-12", while "12" gives rqmtId 12 and no string
				// ID.
				rqmtId = attributeMap.getAsInteger(RequirementMappingFields.DOCUMENTPART_ID);
			} catch (NumberFormatException e) {
				rqmtStringId = attributeMap.getAsString(RequirementMappingFields.DOCUMENTPART_ID);
			}
			// No images are passed.
			Map<String, byte[]> images = null;
			Requirement requirement = handler.addRequirement(rqmtId, rqmtStringId, issue, shortDescription,
					requirementText, priority, images, -1);
			handleAttributes(requirement, requirement, requirement.getDocument(), specObject,
					MappingClass.REQUIREMENT);
			// Only leaves imported as requirements are recorded, so only they can take part in
			// relations.
			requirementMap.put(specObject, requirement);
			setHtmlContentType(attributeMap, RequirementMappingFields.REQUIREMENT_TEXT, requirement);
		}
		if (!hasChildren && type == MappingClass.INFO) {
			ValueMap<InfoMappingFields> attributeMap = extractAttributes(specObject, InfoMappingFields.class,
					MappingClass.INFO);
			String requirementText = attributeMap.getAsString(InfoMappingFields.TEXT);
			Integer rqmtId = attributeMap.getAsInteger(InfoMappingFields.DOCUMENTPART_ID);
			// Info parts take only a text and an ID.
			FormatedDocumentText documentText = handler.addInfo(rqmtId, requirementText, -1);
			setHtmlContentType(attributeMap, InfoMappingFields.TEXT, documentText);
		}
	}

	private <T> void setHtmlContentType(final ValueMap<T> attributeMap, final T mappingField,
			final DocumentPart documentPart) {
		// When the mapped text value has XHTML type, the whole document, not just this part, gets
		// its content type attribute set to HTML.
		if (attributeMap.isMappingType(mappingField, MappingType.XHTML)) {
			Document document = documentPart.getDocument();
			Object oldValue = document.getAttributeValue(CONTENT_TYPE_FIELD_NAME);
			// Writes only when the value differs, so repeated XHTML parts set it once.
			if (!VALUE_HTML.equals(oldValue)) {
				document.setAttributeValue(CONTENT_TYPE_FIELD_NAME, VALUE_HTML);
			}
		}
	}

	private void handleAttributes(final AttributeProvider provider, final VersionedAttributeProvider vProvider,
			final VersionedAttributeProvider vRootProvider, final SpecElementWithAttributes specElement,
			final MappingClass mappingClass) {
		// Only values whose field is mapped to an attribute for this class are taken; the flag
		// tells whether it is versioned.
		Map<ValueWrapper, Boolean> additionalAttributes = extractAdditionalAttributes(specElement, mappingClass);
		for (Map.Entry<ValueWrapper, Boolean> entry : additionalAttributes.entrySet()) {
			ValueWrapper value = entry.getKey();
			Boolean versioned = entry.getValue();
			String name = value.getFieldName();
			AttributeType attributeType = AttributeMappingImpl.getAttributeType(value.getMappingType());
			// Versioned attributes are created on the root provider, the document, and then read
			// back from the part's own provider, so a part sees attributes defined once per
			// document.
			if (versioned) {
				VersionedAttribute attribute = vProvider.getVersionedAttribute(name);
				if (attribute == null) {
					vRootProvider.createVersionedAttribute(attributeType, name);
					attribute = vProvider.getVersionedAttribute(name);
				}
				attribute.setValue(value.getOriginalValue());
			} else {
				Attribute attribute = provider.getAttribute(name);
				if (attribute == null) {
					// Plain attributes are created on the part itself when missing, with a type
					// derived from the value's mapping type.
					attribute = provider.createAttribute(attributeType, name);
				}
				// The raw value from the ReqIF file is stored, not a string conversion.
				attribute.setValue(value.getOriginalValue());
			}
		}
	}

	private <T> ValueMap<T> extractAttributes(final SpecElementWithAttributes specObject, final Class<T> fieldClass,
			final MappingClass mappingClass) {
		ValueMap<T> valueMap = new ValueMap<T>();
		EList<AttributeValue> values = specObject.getValues();
		for (AttributeValue attributeValue : values) {
			ValueWrapper valueWrapper = WrapperFactory.createValueWrapper(attributeValue);
			// Relies on a field definition for every value name; definitions come from object and
			// specification types in readFile.
			FieldDefinition fieldDefinition = getFieldMapping(valueWrapper.getFieldName());
			MappingField<?> fieldMapping = fieldDefinition.getFieldMapping(mappingClass);
			// Keeps only values whose mapping for this class is of the requested field type, so
			// attribute and ignore mappings are left out; for example a CHAPTER value mapped to
			// ChapterMappingFields.TITLE is kept under that key.
			if (fieldClass.isInstance(fieldMapping)) {
				T dmf = fieldClass.cast(fieldMapping);
				valueMap.add(dmf, valueWrapper);
			}
		}
		return valueMap;
	}

	private Map<ValueWrapper, Boolean> extractAdditionalAttributes(final SpecElementWithAttributes specElement,
			final MappingClass mappingClass) {
		Map<ValueWrapper, Boolean> map = new HashMap<ValueWrapper, Boolean>();
		EList<AttributeValue> values = specElement.getValues();
		for (AttributeValue attributeValue : values) {
			ValueWrapper valueWrapper = WrapperFactory.createValueWrapper(attributeValue);
			FieldDefinition fieldDefinition = getFieldMapping(valueWrapper.getFieldName());
			MappingField<?> fieldMapping = fieldDefinition.getFieldMapping(mappingClass);
			// The counterpart of extractAttributes: it keeps just the values that
			// extractAttributes skips for being attribute mappings.
			if (fieldMapping instanceof AttributeMappingField<?>) {
				AttributeMappingField<?> amf = (AttributeMappingField<?>) fieldMapping;
				map.put(valueWrapper, amf.isVersionedAttribute());
			}
		}
		return map;
	}

	/**
	 * Picks the class with the most non-empty values whose field is not ignored for it; DOCUMENT
	 * is never counted, and a null mapping counts because it is not an IgnoreMappingField.
	 */
	private MappingClass findType(final SpecObject specObject) {
		Map<MappingClass, Integer> counterMap = new HashMap<MappingClass, Integer>();
		EList<AttributeValue> values = specObject.getValues();
		for (AttributeValue attributeValue : values) {
			ValueWrapper value = WrapperFactory.createValueWrapper(attributeValue);
			FieldDefinition fieldDefinition = getFieldMapping(value.getFieldName());
			for (MappingClass mappingClass : MappingClass.values()) {
				if (mappingClass != MappingClass.DOCUMENT) {
					MappingField<?> fieldMapping = fieldDefinition.getFieldMapping(mappingClass);
					if (!(fieldMapping instanceof IgnoreMappingField)) {
						// Empty values do not count, so an object whose values are all empty gets
						// no class.
						if (!value.isValueEmpty()) {
							Integer counter = counterMap.get(mappingClass);
							if (counter == null) {
								counter = 0;
							}
							counter += 1;
							counterMap.put(mappingClass, counter);
						}
					}
				}
			}
		}
		// Finds the highest count among the counted classes.
		Integer maxValue = null;
		for (MappingClass mappingClass : MappingClass.values()) {
			Integer value = counterMap.get(mappingClass);
			if (value != null) {
				if (maxValue == null || value > maxValue) {
					maxValue = value;
				}
			}
		}
		MappingClass maxClass = null;
		if (maxValue != null && maxValue > 0) {
			for (MappingClass mappingClass : MappingClass.values()) {
				Integer value = counterMap.get(mappingClass);
				// Ties go to the last of the tied classes in MappingClass.values(), since later
				// matches overwrite earlier ones; for example CHAPTER 2 and REQUIREMENT 2 give
				// whichever of those two is declared later.
				if (NullSafeHelper.areEqual(maxValue, value)) {
					maxClass = mappingClass;
				}
			}
			return maxClass;

		} else {
			// Reached only with no counts, so the result is null.
			return maxClass;
		}
	}

	@Override
	public String exportFieldMapping() {
		// Writes into memory, so an IOException here is unexpected and becomes a RuntimeException.
		XmlStringWriter writer = new XmlStringWriter(true, true, false);
		try {
			writeClassMapping(writer);
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException("Bug: Writing in string buffer should not lead to an IOException.", e);
		}
		return writer.getString();
	}

	private void writeClassMapping(final XmlStringWriter writer) throws IOException {
		writer.writeHeader();
		// Layout is a reqifclassmapping root holding one fielddefinition per field, each with
		// mappingclass entries carrying class name and target field name.
		writer.startElement("reqifclassmapping");

		// Fields come in the sorted order of getFieldMapping, so equal mappings give the same XML.
		for (FieldDefinitionImpl fieldDefinition : getFieldMapping()) {
			String fieldName = fieldDefinition.getFieldName();
			writer.startElement("fielddefinition", "name", fieldName);
			for (MappingClass mappingClass : MappingClass.values()) {
				// Only classes the field supports are written; a supported but unmapped class is
				// written with an empty field name.
				if (fieldDefinition.isFieldMappingSupported(mappingClass)) {
					String className = mappingClass.name();
					MappingField<?> fieldMapping = fieldDefinition.getFieldMapping(mappingClass);
					String targetName = (fieldMapping != null) ? fieldMapping.getName() : "";
					writer.writeElement("mappingclass", "name", className, "field", targetName);
				}
			}
			writer.endElement();
		}

		writer.endElement();
	}

	@Override
	public void importFieldMapping(final String xmlString) {
		ByteArrayInputStream bais;
		try {
			// Encoded as UTF-8 to match what the parser reads from the byte stream.
			byte[] byteArray = xmlString.getBytes("UTF-8");
			bais = new ByteArrayInputStream(byteArray);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Bug: UTF-8 should be supported.", e);
		}
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// If the parser does not recognise one of these features, setFeature throws a
			// SAXException subtype that ends in the branch reporting unsupported XML.
			SAXParser parser = parserFactory.newSAXParser();
			// The handler applies the parsed mappings back onto this job, so readFile must have
			// built the field definitions first.
			DefaultHandler dh = new ImportMappingHandler(this);
			parser.parse(bais, dh);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Bug: Using default config.", e);
		} catch (IOException e) {
			throw new RuntimeException("Bug: Reading from string should not lead to an IOException.", e);
		} catch (SAXException e) {
			// Malformed or rejected input is reported as an argument error instead of a runtime
			// failure.
			throw new IllegalArgumentException("Provided xml is not supported.", e);
		}
	}

	@Override
	public FieldDefinition getFieldMapping(final String fieldName) {
		// Returns null for names that the loaded file does not define.
		return fieldDefinitionMapping.get(fieldName);
	}

}
