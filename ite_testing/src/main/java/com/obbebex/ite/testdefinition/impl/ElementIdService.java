package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.service.VersionIdService;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;

/**
 * Finds elements of one type by project and element id; a given version number must be the
 * element's own.
 */
public class ElementIdService<T> implements VersionIdService<T>
{
    private final Class<T> type;

    public ElementIdService(Class<T> type)
    {
        this.type = type;
    }

    public Long getElementId(T version)
    {
        return ((Element)version).getElementId();
    }

    public T getVersion(long projectId, long elementId, VersionNumber version)
    {
        Store store = Store.find(projectId);
        Element element = store == null ? null : store.find(elementId, type);
        return element == null || (version != null && !version.equals(element.getVersionNumber())) ? null : type.cast(element);
    }
}
