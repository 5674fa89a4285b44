package com.obbebex.tessy.model.persistence.api;

import com.obbebex.ite.model.project.api.Project;

import javax.persistence.EntityManager;

/**
 * Manages the JPA EntityManager for each project and the project DAOs.
 */
public interface IPersistanceManager {
		
	   /**
	    * Creates a new EntityManager from the EntityManagerFactory
	    * associated with the Project
	    */
		public EntityManager setEntityManager(Project project);
		
		
	    /**
	     * @return <code>EntityManager</code> 
	     */
		public EntityManager getEntityManager();
		
		
	    /**
	     * @param project
	     * @return <code>EntityManager</code> associated with the Project
	     */
		public EntityManager  getEntityManager(Project project);
		
		
		/**
		 * @param foreignId 
		 */
		public IProjectDAO getProjectByForeignId(long foreignId);
		
		
		/**
		 * @return first available project or null if no projects are currently available
		 */
		public IProjectDAO getFirstProject();
		
		
		/**
		 * @param foreignId 
		 * @param name
		 */
		public IProjectDAO createProject(long foreignId, String name);		
}
