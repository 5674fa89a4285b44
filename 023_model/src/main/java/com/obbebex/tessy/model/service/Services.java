package com.obbebex.tessy.model.service;

import com.obbebex.ite.common.util.BundleContextServiceLookup;
import com.obbebex.ite.common.util.CacheBundleContextServiceLookup;
import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.tessy.model.Activator;

import java.util.List;

/**
 * Both lookups take the bundle context once, when this class is first initialized, so no method
 * here should be called before the Activator holds its context.
 */
public class Services {

    /**
     * Service lookup that caches resolved services, meant for single services.
     */
    private static final ServiceLookup cachedServiceLookup = new CacheBundleContextServiceLookup(Activator.getBundleContext());
    
    /****Dynamic service lookup always fetches registered services*/
    private static final ServiceLookup dynamicServiceLookup = new BundleContextServiceLookup(Activator.getBundleContext());

    
	/**
	 * get the service of type
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Class<T> type) {
		return  cachedServiceLookup.getService(type);
	}
	
	/**
	 * throw Exception if type not found!
	 */
	@SuppressWarnings("unchecked")
	public static <T> T require(Class<T> type) {
		return cachedServiceLookup.requireService(type);
	}
    
    
	/**
	 * get all registered services of type
	 * always ask for service
	 */
	public static <T> List<T> getAll(Class<T> type){
		// Uses the dynamic lookup rather than the cached one behind get and require, so each call
		// asks for the services registered at that moment.
		return dynamicServiceLookup.getServices(type);
	}
	
	/**
	 * @return all registered services of type, always ask for service
	 */
	public static <T> List<T> requireAll(Class<T> type){
		return dynamicServiceLookup.requireServices(type);
	}
	

}
