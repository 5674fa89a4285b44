/*
 * Lists the fixed requirement fields a source field can be mapped onto, each with its value type.
 * PRIORITY is typed ENUM, which AttributeMappingImpl would store as a string. Each constant
 * reports the requirement interface, its enum name and the REQUIREMENT mapping class.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.requirement.api.Requirement;

public enum RequirementMappingFields implements MappingField<Requirement> {
	DOCUMENTPART_ID(MappingType.INTEGER), REQUIREMENT_TEXT(MappingType.STRING), SHORT_DESCRIPTION(
			MappingType.STRING), PRIORITY(MappingType.ENUM), ISSUE(MappingType.INTEGER);

	private final MappingType fieldType;

	RequirementMappingFields(MappingType fieldType) {
		this.fieldType = fieldType;
	}

	@Override
	public Class<Requirement> getMappingInterface() {
		return Requirement.class;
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
		return MappingClass.REQUIREMENT;
	}

}
