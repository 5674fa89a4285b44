package com.obbebex.tessy.coverageviewer.model.chart;

import java.util.List;

/**
 * Model container interface declaring methods for storing and managing
 * external coverage information.
 */
public interface ISubFlowModelContainer {

    /**
     * Adds a sub flow model to the internal sub flow model listing of this model.
     * @param model  The sub flow model. Must not be <code>null</code>.
     */
    public void addSubFlowModel(final SubFlowModel model);

    /**
     * Returns internal sub flow model listing. May return <code>null</code>
     * or an empty list as result for an indicator that there are no sub flow models
     * assigned to this model/node.
     * @return  The list of sub flow models. May be <code>null</code> or empty.
     */
    public List<SubFlowModel> getSubFlowModels();

    /**
     * Id of the external coverage sub flow; may be null until set.
     */
    public String getSubFlowID();

    public void setSubFlowID(final String subFlowID);

    public void setSubFlowCovered(final boolean subFlowCovered);
}
