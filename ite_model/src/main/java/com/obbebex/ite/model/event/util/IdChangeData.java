/*
 * Holds the data of an ID_CHANGE event, set once in the constructor and never changed: the
 * project, the class of the changed object and its element id before and after the change. A
 * listener can tell from it which object, of which kind, moved from which id to which.
 */
package com.obbebex.ite.model.event.util;

import com.obbebex.ite.model.project.api.Project;

/**
 * The data of an ID_CHANGE event: an object of the project got a new element id.
 */
public class IdChangeData {

    private final Project project;
    private final Class<?> objectClass;
    private final long oldElementId;
    private final long newElementId;

    public IdChangeData(Project project, Class<?> objectClass, long oldElementId, long newElementId) {
        this.project = project;
        this.objectClass = objectClass;
        this.oldElementId = oldElementId;
        this.newElementId = newElementId;
    }

    public Project getProject() {
        return project;
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }

    public long getOldElementId() {
        return oldElementId;
    }

    public long getNewElementId() {
        return newElementId;
    }
}
