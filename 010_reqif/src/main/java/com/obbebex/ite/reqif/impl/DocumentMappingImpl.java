/*
 * Holds the import decision for one ReqIF Specification: whether it maps onto an existing
 * RequirementDocument, becomes a new document, or is ignored. A title is derived from the
 * Specification's attribute values, using the import job's field mapping for
 * DocumentMappingFields.TITLE and falling back to a "Description" attribute and then the long
 * name. findMatchingDocument looks that title up among the project's documents. The three state
 * fields are coupled: setRequirementDocument(null) switches to create-new, and
 * setCreateNewDocument(true) clears any chosen document.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.common.util.NullSafeHelper;
import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.reqif.api.DocumentMapping;
import com.obbebex.ite.reqif.api.DocumentMappingFields;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.impl.wrapper.ValueWrapper;
import com.obbebex.ite.reqif.impl.wrapper.WrapperFactory;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.Specification;

/**
 * Implementation class for {@link DocumentMapping}
 */
public class DocumentMappingImpl implements DocumentMapping
{

    /**
     * Source of every attribute value read for the title; fixed for the object's lifetime.
     */
    private final Specification specification;

    /**
     * Supplies the field mapping list, the project and the service lookup used by getPossibleTitle
     * and findMatchingDocument.
     */
    private final ReqIFImportJobImpl importJob;

    /**
     * Null until a document is set or matched; cleared again by setCreateNewDocument(true).
     */
    private RequirementDocument requirementDocument;

    /**
     * False by default; only setRequirementDocument and setCreateNewDocument change it.
     */
    private boolean createNewDocument;

    /**
     * When true, isDocumentMappingComplete reports true whatever the other fields hold.
     */
    private boolean ignore;

    public DocumentMappingImpl(ReqIFImportJobImpl importJob, Specification specification)
    {
        this.specification = specification;
        this.importJob = importJob;
        requirementDocument = null;
    }

    /**
     * Scans the values in order and returns the first one whose wrapped field name is
     * "Description"; if none matches, it returns whatever getLongName gives.
     */
    private String findDescription()
    {
        EList<AttributeValue> values = specification.getValues();

        for (AttributeValue value : values)
        {
            ValueWrapper valueWrapper = WrapperFactory.createValueWrapper(value);
            if (NullSafeHelper.areEqual(valueWrapper.getFieldName(), "Description"))
            {
                return valueWrapper.getStringValue();
            }
        }

        return specification.getLongName();
    }

    /**
     * Only the first field definition whose DOCUMENT mapping is TITLE is used; identity comparison
     * is enough because the mapping field is an enum constant.
     */
    @Override
    public String getPossibleTitle()
    {
        FieldDefinitionImpl titleFieldDefinition = null;
        for (FieldDefinitionImpl fieldDefinition : importJob.getFieldMapping())
        {
            if (fieldDefinition.getFieldMapping(MappingClass.DOCUMENT) == DocumentMappingFields.TITLE)
            {
                titleFieldDefinition = fieldDefinition;
                break;
            }
        }

        // no mapping for title is found, get default
        if (titleFieldDefinition == null)
        {
            return findDescription();
        }

        // Example: if field "Name" is mapped to TITLE and this Specification has a "Name" value
        // "Spec A", the result is "Spec A"; the first matching value wins.
        String fieldName = titleFieldDefinition.getFieldName();
        for (AttributeValue value : specification.getValues())
        {
            ValueWrapper valueWrapper = WrapperFactory.createValueWrapper(value);
            if (NullSafeHelper.areEqual(fieldName, valueWrapper.getFieldName()))
            {
                return valueWrapper.getStringValue();
            }
        }
        // The mapped field does not occur on this Specification, so the default title is used.
        return findDescription();
    }

    @Override
    public RequirementDocument getRequirementDocument()
    {
        return requirementDocument;
    }

    @Override
    public void setRequirementDocument(RequirementDocument requirementDocument)
    {
        this.requirementDocument = requirementDocument;
        // A null document means nothing exists to reuse, so a new one must be created; a non-null
        // document clears the create flag.
        createNewDocument = requirementDocument == null;

    }

    /**
     * Compares titles exactly, in the order the service returns the documents. The first match is
     * adopted through setRequirementDocument, which also clears createNewDocument. With no match
     * it returns null and leaves the state unchanged.
     */
    @Override
    public RequirementDocument findMatchingDocument()
    {
        String title = getPossibleTitle();
        Project project = importJob.getProject();
        ServiceLookup serviceLookup = importJob.getServiceLookup();
        // The service is looked up through the job on every call rather than cached.
        RequirementDocumentService service = serviceLookup.requireService(RequirementDocumentService.class);
        List<? extends RequirementDocument> requirementDocuments = service.getRequirementDocuments(project);
        for (RequirementDocument document : requirementDocuments)
        {
            if (NullSafeHelper.areEqual(title, document.getTitle()))
            {
                setRequirementDocument(document);
                return document;
            }
        }

        return null;
    }

    @Override
    public boolean isCreateNewDocument()
    {
        return createNewDocument;
    }

    @Override
    public void setCreateNewDocument(boolean createNew)
    {
        // Passing false keeps any existing document, so the mapping stays incomplete if none was
        // chosen.
        this.createNewDocument = createNew;
        if (createNew)
        {
            // clean requirement document when new document is needed.
            requirementDocument = null;
        }
    }

    /**
     * Checks ignore, then create-new, then a chosen document. Example: ignore false,
     * createNewDocument false and document null gives false.
     */
    @Override
    public boolean isDocumentMappingComplete()
    {
        if (ignore)
        {
            return true;
        }

        if (createNewDocument)
        {
            // nothing to check
            return true;
        }

        if (requirementDocument != null)
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isIgnore()
    {
        return ignore;
    }

    @Override
    public void setIgnore(boolean ignore)
    {
        this.ignore = ignore;
    }

    protected Specification getSpecification()
    {
        return this.specification;
    }

}
