/*
 * Lists the fixed fields of a formatted document text that a source field can be mapped onto: an
 * integer part id and a string text. Each constant reports that interface, its enum name and the
 * INFO mapping class.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.model.common.api.document.FormatedDocumentText;

public enum InfoMappingFields implements MappingField<FormatedDocumentText> {
	DOCUMENTPART_ID(MappingType.INTEGER), TEXT(MappingType.STRING);

	private final MappingType fieldType;

	InfoMappingFields(MappingType fieldType) {
		this.fieldType = fieldType;
	}

	@Override
	public Class<FormatedDocumentText> getMappingInterface() {
		return FormatedDocumentText.class;
	}

	@Override
	public MappingType getFieldType() {
		return fieldType;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public MappingClass getMappingClass() {
		return MappingClass.INFO;
	}

}
