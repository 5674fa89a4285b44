/*
 * Supplies the text and icon shown for each ProjectTreeNode in the project tree; any other element
 * gets null for both. Text is the node name, with the testcase number in front for scenario nodes.
 * Icons come from the node type and, for stubs and scenarios, from execution and evaluation
 * results read from the Scenario objects attached to the nodes. All icons are created once per
 * provider instance and released together in dispose, so an instance must not be asked for images
 * after it has been disposed.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GraphicsHelper;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;

import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ProjectTreeLabelProvider extends LabelProvider {

    /**
     * Each of these ten images is created when the provider is constructed and is owned by this
     * instance until dispose releases it.
     */
    private Image GEAR_EXTERN_IMG = PluginImages.getImageDescriptorMap("gearExtern").get("obj16").createImage();
    private Image GEAR_EXTERN_EVAL_FAILED_IMG = PluginImages.getImageDescriptorMap("gearExtern_eval_failed").get("obj16")
            .createImage();
    private Image GEAR_EXTERN__EVAL_PASSED_IMG = PluginImages.getImageDescriptorMap("gearExtern_eval_passed").get("obj16")
            .createImage();
    private Image C_CODE_IMG = PluginImages.getImageDescriptorMap("c_file_obj").get("obj16").createImage();

    private Image SCENARIO_IMG = PluginImages.getImageDescriptorMap("scenario_default").get("obj16").createImage();

    private Image SCENARIO_PASS_IMG = PluginImages.getImageDescriptorMap("scenario_default_ok").get("obj16").createImage();

    private Image SCENARIO_FAIL_IMG = PluginImages.getImageDescriptorMap("scenario_default_failed").get("obj16").createImage();

    private Image CTE_IMG = PluginImages.getImageDescriptorMap("scenario_cte").get("obj16").createImage();
    private Image CTE_FAIL_IMG = PluginImages.getImageDescriptorMap("scenario_cte_failed").get("obj16").createImage();
    private Image CTE_PASS_IMG = PluginImages.getImageDescriptorMap("scenario_cte_ok").get("obj16").createImage();

    @Override
    public String getText(Object element) {

        if (element instanceof ProjectTreeNode) {
            ProjectTreeNode node = (ProjectTreeNode) element;

            // A scenario node with testcase number 4 and name "init" is shown as "4 init".
            if (node.getType() == ProjectTreeNode.NodeType.SCENARIO)
                return new StringBuilder().append(node.getTestcaseNumber()).append(" ").append(node.getName()).toString();
            return node.getName();
        }

        return null;
    }

    @Override
    public Image getImage(Object element) {

        if (element instanceof ProjectTreeNode) {
            ProjectTreeNode node = (ProjectTreeNode) element;

            // DEC and DEF nodes share the C code icon, and types without a case below get no icon.
            switch (node.getType()) {
            case DEC:
            case DEF:
                return C_CODE_IMG;

            case STUB_PARENT:
                return GEAR_EXTERN_IMG;

            case STUB: {
                if (node instanceof StubFunctionProjectTreeNode) {
                    StubFunctionProjectTreeNode stubNode = (StubFunctionProjectTreeNode) node;
                    List<Scenario> scenarioList = stubNode.getScenarioList();
                    // The list from StubFunctionProjectTreeNode is never null, so an empty list
                    // reaches the loop, leaves alreadyExecuted false and falls through to the
                    // plain or transparent gear.
                    if (scenarioList != null) {
                        boolean alreadyExecuted = false;
                        boolean tempEvalResult = true;
                        // the stub counts as evaluated only if every scenario has been executed;
                        // the first failed evaluation of this stub decides the result
                        scenarioLoop: for (Scenario scenario : scenarioList)
                            if (!scenario.isExecuted()) {
                                // Any scenario that has not run clears the flag and ends the scan,
                                // even when earlier scenarios had already set it.
                                alreadyExecuted = false;
                                break;
                            } else
                                for (EvalMacro evalM : scenario.getEvalMacroList()) {
                                    {
                                        // The flag is set by any eval macro of an executed
                                        // scenario, whatever its id, so executed scenarios without
                                        // eval macros leave it false. Example: scenario A is
                                        // executed and its macro for this stub failed, so the scan
                                        // stops with flag true and result false and the failed
                                        // gear is shown.
                                        alreadyExecuted = true;
                                        if (evalM.getId() == stubNode.getFunction().getId()) {
                                            if (!evalM.getResult()) {
                                                tempEvalResult = false;
                                                break scenarioLoop;
                                            }
                                        }
                                    }
                                }
                        if (alreadyExecuted) {
                            if (tempEvalResult)
                                return GEAR_EXTERN__EVAL_PASSED_IMG;
                            else
                                return GEAR_EXTERN_EVAL_FAILED_IMG;
                        } else {
                            // Without an evaluation result, the gear is drawn through
                            // GraphicsHelper.drawTransparent when the function does not use a
                            // stub.
                            Function function = stubNode.getFunction();
                            if (!function.useStub())
                                return GraphicsHelper.drawTransparent(GEAR_EXTERN_IMG, 180);
                            else
                                return GEAR_EXTERN_IMG;
                        }
                    } else
                        return GEAR_EXTERN_IMG;
                } else
                    return GEAR_EXTERN_IMG;
            }

            case SCENARIO_PARENT: {
                Image result = SCENARIO_IMG;
                // An empty work task list puts the warning icon on the scenario parent before any
                // child is looked at.
                if (ScenarioEditorController.getInstance().getWorkTaskList().size() == 0) {
                    result = GraphicsHelper.drawWarningIcon(SCENARIO_IMG);
                    return result;
                }
                List<SCETreeNode> childrens = node.getChildren();
                // The first FAILED child returns the failed icon at once, while a PASSED child
                // only records the passed icon and the scan goes on. A child that has not run and
                // is not valid switches to the warning icon and ends the scan, so children after
                // it are not checked. Each child must be a ProjectTreeNode holding a Scenario.
                for (SCETreeNode childNode : childrens) {
                    Scenario scenario = (Scenario) ((ProjectTreeNode) childNode).getUserObject();
                    if (scenario != null && scenario.isExecuted()) {
                        switch (scenario.getPassed()) {

                        case FAILED: {
                            result = SCENARIO_FAIL_IMG;
                            return result;
                        }
                        case PASSED:
                            result = SCENARIO_PASS_IMG;
                            break;
                        default:
                            break;
                        }
                    }

                    else if (!((Scenario) ((ProjectTreeNode) childNode).getUserObject()).isValid()) {
                        result = GraphicsHelper.drawWarningIcon(SCENARIO_IMG);
                        break;
                    }
                }
                return result;
            }

            case SCENARIO: {

                Scenario scenario = (Scenario) node.getUserObject();

                Image result = SCENARIO_IMG;
                Image testcaseImage = SCENARIO_IMG;
                Image testcaseImage_pass = SCENARIO_PASS_IMG;
                Image testcaseImage_fail = SCENARIO_FAIL_IMG;

                // CTE testcases use their own icon set for the same three states.
                if (node.isCTETestcase()) {
                    testcaseImage = CTE_IMG;
                    testcaseImage_pass = CTE_PASS_IMG;
                    testcaseImage_fail = CTE_FAIL_IMG;
                }

                if (scenario != null && scenario.isExecuted()) {

                    // An executed scenario whose status is neither FAILED nor PASSED keeps the
                    // default SCENARIO_IMG, even for a CTE testcase.
                    switch (scenario.getPassed()) {
                    case FAILED:
                        result = testcaseImage_fail;
                        break;
                    case PASSED:
                        result = testcaseImage_pass;
                        break;
                    default:
                        break;
                    }
                } else if (!scenario.isValid()) {
                    // A scenario that has not run and is not valid shows its testcase icon with a
                    // warning overlay.
                    result = GraphicsHelper.drawWarningIcon(testcaseImage);
                } else
                    result = testcaseImage;

                return result;
            }

            default:
                return null;
            }
        }

        return null;
    }

    @Override
    public void dispose() {
        // Releases the ten images created by the field initializers.
        GEAR_EXTERN_IMG.dispose();
        GEAR_EXTERN_EVAL_FAILED_IMG.dispose();
        GEAR_EXTERN__EVAL_PASSED_IMG.dispose();
        C_CODE_IMG.dispose();
        SCENARIO_IMG.dispose();
        SCENARIO_PASS_IMG.dispose();
        SCENARIO_FAIL_IMG.dispose();

        CTE_FAIL_IMG.dispose();
        CTE_IMG.dispose();
        CTE_PASS_IMG.dispose();

    }
}
