/*
 * Supplies the navigation tree from a scenario model: a scenario's children are its time steps, a
 * time step's children are its child elements, and a component function's children are the
 * functions it calls. In default projects, as reported by the ScenarioEditorController singleton,
 * the scenario shows the first time step's children directly, which hides the time-step level.
 * Root items come from the same getChildren logic applied to the viewer input.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.ComponentFunction;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepElement;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class NavigationViewTreeContentProvider  implements IStructuredContentProvider, ITreeContentProvider{

	@Override
		  public void dispose() {
		  }

		  @Override
		  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		  }

		  @Override
		  public Object[] getElements( Object element )
		  {
			  return getChildren( element );
		  }

		  @Override
		  public Object getParent( Object element )
		  {
			    if (element instanceof TimeStep) {
			    	
			    	
			    }
			    else if (element instanceof TimeStepChildElement) {
			    	 if (element instanceof FunctionCall) {
			    		 FunctionCall fc = (FunctionCall) element;
			    		 fc.getParent();
			    	 }
			    	
			  
			    }
			    return null;
			  
		  }

		
			  @Override
		  public boolean hasChildren( Object element )
		  {
			  if (element instanceof Scenario) {
				  Scenario scenario = (Scenario) element;
				  // Any time step counts here, whatever the project type.
				  return !scenario.getTimeSteps().isEmpty();
			  }
			  else if (element instanceof TimeStep) {
					  // A null child list is treated as having no children and falls through to
					  // false.
					  if ( ((TimeStep)element).getChildren() != null) {
						  return !((TimeStep)element).getChildren().isEmpty();
					  }
			  }
			  else if (element instanceof TimeStepChildElement) {
				  // Among child elements, only component functions can be expanded.
				  if (element instanceof ComponentFunction) {
					  ComponentFunction functionCall  = (ComponentFunction)element;
					  return !functionCall.getCalledFunctions().isEmpty();
				  }
					      
			  }
			  return false;
		  }

		  

		  @Override
		  public Object[] getChildren( Object element )
		  {
			  List<Object> childs = new ArrayList<Object>();
			  if (element instanceof Scenario) {
				 
				  if (ScenarioEditorController.getInstance().getProjectType() == ScenarioEditorController.ProjectType.DEFAULT) {
					  // default projects show the children of the first time step directly
					  if (!((Scenario)element).getTimeSteps().isEmpty()) {
						  // Only the first element is used, and only when it is a TimeStep;
						  // otherwise the scenario shows no children.
						  TimeStepElement next = ((Scenario)element).getTimeSteps().get(0);
						  if (next instanceof TimeStep) {
							  try {
							      childs.addAll(((TimeStep)next).getChildren());
							  } catch (Exception e) {
								// The error is printed and the scenario shows whatever children
								// were collected before it, possibly none.
								e.printStackTrace();
							}
						  }
					  }
					
					  
				  }
				  else {
					  Scenario cyTable = (Scenario) element;
					  // Non-default projects show every time-step element as its own node.
					  childs.addAll(cyTable.getTimeSteps());
				  }
			  }
           
			  else if (element instanceof TimeStep) {
				  List<TimeStepChildElement> children = ((TimeStep)element).getChildren();
                  if (children != null) {
                      childs.addAll(children);
                  }
				    
	
			  }
			 
			  else if (element instanceof TimeStepChildElement) {
				  if (element instanceof ComponentFunction) {
					  ComponentFunction  fc = (ComponentFunction) element;
					  childs.addAll(fc.getCalledFunctions());
				  }
					    
					    
			  }
			  // Always returns a new array and never null; an empty array is returned for
			  // unrecognised elements.
			  return (!childs.isEmpty()) ? childs.toArray() : new Object[0];
			    

		  }
}
