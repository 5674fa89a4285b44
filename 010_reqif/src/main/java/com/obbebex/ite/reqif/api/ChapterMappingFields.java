/*
 * Lists the fixed chapter fields a source field can be mapped onto, each with its value type.
 * Every constant reports the chapter interface, its own enum name and the CHAPTER mapping class.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.requirement.api.RequirementChapter;

public enum ChapterMappingFields implements MappingField<RequirementChapter> {
	DOCUMENTPART_ID(MappingType.INTEGER), TITLE(MappingType.STRING);

	private final MappingType fieldType;

	ChapterMappingFields(MappingType fieldType) {
		this.fieldType = fieldType;
	}

	@Override
	public Class<RequirementChapter> getMappingInterface() {
		return RequirementChapter.class;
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
		return MappingClass.CHAPTER;
	}

}
