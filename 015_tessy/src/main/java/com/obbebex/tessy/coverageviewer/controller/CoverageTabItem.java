/*
 * SWT tab item that carries per-tab coverage data: a table viewer, a condition id and a condition
 * source model. Callers fill these values through the setters after construction. getIConditionID
 * and getConditionID return the same field.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class CoverageTabItem extends TabItem
{
    private TableViewer viewer;
    private int iConditionID;
    private ConditionSourceCodeDataModel conditionSourceModel;

    public int getIConditionID()
    {
        return iConditionID;
    }

    public void setIConditionID(int iConditionID)
    {
        this.iConditionID = iConditionID;
    }

    public CoverageTabItem(TabFolder parent, int style)
    {
        super(parent, style);
    }

    public TableViewer getTableViewer()
    {
        return viewer;
    }

    public void setTableViewer(TableViewer viewer)
    {
        this.viewer = viewer;
    }

    /**
     * SWT's default checkSubclass throws an SWTException for subclasses of TabItem outside SWT.
     * The empty override permits this subclass.
     */
    @Override
    protected void checkSubclass()
    {
        // allow to subclass TabItem
    }

    public int getConditionID()
    {
        return iConditionID;
    }

    public ConditionSourceCodeDataModel getConditionSourceModel()
    {
        return conditionSourceModel;
    }

    /**
     * Despite its name, this setter stores the value that getConditionSourceModel returns.
     */
    public void setSourceCodeModel(ConditionSourceCodeDataModel conditionSourceCodeDataModel)
    {
        this.conditionSourceModel = conditionSourceCodeDataModel;
    }
}
