/*
 * Supplies the text and icon for each node of the scenario navigation tree, reading the scenario
 * held by the navigation view passed to the constructor. getText builds each label from the
 * element's type: the scenario name, time positions computed as step number times the scenario's
 * time step, call signatures with parameters, return values and time windows, variable assignments
 * or checks, and the first line of user code. getImage picks an icon by type and, once the
 * scenario has been executed, by an evaluable element's passed or failed state. It then overlays a
 * warning sign on invalid elements. The images are created when the provider is constructed and
 * released in dispose.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.ComponentFunction;
import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.EmptyTimeStepContainer;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.HexCheck;
import com.obbebex.tessy.sce.api.HexSet;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.SetVariable;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepEOS;
import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.sce.impl.UserCodeImpl;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GraphicsHelper;
import com.obbebex.tessy.scenarioeditor.helper.ModelHelper;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.views.NavigationView;

import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the navigation tree
 * 
 */
public class NavigationViewTreeLabelProvider extends LabelProvider {
  
  /**
   * Each field initializer creates a new SWT image for this provider instance, so every image is
   * an operating-system resource that lives until dispose releases it.
   */
  protected final Image CCODE_IMG  = PluginImages.getImageDescriptorMap("c_file_obj").get("obj16").createImage();
  protected final Image CCODE_IMG_PASSED  = PluginImages.getImageDescriptorMap("c_file_obj_eval_passed").get("obj16").createImage();
  protected final Image CCODE_IMG_FAILED  = PluginImages.getImageDescriptorMap("c_file_obj_eval_failed").get("obj16").createImage();

  public Image VARIABLES_IMG = PluginImages.getImageDescriptorMap("var_in_out").get("elcl16").createImage();
  public Image VARIABLES_IN_IMG = PluginImages.getImageDescriptorMap("var_in").get("elcl16").createImage();
  private final Image VARIABLES_HEXDATA_SET_IMG = PluginImages.getImageDescriptorMap("binary_in").get("elcl16").createImage();
  private final Image VARIABLES_HEXDATA_CHECK_IMG = PluginImages.getImageDescriptorMap("binary_out").get("elcl16").createImage();
  private final Image VARIABLES_HEXDATA_CHECK_EVAL_PASSED_IMG = PluginImages.getImageDescriptorMap("binary_out_eval_passed").get("obj16").createImage();
  private final Image VARIABLES_HEXDATA_CHECK_EVAL_FAILED_IMG = PluginImages.getImageDescriptorMap("binary_out_eval_failed").get("obj16").createImage();
  public Image VARIABLES_OUT_IMG = PluginImages.getImageDescriptorMap("var_out").get("elcl16").createImage();
  public Image VARIABLES_OUT_EVAL_PASSED_IMG = PluginImages.getImageDescriptorMap("var_out_eval_passed").get("obj16").createImage();
  public Image VARIABLES_OUT_EVAL_FAILED_IMG = PluginImages.getImageDescriptorMap("var_out_eval_failed").get("obj16").createImage();
  
  protected TreeViewer viewer;

  private Image TIMESTEP_IMG = PluginImages.getImageDescriptorMap("timestep").get("obj16").createImage();
  private Image TIMESTEP_EVAL_PASSED_IMG = PluginImages.getImageDescriptorMap("timestep_eval_passed").get("obj16").createImage();
  private Image TIMESTEP_EVAL_FAILED_IMG = PluginImages.getImageDescriptorMap("timestep_eval_failed").get("obj16").createImage();

  private Image GEAR_IMG = PluginImages.getImageDescriptorMap("gear").get("obj16").createImage();
  private Image GEAR_EVAL_PASSED_IMG = PluginImages.getImageDescriptorMap("gear_eval_passed").get("obj16").createImage();
  private Image GEAR_EVAL_FAILED_IMG = PluginImages.getImageDescriptorMap("gear_eval_failed").get("obj16").createImage();
  private Image GEAR_WORK_TASK_IMG = PluginImages.getImageDescriptorMap("workingTaskWarning").get("obj16").createImage();
  private Image GEAR_EXTERN_IMG = PluginImages.getImageDescriptorMap("gearExtern").get("obj16").createImage();
  private Image GEAR_EXTERN_EMPTY_IMG = PluginImages.getImageDescriptorMap("gear_extern_empty").get("obj16").createImage();
  private Image GEAR_EXTERN_EVAL_PASSED_IMG = PluginImages.getImageDescriptorMap("gearExtern_eval_passed").get("obj16").createImage();
  private Image GEAR_EXTERN_EVAL_FAILED_IMG = PluginImages.getImageDescriptorMap("gearExtern_eval_failed").get("obj16").createImage();
  
