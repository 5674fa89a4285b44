/*
 * Hands out ReqIF import, export and re-export jobs for a project and tests whether a file loads
 * as ReqIF. Activation builds a service lookup from the bundle context, and deactivation drops it.
 * Import and re-export jobs receive whatever lookup is current, so jobs created outside the active
 * period receive null.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.common.util.CacheBundleContextServiceLookup;
import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.ite.logging.api.Logger;
import com.obbebex.ite.logging.util.LogHelper;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.reqif.api.ReqIFReExportJob;
import com.obbebex.ite.reqif.api.ReqIFService;

import java.io.File;
import java.io.IOException;

import org.osgi.service.component.ComponentContext;

public class ReqIFServiceImpl implements ReqIFService {

    private static final Logger logger = LogHelper.getLogger();

    /**
     * For Java injection
     * @deprecated prefer using component model (DI)
     */
    @Deprecated 
    public ReqIFServiceImpl() { }
    
    /**
     * Cache for recently used services. 
     */
    private ServiceLookup serviceLookup = null;
    
    /**
     * Activate component from component model 
     * @param context component context
     */
    protected synchronized void activate(ComponentContext context) {
        serviceLookup = new CacheBundleContextServiceLookup(context.getBundleContext());
        logger.trace(ReqIFServiceImpl.class.getName() + " activated");
    }
    protected synchronized void deactivate(ComponentContext context) {
        serviceLookup = null;
        logger.trace(ReqIFServiceImpl.class.getName() + " deactivated");
    }
    
    @Override
    public ReqIFImportJobImpl createImportJob(Project project) {
        return new ReqIFImportJobImpl(project, serviceLookup);
    }

    @Override
    public ReqIFExportJobImpl createExportJob(Project project) {
        // The export job is built without a service lookup.
        return new ReqIFExportJobImpl(project);
    }

    @Override
    public ReqIFReExportJob createReExportJob(Project project) {
        return new ReqIFReExportJobImpl(project, serviceLookup);
    }

    @Override
    public boolean isFileSupported(File file) {
        if(file==null) {
            return false;
        }
        // Support is decided by a full load. A file that loads is supported, while an IOException
        // or ClassCastException means it is not; any other exception reaches the caller.
        try {
            LoadUtil.loadReqIFFile(file);
            return true;
        } catch (IOException e) {
            return false;
        } catch (ClassCastException e) {
            return false;
        }
    }
}
