/*
 * Turns test-model domain objects into GUI proxy objects through one shared factory instance.
 * createProxy picks the proxy class by testing the object's type in a fixed order and wraps the
 * object. The two createProxyList overloads build on createProxy. One maps a plain list. The other
 * first finds the children of a proxy's domain object: the latest procedure versions for a module,
 * the tree children for any other tree item.
 */
package com.obbebex.tessy.model.proxy.api;

import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.model.common.api.IteTreeItem;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.tessy.model.proxy.impl.ITEDocumentProxy;
import com.obbebex.tessy.model.proxy.impl.ITEFolderProxy;
import com.obbebex.tessy.model.proxy.impl.ITEModuleProxy;
import com.obbebex.tessy.model.proxy.impl.ITEProjectProxy;
import com.obbebex.tessy.model.proxy.impl.ITETestObjectProxy;
import com.obbebex.tessy.model.proxy.impl.ITETestRunProxy;
import com.obbebex.tessy.model.service.Services;

import java.util.ArrayList;
import java.util.List;

/**
 * The Factory is responsible for creating proxy objects.<br>
 * 
 */
public class ProxyFactory
{

    /**
     * Null until the first getInstance call, then the one factory that every later call returns.
     */
    private static ProxyFactory fInstance = null;


    public static ProxyFactory getInstance()
    {
        // The factory is created on first use. It has no other fields, so the single instance
        // carries no state between calls.
        if(fInstance == null)
        {
            fInstance = new ProxyFactory();
        }

        return fInstance;
    }


    /**
     * Each call builds a new proxy, so two calls for one document give distinct objects that
     * ITEDocumentProxy.equals treats as equal. The type checks run in order and the first match
     * wins, so an object that is both a document and a chapter becomes a document proxy. An
     * ITEDocumentProxy passed in is itself a TestDefinitionDocument and is wrapped a second time.
     * Null matches no type and reaches the throw, where getClass raises NullPointerException
     * instead of IllegalArgumentException.
     */
    public Object createProxy(Object object)
    {
        // singular objects
        if(object instanceof Project)
        {
            return new ITEProjectProxy((Project)object);
        }
        if(object instanceof TestDefinitionDocument)
        {
            return new ITEDocumentProxy((TestDefinitionDocument)object);
        }
        if(object instanceof TestDefinitionChapter)
        {
            return new ITEFolderProxy((TestDefinitionChapter)object);
        }
        if(object instanceof TestDefinition)
        {
            return new ITEModuleProxy((TestDefinition)object);
        }
        if(object instanceof Procedure)
        {
            return new ITETestObjectProxy((Procedure)object);
        }
        if(object instanceof TestRun)
        {
            return new ITETestRunProxy((TestRun)object);
        }
        throw new IllegalArgumentException("don't now how to create a proxy object for `" + object.getClass().getName()
                + "`");
    }


    /**
     * Creates a proxy for each item of the given list.
     * 
     * @param list the items, may be null
     * @return the proxies, empty if the list is null
     */
    public List<Object> createProxyList(List<? extends IteTreeItem> list)
    {
        // Input order is kept, so [project, testRun] gives [ITEProjectProxy, ITETestRunProxy]. If
        // any element has an unsupported type, the whole call throws and no partial list is
        // returned.
        List<Object> result = new ArrayList<Object>();
        if(list != null)
        {
            for(IteTreeItem i : list)
            {
                result.add(createProxy(i));
            }
            return result;
        }
        return result;
    }


    /**
     * Creates proxies for the children of the given proxy's domain object. For modules these are the latest
     * procedure versions.
     * 
     * @param parent the parent proxy
     * @return the child proxies
     */
    public List<Object> createProxyList(IteProxyObject<?> parent)
    {
        Object parentObject = parent.getDelegate();
        // This check runs before the general tree-item case, so a module lists its latest
        // procedure versions instead of its tree children. If the service returns null, control
        // falls through to the checks below.
        if(parentObject instanceof TestDefinition)
        {
            TestDefinition module = (TestDefinition)parentObject;
            ProcedureService procedureService = Services.require(ProcedureService.class);
            List<? extends Procedure> procedures = procedureService.getLatestProcedureVersions(module);
            if(procedures != null)
            {
                List<Object> result = new ArrayList<Object>();
                for(Procedure i : procedures)
                {
                    result.add(createProxy(i));
                }

                return result;
            }
        }
        if(parentObject instanceof IteTreeItem)
        {
            IteTreeItem object = (IteTreeItem)parentObject;
            return createProxyList(object.getChilds());
        }
        // A delegate that is not a tree item yields an empty list, never null.
        return new ArrayList<Object>();
    }
}