  private Image DUMMY_ELEMENT = PluginImages.getImageDescriptorMap("dummyelement").get("obj16").createImage();
  
  private Image INIT = PluginImages.getImageDescriptorMap("init").get("obj16").createImage();
  private Image EOS  = PluginImages.getImageDescriptorMap("end").get("obj16").createImage();
  
  
  // navigation view
  private NavigationView view;

  public NavigationViewTreeLabelProvider(NavigationView view) {
    super();
    this.view = view;
  }

  @Override
  public String getText(Object element) {
    // The view must already hold a scenario: getTimeStep is called on it for every element,
    // including elements whose label does not use the time step.
    Scenario scenario = getScenario();
    int timeStep = scenario.getTimeStep();

    // Scenario
    if (element instanceof Scenario) {
      return ((Scenario) element).getName();
      
    // TimeStep - EOS
    } else if (element instanceof TimeStepEOS) {
      // The end-of-scenario test comes before the TimeStep test, so an EOS element gets this label
      // even if it is also a TimeStep.
      return ("[End of Scenario, " + scenario.getDuration() + " " + scenario.getTimeUnit() + "]");
    }
    
    // TimeSteps
    else if (element instanceof TimeStep) {
      
      // Init timestep
      if (((TimeStep) element).getType() == TimeStep.TimeStepType.INIT) return "INIT";
      
      int currentBrick = ((TimeStep) element).getNumber();
      // The step number is scaled to scenario time, so step 3 with a time step of 10 and unit "ms"
      // gives "30 ms".
      return currentBrick * timeStep + " " + scenario.getTimeUnit();
    
    // Empty timestep
    } else if (element instanceof EmptyTimeStepContainer) {
      EmptyTimeStepContainer emptyTimeStepContainer = (EmptyTimeStepContainer) element;
      return "[" + emptyTimeStepContainer.getStartPosition() + " - " + emptyTimeStepContainer.getEndPosition() + " " + scenario.getTimeUnit() + "]";
    }
    
    // Concrete elements
    else if (element instanceof TimeStepChildElement) {
      
      // Function call
      if (element instanceof ComponentFunction) {
        ComponentFunction function = (ComponentFunction) element;
        // parameters
        List params = function.getParameters();
        String paramsStr = ModelHelper.getParamString(params);
        // An empty list gives "()". A non-empty or null list is wrapped around whatever
        // getParamString returned.
        paramsStr = (params != null) && (params.isEmpty()) ? "()" : "(" + paramsStr + ")";
        //return variable
        ReturnValue returnValue = function.getReturnValue();
        // An empty return value adds nothing; otherwise it is appended after the parameters. For
        // example, a function named f with parameter string "1, 2" and return value 5 gives "f(1,
        // 2) == 5".
        String returnValueStr = ((returnValue == null) || returnValue.getValue().equals("")) ? "" : " == " + returnValue.getValue();
        paramsStr += returnValueStr;

        return function.getName() + paramsStr;
        
      // Called function / func_test
      } else if (element instanceof FunctionCall) {
        String timeSequence = "";
        // parameters
        FunctionCall function = (FunctionCall) element;
        List params = function.getParameters();
        int length = function.getTimeFrame();
        // TimeSequence
        ScenarioElement parent = function.getParent();
        if (parent instanceof TimeStep) {
          TimeStep parentStep = (TimeStep) parent;
          // The window starts at the parent step's time and spans the call's time frame. Parent
          // step 2, time step 10, time frame 5 and unit "ms" give " [20 - 25 ms]". A parent that
          // is not a TimeStep gets no window.
          int start = parentStep.getNumber() * timeStep;
          int end = start + length;
          timeSequence += " [" + start + " - " + end + " " + scenario.getTimeUnit() + "]";
        }
        
        String paramsStr = ModelHelper.getParamString(params);
        // The time window is appended after the parameter list, whether that list is empty, non-empty
        // or null.
        paramsStr = ((params != null) && (params.isEmpty()) ? "()" : "(" + paramsStr + ")") + timeSequence;
        return function.getName() + paramsStr;
        
      // Variable
      } else if (element instanceof Variable) {
        
        Variable variable = (Variable) element;
        
        // Read
        if (element instanceof CheckVariable) {
          String expectedValue = ((CheckVariable) variable).getExpectedValue();
          // An empty expected value leaves just the name; otherwise the label reads like "x == 3".
          expectedValue = (expectedValue.equals("")) ? expectedValue : " == " + expectedValue;
          return variable.getName() + expectedValue;
  
        // Write
        } else if (element instanceof SetVariable) {
          String writtenValue = ((SetVariable) variable).getValue();
          // An empty written value leaves just the name; otherwise the label reads like "x = 3".
          writtenValue = (writtenValue.equals("")) ? writtenValue : " = " + writtenValue;
          return variable.getName() + writtenValue;
        
        // Other
        } else return variable.getName();
      
      // User code
      } else if (element instanceof UserCode) {
        // Only the first line of the code is shown, so multi-line user code stays on one tree row.
        return extractFirstLine(((UserCode) element).getCode());
      }
    }

    // Any element that matches none of the branches above, including a TimeStepChildElement of an
    // unhandled kind, is labelled "?".
    return "?";
  }

