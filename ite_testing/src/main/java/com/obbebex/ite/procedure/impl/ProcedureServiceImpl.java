/*
 * Creates procedures and finds them by scanning the store of the element passed in. Each argument
 * is cast to Element, so it must come from this in-memory model, or a ClassCastException follows.
 * Matches are made by identity: the owning test definition is compared with ==, and requirement
 * links are checked through isLinked on the procedure's or reference item's linking.
 */
package com.obbebex.ite.procedure.impl;

import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.impl.Element;
import com.obbebex.ite.testdefinition.impl.Store;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the procedures of test definitions in their project's store. Procedures have one
 * version here, so all versions are the latest ones.
 */
public class ProcedureServiceImpl implements ProcedureService
{
    public Procedure createProcedure(TestDefinition testDefinition)
    {
        Store store = ((Element)testDefinition).getStore();
        ProcedureImpl procedure = new ProcedureImpl(store, testDefinition);
        // Adding the procedure to the store is what makes the lookups below find it.
        store.getProcedures().add(procedure);
        return procedure;
    }

    public List<? extends Procedure> getLatestProcedureVersions(TestDefinition testDefinition)
    {
        List<Procedure> result = new ArrayList<Procedure>();
        for(ProcedureImpl procedure : ((Element)testDefinition).getStore().getProcedures())
        {
            // Compared by identity, so only the exact test definition object matches.
            if(procedure.getTestDefinition() == testDefinition)
            {
                result.add(procedure);
            }
        }
        return result;
    }

    public List<? extends Procedure> getLinkedProcedures(Requirement requirement, boolean allVersions)
    {
        List<Procedure> result = new ArrayList<Procedure>();
        for(ProcedureImpl procedure : ((Element)requirement).getStore().getProcedures())
        {
            // Checks only the procedure's own links; links held by its reference items are handled
            // by getLinkedReferenceItems.
            if(procedure.getRequirementLinking().isLinked(requirement))
            {
                result.add(procedure);
            }
        }
        return result;
    }

    public List<? extends ReferenceItem> getLinkedReferenceItems(Requirement requirement, boolean allVersions)
    {
        List<ReferenceItem> result = new ArrayList<ReferenceItem>();
        for(ProcedureImpl procedure : ((Element)requirement).getStore().getProcedures())
        {
            // Each reference item is tested on its own, so one procedure can add several items.
            for(ReferenceItem item : procedure.getReferenceItems())
            {
                if(item.getRequirementLinking().isLinked(requirement))
                {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
