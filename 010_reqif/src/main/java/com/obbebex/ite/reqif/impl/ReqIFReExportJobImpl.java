/*
 * Writes requirement attribute values back into the inherited ReqIF model and saves it to a file.
 * exportFile first collects, for each mapped requirement document, the attributes whose value
 * holds a "$(...)" marker. It then copies those attributes from each spec object's requirement
 * into string attribute values. Missing values, attribute definitions and one shared string
 * datatype are created on demand by getValue, getDefinition and getDatatypeDefinition, so later
 * spec objects of the same type reuse what earlier ones created.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.common.util.MapHelper;
import com.obbebex.ite.common.util.NullSafeHelper;
import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.ite.common.util.progress.ProgressHelper;
import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttribute;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.reqif.api.ReqIFReExportJob;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.reqif10.AttributeDefinition;
import org.eclipse.rmf.reqif10.AttributeDefinitionString;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueString;
import org.eclipse.rmf.reqif10.DatatypeDefinitionString;
import org.eclipse.rmf.reqif10.ReqIF10Factory;
import org.eclipse.rmf.reqif10.SpecObject;
import org.eclipse.rmf.reqif10.SpecObjectType;

public class ReqIFReExportJobImpl extends ReqIFImportJobImpl implements ReqIFReExportJob {

    private DatatypeDefinitionString datatypeDefinition;
    
    /**
     * True when "$(" is followed by ")" at least three characters after the start of "$(". For
     * "$(x)" the marker is at 0 and ')' is at 3, so the result is true; for "$()" the search
     * starts at index 3, finds nothing and returns false.
     */
    private static boolean isExportAttribute(String value) {
        int i = value.indexOf("$(");
        if( i<0 ) {
            return false;
        }
        i = value.indexOf(')', i+3);
        if( i>0 ) {
            return true;
        }
        return false;
    }
    
    public ReqIFReExportJobImpl(final Project project, final ServiceLookup serviceLookup) {
        super(project, serviceLookup);
    }
    
    @Override
    public IStatus exportFile(final File file, final IProgressMonitor monitor) throws IOException {
        // The total is one step per spec object plus six; the analysis and each spec object
        // increment it once.
        ProgressHelper progress = new ProgressHelper(monitor, "Export ReqIF file", requirementMap.size()+6);

        
        /*
         * Analyse what to export
         */
        Map<RequirementDocument, Map<String, Boolean>> documentMap = new HashMap<RequirementDocument, Map<String,Boolean>>();
        // documentMap maps each document to its marked attribute names, each with a versioned
        // flag; documents with no marked attribute get no entry.
        for (final DocumentMappingImpl mapping : getDocumentMapping()) {
            RequirementDocument document = mapping.getRequirementDocument();
            if(document==null)
                continue;
            
            for (Attribute attribute : document.getAttributeList()) {
                if( isExportAttribute(attribute.getValueAsString()) ) {
                    MapHelper.getOrCreateSubMap(documentMap, document).put(attribute.getName(), false);
                }
            }
            // Versioned attributes are put after plain ones, so a name found both ways ends up
            // flagged true.
            for (VersionedAttribute attribute : document.getVersionedAttributes()) {
                Object value = attribute.getValue();
                if( value instanceof String && isExportAttribute((String)value) ) {
                    MapHelper.getOrCreateSubMap(documentMap, document).put(attribute.getName(), true);
                }
            }
        }
        // With nothing marked, no file is written and the caller gets a WARNING status instead of
        // OK.
        if( documentMap.isEmpty() ) {
            // Nothing to export.
            progress.finish();
            return new Status(IStatus.WARNING, "com.obbebex.ite.reqif", "There are no attributes defined for export.");
        }
        progress.increment();
        
        
        for (Map.Entry<SpecObject,Requirement> entry : requirementMap.entrySet()) {
            SpecObject specObject = entry.getKey();    
            Requirement requirement = entry.getValue();
            
            // A null sub-map means the requirement's document has no marked attributes, so this
            // spec object is left unchanged.
            Map<String,Boolean> attributeMap = documentMap.get(requirement.getDocument());
            if( attributeMap == null ) {
                progress.increment();
                continue;
            }
            
            for (Map.Entry<String, Boolean> subEntry : attributeMap.entrySet()) {
                String attributeName = subEntry.getKey();
                Boolean versioned = subEntry.getValue();
                String value = getAttributeValue(requirement, attributeName, versioned);
                
                // An existing string value of that name is reused, so repeated exports overwrite
                // it rather than duplicate it.
                AttributeValueString attributeValue = getValue(specObject, attributeName);
                attributeValue.setTheValue(value);
            }
            progress.increment();
        }
        
        LoadUtil.saveReqIFFile(file, reqIF);
        progress.finish();
        
        return Status.OK_STATUS;
    }
    
    /**
     * Matches string values by the long name of their definition; if none matches, a new value
     * bound to the definition from getDefinition is appended to the spec object.
     */
    private AttributeValueString getValue(SpecObject specObject, String attributeName) {
        EList<AttributeValue> values = specObject.getValues();
        for (AttributeValue value : values) {
            if( value instanceof AttributeValueString ) {
                AttributeValueString valueString = (AttributeValueString)value;
                AttributeDefinitionString definition = valueString.getDefinition();
                if( NullSafeHelper.areEqual(attributeName, definition.getLongName()) ) {
                    return valueString;
                }
            }
        }
        
        // Not found --> Create new.
        AttributeValueString attributeValue = getFactory().createAttributeValueString();
        AttributeDefinitionString definition = getDefinition(specObject.getType(), attributeName);
        attributeValue.setDefinition(definition);
        specObject.getValues().add(attributeValue);
        return attributeValue;
    }

    /**
     * Versioned attributes must be of type STRING and are returned by a cast; any other type
     * throws and aborts the export. Plain attributes go through getValueAsString.
     */
    private String getAttributeValue(final Requirement requirement, final String attributeName, final boolean versioned) {
        if( versioned ) {
            VersionedAttribute attribute = requirement.getVersionedAttribute(attributeName);
            if( attribute.getType() == AttributeType.STRING ) {
                return (String)attribute.getValue();
            }
            else {
                throw new RuntimeException("Missing implementation for attribute type: " + attribute.getType());
            }
        }
        else {
            Attribute attribute = requirement.getAttribute(attributeName);
            return attribute.getValueAsString();
        }
    }

    /**
     * Reuses a string definition with this long name from the type; otherwise it adds a new one on
     * the shared datatype, which every later spec object of that type then finds.
     */
    private AttributeDefinitionString getDefinition(
            SpecObjectType type, String attributeName) {
        EList<AttributeDefinition> attributes = type.getSpecAttributes();
        for (AttributeDefinition definition : attributes) {
            if( NullSafeHelper.areEqual(attributeName, definition.getLongName()) && definition instanceof AttributeDefinitionString) {
                return (AttributeDefinitionString)definition;
            }
        }
        
        // Not found --> Create new.
        AttributeDefinitionString definition = getFactory().createAttributeDefinitionString();
        definition.setLongName(attributeName);
        definition.setType(getDatatypeDefinition());
        type.getSpecAttributes().add(definition);
        
        return definition;
    }

    /**
     * Created on first use with a 4000-character limit and registered once in the model's
     * datatypes; later calls return the cached field.
     */
    private DatatypeDefinitionString getDatatypeDefinition() {
        if( datatypeDefinition!=null ) {
            return datatypeDefinition;
        }
        datatypeDefinition = getFactory().createDatatypeDefinitionString();
        datatypeDefinition.setDesc("ITE Attribute String");
        datatypeDefinition.setLongName("ITE Attribute String");
        datatypeDefinition.setMaxLength(BigInteger.valueOf(4000));
        reqIF.getCoreContent().getDatatypes().add(datatypeDefinition);
        return datatypeDefinition;
    }

    private ReqIF10Factory getFactory() {
        return ReqIF10Factory.eINSTANCE;
    }

    /**
     * Empty: this job attaches no import files.
     */
    @Override
	protected void attachImportFiles(String fileName, RequirementDocument requirementDocument) {
	}
}