  /**
   * Extracts the first line of some text, shortened and followed by "..."
   * @param text
   * @return the shortened first line
   */
  private String extractFirstLine(String text) {
    // check
    if ((text == null) || (text.trim().length() == 0)) return "...";
    // Extract
    int pos = text.indexOf("\n");
    // Without a newline, text longer than 25 characters is cut to its first 25; shorter text loses
    // only its final character, so "x=1;" becomes "x=1...".
    int maxLength = text.length() - 1;
    if (text.length() > 25) maxLength = 25;
    // With a newline, everything from the character before it is dropped, and no 25-character cap
    // applies to that first line. For "ab\r\ncd", the newline is at 3, so "ab..." is returned.
    return text.substring(0, pos != -1 ? Math.max(pos - 1, 0) : maxLength) + "...";
  }
  
  @Override
  public Image getImage(Object element) {
    Image image = null;

    // EOS
    if (element instanceof TimeStepEOS) {
      // Returns at once, so the end-of-scenario icon never gets the invalid-element overlay
      // applied at the end of this method.
      return EOS;
      
    // empty timestep
    } else if (element instanceof EmptyTimeStepContainer) {
      image = DUMMY_ELEMENT;
      
    // TimeStep
    } else if (element instanceof TimeStep) {
      // Init time step
      if (((TimeStep) element).getType() == TimeStep.TimeStepType.INIT) {
        image = INIT;
        
      // Time step
      } else {
        // if timestep was already evaluated, return the timestep passed / failed
        if (getScenario().isExecuted() && (element instanceof Evaluable)) {
          // Evaluation icons are used only after the scenario has run; any state other than FAILED
          // or PASSED falls back to the plain icon.
          switch (((Evaluable) element).getPassed()) {
          case FAILED:
            image = TIMESTEP_EVAL_FAILED_IMG;
            break;
          case PASSED:
            image = TIMESTEP_EVAL_PASSED_IMG;
            break;
          default:
            image = TIMESTEP_IMG;
            break;
          }
        
        // we do not know the eval state, but give a default timestep image
        } else {
          image = TIMESTEP_IMG;
        }
        
      }
    
    // Child element
    } else if (element instanceof TimeStepChildElement) {
      
      // Function Call
      if (element instanceof ComponentFunction) {
        Function func = (Function) element;
        // A work-task function always shows the work-task icon, whatever its evaluation result.
        if (ScenarioEditorController.getInstance().isWorkTask(func)) {
          image = GEAR_WORK_TASK_IMG;
        } else {
          // if element was already evaluated, return the passed / failed image
          if (getScenario().isExecuted() && (element instanceof Evaluable)) {
            switch (((Evaluable) element).getPassed()) {
            case FAILED:
              image = GEAR_EVAL_FAILED_IMG;
              break;
            case PASSED:
              image = GEAR_EVAL_PASSED_IMG;
              break;
            default:
              image = GEAR_IMG;
              break;
            }
          
          // we do not know the eval state, but give a default gear image
          } else {
            image = GEAR_IMG;
          }  
        }
        
      // Extern / called  function
      } else if (element instanceof FunctionCall) {
  
        
        // if element was already evaluated, return the passed / failed image
        if (getScenario().isExecuted() && (element instanceof Evaluable)) {
          switch (((Evaluable) element).getPassed()) {
          case FAILED:
            image = GEAR_EXTERN_EVAL_FAILED_IMG;
            break;
          case PASSED:
            image = GEAR_EXTERN_EVAL_PASSED_IMG;
            break;
          default:
            image = GEAR_EXTERN_IMG;
            break;
          }
          
        } else {
          image = GEAR_EXTERN_IMG;
        }
     
        // The strikethrough is drawn over whichever extern icon was chosen above, including a
        // passed or failed icon, when the call count is zero.
        FunctionCall cAfunc = (FunctionCall)element;
        if (cAfunc.getCallCount() == 0) {
          image = GraphicsHelper.drawStrikethrough(image);
        }
        
      // Variable - I/O
      } else if (element instanceof Variable) {
        
        // The hex types are tested first, so they keep their binary icons even if they also
        // implement SetVariable or CheckVariable.
        if (element instanceof HexSet) {
          image = VARIABLES_HEXDATA_SET_IMG;
        } else if (element instanceof HexCheck) {
           // if element was already evaluated, return the passed / failed image
          if (getScenario().isExecuted() && (element instanceof Evaluable)) {
            switch (((Evaluable) element).getPassed()) {
            case FAILED:
              image = VARIABLES_HEXDATA_CHECK_EVAL_FAILED_IMG;
              break;
            case PASSED:
              image = VARIABLES_HEXDATA_CHECK_EVAL_PASSED_IMG;
              break;
            default:
              // check, but no result!
              image = VARIABLES_HEXDATA_CHECK_IMG;
              break;
            }
            
          } else {
            image = VARIABLES_HEXDATA_CHECK_IMG;
          }
        } else if (element instanceof SetVariable) {
          image = VARIABLES_IN_IMG;
        } else if(element instanceof CheckVariable) {
          // if element was already evaluated, return the passed / failed image
          if (getScenario().isExecuted() && (element instanceof Evaluable)) {
            switch (((Evaluable) element).getPassed()) {
            case FAILED:
              image = VARIABLES_OUT_EVAL_FAILED_IMG;
              break;
            case PASSED:
              image = VARIABLES_OUT_EVAL_PASSED_IMG;
              break;
            default:
              // check, but no result!
              image = VARIABLES_OUT_IMG;
              break;
            }
            
          } else {
            image = VARIABLES_OUT_IMG;
          }
        } else {

          image = VARIABLES_IMG;
        }
      
      // USER CODE
      } else if (element instanceof UserCode) {
        // if element was already evaluated, return the passed / failed image
        if (getScenario().isExecuted() ) {
          // This branch has no Evaluable test: once the scenario is executed, a UserCode element
          // must be a UserCodeImpl or this cast fails.
          switch (((UserCodeImpl) element).getPassed()) {
          case FAILED:
            image = CCODE_IMG_FAILED;
            break;
          case PASSED:
            image = CCODE_IMG_PASSED;
            break;
          default:
            // check, but no result!
            image = CCODE_IMG;
            break;
          }
          
        } else {
          image = CCODE_IMG;
        }
        
        
      }
    }

    // add invalid sign
    if (!((ScenarioElement) element).isValid()) {
      // This cast requires every element that reaches this point to be a ScenarioElement. An
      // element matching no branch arrives here with a null image.
      image = GraphicsHelper.drawWarningIcon(image);
    }

    return image;
  }

