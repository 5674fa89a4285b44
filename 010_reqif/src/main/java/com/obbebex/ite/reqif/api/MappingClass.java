/*
 * Names the four kinds of target object a field can map onto, ties each kind to its model
 * interface and display wording, and links it to its enum of fixed target fields. The static
 * lookup goes from an interface back to its kind. ClassMappingImpl builds its choice list from the
 * same four enums, adding ignore and attribute choices.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.model.common.api.document.FormatedDocumentText;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementChapter;
import com.obbebex.ite.requirement.api.RequirementDocument;

import java.util.Arrays;
import java.util.List;

public enum MappingClass {

	DOCUMENT(RequirementDocument.class, "Document"),
	CHAPTER(RequirementChapter.class, "Chapter"),
	REQUIREMENT(Requirement.class, "Requirement"),
	INFO(FormatedDocumentText.class, "Info");

	private final Class<?> interfaceClass;
	private final String wording;

	private MappingClass(Class<?> interfaceClass, String wording) {
		this.interfaceClass = interfaceClass;
		this.wording = wording;
	}

	public Class<?> getInterfaceClass() {
		return interfaceClass;
	}

	public String getWording() {
		return wording;
	}

	/**
	 * Returns only the fixed enum fields; ignore and attribute choices are not included here. For
	 * example, CHAPTER yields its two constants DOCUMENTPART_ID and TITLE.
	 */
	public List<? extends MappingField<?>> getFieldMappings() {
		switch (this) {
		case DOCUMENT:
			return Arrays.asList(DocumentMappingFields.values());
		case CHAPTER:
			return Arrays.asList(ChapterMappingFields.values());
		case REQUIREMENT:
			return Arrays.asList(RequirementMappingFields.values());
		case INFO:
			return Arrays.asList(InfoMappingFields.values());
		default:
			// Not reached by the four current constants; it throws for any constant added later
			// without its own case.
			throw new IllegalStateException("Unsupported Mapping class: " + this);
		}
	}

	/**
	 * Matches by exact class equality, so a subclass or an implementing class is not recognised
	 * and, like any unknown or null argument, yields null.
	 */
	public static MappingClass getMappingClass(Class<?> interfaceClass) {
		if (Requirement.class.equals(interfaceClass)) {
			return REQUIREMENT;
		} else if (RequirementDocument.class.equals(interfaceClass)) {
			return DOCUMENT;
		} else if (RequirementChapter.class.equals(interfaceClass)) {
			return CHAPTER;
		} else if (FormatedDocumentText.class.equals(interfaceClass)) {
			return INFO;
		}
		return null;
	}

}
