/*
 * Lists the fixed document fields a source field can be mapped onto, all three typed as strings.
 * Each constant reports the document interface, its enum name and the DOCUMENT mapping class.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.requirement.api.RequirementDocument;

public enum DocumentMappingFields implements MappingField<RequirementDocument> {
	TITLE(MappingType.STRING), ALIAS(MappingType.STRING), DESCRIPTION(MappingType.STRING);

	private final MappingType fieldType;

	DocumentMappingFields(MappingType fieldType) {
		this.fieldType = fieldType;
	}

	@Override
	public Class<RequirementDocument> getMappingInterface() {
		return RequirementDocument.class;
	}

	@Override
	public MappingType getFieldType() {
		return fieldType;
	}

	@Override
	public String getName() {
		// The reported name is the constant name, so renaming a constant changes the name callers
		// see.
		return name();
	}

	@Override
	public MappingClass getMappingClass() {
		return MappingClass.DOCUMENT;
	}

}