  private Scenario getScenario()  {
    // Resolved on every call, so labels always reflect the scenario the view holds at that moment.
    return view.getScenario();
  }
  
  /**
   * Dispose the images
   */
  public void dispose() {
    // Releases the field images listed below. After this call, none of them may be drawn.
    CCODE_IMG.dispose();
    
    VARIABLES_IMG.dispose();
    VARIABLES_IN_IMG.dispose();
    VARIABLES_HEXDATA_SET_IMG.dispose();
    VARIABLES_HEXDATA_CHECK_IMG.dispose();
    VARIABLES_HEXDATA_CHECK_EVAL_PASSED_IMG.dispose();
    VARIABLES_HEXDATA_CHECK_EVAL_FAILED_IMG.dispose();
    VARIABLES_OUT_IMG.dispose();
    VARIABLES_OUT_EVAL_PASSED_IMG.dispose();
    VARIABLES_OUT_EVAL_FAILED_IMG.dispose();
    
    TIMESTEP_IMG.dispose();
    TIMESTEP_EVAL_PASSED_IMG.dispose();
    TIMESTEP_EVAL_FAILED_IMG.dispose();
    
    GEAR_IMG.dispose();
    GEAR_EVAL_PASSED_IMG.dispose();
    GEAR_EVAL_FAILED_IMG.dispose();
    GEAR_WORK_TASK_IMG.dispose();
    GEAR_EXTERN_IMG.dispose();
    GEAR_EXTERN_EVAL_PASSED_IMG.dispose();
    GEAR_EXTERN_EVAL_FAILED_IMG.dispose();
    GEAR_EXTERN_EMPTY_IMG.dispose();
    
    DUMMY_ELEMENT.dispose();
    
    INIT.dispose();
    EOS.dispose();
  }
}
