/*
 * Turns the XML flow description of one function into a FlowChart model tree, attaching source
 * positions and coverage data to each node. buildFlowChart walks the flow element through
 * parseElem, which builds nested SequenceModel containers and recurses into then/else, loop,
 * switch and subflow children. The class works only through static state: setRoot must be called
 * first, because the function id, the condition texts and the branch list are all read from that
 * root element. functionID, the switch stack and the coverage flag are shared by all the helpers
 * and change while subflows are parsed. processBranches can then load the branch list into a
 * BranchManager.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.chartlayout.FlowBlockFactory;
import com.obbebex.tessy.coverageviewer.chartlayout.FlowChart;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.managers.BranchManager;
import com.obbebex.tessy.coverageviewer.model.chart.BreakModel;
import com.obbebex.tessy.coverageviewer.model.chart.CaseModel;
import com.obbebex.tessy.coverageviewer.model.chart.ConditionalModel;
import com.obbebex.tessy.coverageviewer.model.chart.ContinueModel;
import com.obbebex.tessy.coverageviewer.model.chart.FlowModel;
import com.obbebex.tessy.coverageviewer.model.chart.GotoModel;
import com.obbebex.tessy.coverageviewer.model.chart.ISubFlowModelContainer;
import com.obbebex.tessy.coverageviewer.model.chart.LabelModel;
import com.obbebex.tessy.coverageviewer.model.chart.LogicalExpression;
import com.obbebex.tessy.coverageviewer.model.chart.LoopModel;
import com.obbebex.tessy.coverageviewer.model.chart.ProgramFlow;
import com.obbebex.tessy.coverageviewer.model.chart.ReturnModel;
import com.obbebex.tessy.coverageviewer.model.chart.SequenceModel;
import com.obbebex.tessy.coverageviewer.model.chart.StatementModel;
import com.obbebex.tessy.coverageviewer.model.chart.SubFlowModel;
import com.obbebex.tessy.coverageviewer.model.chart.SwitchModel;
import com.obbebex.tessy.coverageviewer.model.code.CaseCodeModel;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SwitchCodeDataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.swt.graphics.Point;
import org.jdom.Element;

public class FlowChartBuilder {

	/**
	 * Function element set by setRoot; it supplies the function id and the "conditions" and
	 * "branches" lists looked up by id.
	 */
	private static Element rootElem;

	/**
	 * Id stamped on every model created; checkSubFlows swaps it to the subflow id while parsing a
	 * subflow and restores it afterwards.
	 */
	private static String functionID;

	/**
	 * Condition ids of the switches being parsed, innermost on top, so case/default elements
	 * nested in case bodies can find their switch.
	 */
	private static Stack<String> switchstack = new Stack<String>();
	/**
	 * Running AND of the coverage of every condition parsed since the outermost subflow started;
	 * read by checkSubFlows to mark a subflow covered.
	 */
	private static boolean bGlobalCovered = true;

	/**
	 * Nesting depth of subflow parsing; at zero, checkSubFlows resets bGlobalCovered before a new
	 * subflow.
	 */
	private static int iSubFlowRecurseCount = 0;

	/**
	 * Builds a {@link FlowChart} from the XML flow element of the current function.
	 * 
	 * @param docConfigLogic
	 *            the flow element
	 */
	public static FlowChart buildFlowChart(Element docConfigLogic) {
		// The id comes from rootElem, not from the flow element passed in, so setRoot must already
		// point at the enclosing function element.
		functionID = rootElem.getAttributeValue("id");

		// Clearing here drops any ids left by an earlier build that failed between a push and its
		// pop.
		switchstack.removeAllElements();
		iSubFlowRecurseCount = 0;
		
		ProgramFlow programFlow = new ProgramFlow(functionID);
		parseElem(docConfigLogic.getChildren(), programFlow);

		// Every chart ends in a return node: an implicit one is appended when the flow is empty or
		// its last top-level node is something else.
		if (programFlow.getChildCount() == 0 || !(programFlow.getLastChild() instanceof ReturnModel)) {
			programFlow.appendChild(new ReturnModel(functionID, true/* implicit */));
		}
		return FlowBlockFactory.getInstance().createFlowChart(programFlow);
	}

	/**
	 * Recursively parses the XML Tree
	 * 
	 * @param list
	 *            XML Representation of the code
	 * @param cont
	 *            container the parsed models are appended to
	 */
	private static void parseElem(List list, SequenceModel cont) {
		// Each child element is turned into one model appended to cont, in document order; element
		// names not handled below are skipped.
		if (list == null) {
			return;
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Element elem = (Element) iterator.next();

			if (elem.getName().equals("if")) {
				// Without a then element the then container stays an empty sequence, while a then
				// element with no parsable children yields null.
				SequenceModel thenContainer = new SequenceModel(functionID);
				Element thenElem = elem.getChild("then");

				if (thenElem != null) {
					parseElem(thenElem.getChildren(), thenContainer);

					if (thenContainer.getChildren().isEmpty()) {
						thenContainer = null;
					}
				}

				SequenceModel elseContainer = null;
				Element elseElem = elem.getChild("else");
				if (elseElem != null) {
					elseContainer = new SequenceModel(functionID);
					parseElem(elseElem.getChildren(), elseContainer);

					if (elseContainer.getChildren().isEmpty()) {
						elseContainer = null;
					}
				}
				
			
				// The condition is looked up by "id", with "condition_id" as fallback; the value
				// may hold several ids separated by commas.
				String id = elem.getAttributeValue("id");
				if (id == null) {
					id = elem.getAttributeValue("condition_id");
				}
				// the condition id may be a list of ids separated by ,
				List condDataModelList = buildConditionDataModel(id);

				ConditionalModel cond = new ConditionalModel(functionID, thenContainer, elseContainer);
				cond.setSourceCodeModelList(condDataModelList);
				// Sub-flows are attached after the condition data was built, so at the outermost
				// level this condition is not part of the subflow coverage flag.
				checkSubFlows(elem, cond);
				
				// Only the exact value "1" marks the else branch as synthetic.
				String syntheticElse = elseElem != null ? elseElem.getAttributeValue("synthetic") : null;
				if (syntheticElse != null && syntheticElse.equals("1")) {
					cond.setElseSynthetic(true);
				}
				
				cont.appendChild(cond);
			} else if (elem.getName().equals("return")) {
				ReturnModel ret = new ReturnModel(functionID);
				checkSubFlows(elem, ret);
				
				String id = null;

				// A logical_statement child takes precedence over a plain statement child;
				// sub-flows of both the return element and that child are attached to the same
				// model.
				Element statement = elem.getChild("logical_statement");
				if (statement == null) {
					statement = elem.getChild("statement");
				}

				if (statement != null) {
					checkSubFlows(statement, ret);
					id = statement.getAttributeValue("condition_id");
					if (id != null) {
						List condDataModelList = buildConditionDataModel(id);
						ret.setSourceCodeModelList(condDataModelList);
					}
				}
				// Source positions of the return element itself are used only when no condition id
				// was found.
				if (id == null) {
					ret.setSourceCodeModel(buildSourceCodeModel(elem));
				}
				cont.appendChild(ret);
			} else if (elem.getName().equals("block")) {
				Iterator iterator2 = elem.getChildren().iterator();
				// The text attributes of all children are joined with newlines, e.g. "a = 1;" and
				// "b = 2;" give "a = 1;\nb = 2;".
				StringBuffer sb = new StringBuffer();
				while (iterator2.hasNext()) {
					sb.append(((Element)iterator2.next()).getAttributeValue("text"));
					if (iterator2.hasNext()) {
						sb.append("\n");
					}
				}
				StatementModel statementModel = new StatementModel(functionID, sb.toString());
				cont.appendChild(statementModel);
			} else if (elem.getName().equals("statement") || elem.getName().equals("logical_statement")) {
				String call = elem.getAttributeValue("is_call");
				boolean is_call = false;
				// Only the exact value "true" marks the statement as a call.
				if (call != null && call.equals("true")) {
					is_call = true;
				}
				StatementModel statementModel = new StatementModel(functionID,  elem.getAttributeValue("text"), is_call);
				String condId = elem.getAttributeValue("condition_id");
				
				checkSubFlows(elem, statementModel);
				
				// A statement with a condition id gets condition models with coverage; otherwise
				// it gets plain source positions.
				if (condId != null) {
					List condDataModelList = buildConditionDataModel(condId);
					statementModel.setSourceCodeModelList(condDataModelList);
				} else {
					statementModel.setSourceCodeModel(buildSourceCodeModel(elem));
				}
				cont.appendChild(statementModel);
			} else if (elem.getName().equals("loop")) {
				SequenceModel loopContainer = new SequenceModel(functionID);
				parseElem(elem.getChildren(), loopContainer);
				// A loop with no parsable body element gets a null body.
				if (loopContainer.getChildren().size() == 0) {
					loopContainer = null;
				}
				String check = elem.getAttributeValue("postcheck");
				boolean postcheck = false;
				if (check != null) {
					// Only the exact value "true" makes the loop check its condition after the
					// body.
					if (check.equals("true")) {
						postcheck = true;
					}
				}
				
				
				String id = elem.getAttributeValue("id");
				if (id == null) {
					id = elem.getAttributeValue("condition_id");
				}
				List condDataModelList = buildConditionDataModel(id);
				LoopModel loopModel = new LoopModel(functionID, new LogicalExpression(null), loopContainer, postcheck);
				loopModel.setSourceCodeModelList(condDataModelList);
				checkSubFlows(elem, loopModel);
				cont.appendChild(loopModel);
			} else if (elem.getName().equals("break")) {

				BreakModel breakModel = new BreakModel(functionID);
				breakModel.setSourceCodeModel(buildSourceCodeModel(elem));
				cont.appendChild(breakModel);
			} else if (elem.getName().equals("switch")) {
				List caseList = elem.getChildren();

				// caseNames is indexed by child position, so slots for subflows or custom blocks
				// stay null and it can be longer than the cases array.
				List<SequenceModel> caseNodeList = new ArrayList<SequenceModel>(caseList.size());
				SequenceModel defaultNode = null;

				String[] caseNames = new String[caseList.size()];

				Iterator iterator2 = caseList.iterator();
				int index = 0;
				String conditionID = elem.getAttributeValue("condition_id");
				// Pushed for the whole case loop so nested case/default elements in case bodies
				// resolve to this switch; popped after the model is appended.
				switchstack.push(conditionID);
				while (iterator2.hasNext()) {
					Element caseNode = (Element) iterator2.next();

					SequenceModel currSequence = new SequenceModel(functionID);
					
					if (caseNode.getName().equals("case") || caseNode.getName().equals("default")) {

						currSequence.setSourceCodeModel(buildCaseDataModel(caseNode, conditionID));
						
						List l = caseNode.getChildren();
						// A case without children still gets a placeholder statement with null
						// text, so each case has at least one node.
						if (l != null && l.size() > 0) {
							parseElem(caseNode.getChildren(), currSequence);
							caseNames[index] = caseNode.getName();
						} else {
							if (l != null) {
								currSequence.appendChild(new StatementModel(functionID, null ));

								caseNames[index] = caseNode.getName();
							} else {
								currSequence.appendChild(new StatementModel(functionID, null ));

								caseNames[index] = "";
							}
						}
						caseNodeList.add(currSequence);
					} else if(caseNode.getName().equals("subflows")) {
						// custom subflows in between switchcases, hold them outside the cases
					} else {

						// a custom block in between the cases
						ArrayList<Element> customBlockList = new ArrayList<Element>();
						// A non-case child is wrapped in a one-element list so parseElem can turn
						// it into models.
						customBlockList.add(caseNode);

						// and then parse the block
						parseElem(customBlockList, currSequence);

						// The first custom block becomes the holder and later ones are appended to
						// it as nested sequences; the holder is placed before the first case, and
						// may be null.
						if (defaultNode == null) {
							defaultNode = currSequence;
						} else {
							defaultNode.appendChild(currSequence);
						}

					}

					index++;
				}

				List condDataModelList = buildConditionDataModel(conditionID);

				
				FlowModel[] cases = caseNodeList.toArray(new FlowModel[caseNodeList.size()]);
				SwitchModel switchModel = new SwitchModel(functionID, null, elem.getAttributeValue("text"), caseNames, cases);
				switchModel.setSourceCodeModelList(condDataModelList);
				// add all custom blocks
				switchModel.addBlockBeforeFirstCase(defaultNode);
				checkSubFlows(elem, switchModel);
				
				cont.appendChild(switchModel);
				switchstack.pop();
			} else if (elem.getName().equals("case")) {
				// Outside any switch a case element has no condition id to refer to and is
				// dropped.
				if (!switchstack.empty()) {
				    String conditionID = switchstack.peek();
					String caseID = elem.getAttributeValue("case_id");
					CaseModel caseModel = new CaseModel(functionID, caseID, "case");
					caseModel.setSourceCodeModel(buildCaseDataModel(elem, conditionID));
					cont.appendChild(caseModel);
				}
			} else if (elem.getName().equals("default")) {
				if (!switchstack.empty()) {
					String conditionID = switchstack.peek();
					String caseID = elem.getAttributeValue("case_id");
					CaseModel caseModel = new CaseModel(functionID, caseID, "default");
					caseModel.setSourceCodeModel(buildCaseDataModel(elem, conditionID));
					cont.appendChild(caseModel);
				}
			} else if (elem.getName().equals("label")) {
				String caseID = elem.getAttributeValue("label_id");
				LabelModel labelModel = new LabelModel(functionID, caseID, "label");
				labelModel.setSourceCodeModel(buildSourceCodeModel(elem));
				cont.appendChild(labelModel);

			} else if (elem.getName().equals("goto")) {
				String labelID = elem.getAttributeValue("label_id");
				GotoModel gotoModel = new GotoModel(functionID, labelID, "goto");
				gotoModel.setSourceCodeModel(buildSourceCodeModel(elem));
				cont.appendChild(gotoModel);
			} else if (elem.getName().equals("continue")) {
				// A continue is built and stored as a GotoModel subtype.
				GotoModel continueModel = new ContinueModel(functionID);
				continueModel.setSourceCodeModel(buildSourceCodeModel(elem));
				cont.appendChild(continueModel);
			}
		}
	}

	/**
	 * Reads the "subflows" child of elem, parses each of its children into its own SubFlowModel
	 * and attaches them to the given container with the subflow id and covered flag. While doing
	 * so functionID is switched to the subflow id, so nested models belong to the subflow. The
	 * subflow MasterController is looked up, or created from the parent id if missing, and its
	 * BranchManager is filled from rootElem's branches. The recursion counter makes nested
	 * subflows share one coverage flag; only the outermost call resets it to true.
	 */
	private static void checkSubFlows(Element elem, ISubFlowModelContainer isubFlowModel) {
		Element subflowCollectionElement = elem.getChild("subflows");
		if (subflowCollectionElement != null) {
			// get the subflow id from the collection, not from the first subflow element
			String id = subflowCollectionElement.getAttributeValue("id");
			isubFlowModel.setSubFlowID(id);
			Iterator iter = subflowCollectionElement.getChildren().iterator();
			SubFlowModel subContainer = null;
			
			String prevFunctionID = functionID; // store functionID to restore it later
			
			if (iSubFlowRecurseCount == 0) {
				bGlobalCovered = true;
			}
			
			boolean bAnnoSubflowCover = bGlobalCovered;
			functionID = id; // new functionID for subflow elements is needed to get the covered status
			MasterController subflowMC = MasterController.getInstance(id);
			
			if (subflowMC == null) {
				subflowMC = Helper.createSubflowMasterController(id, prevFunctionID);
			}
			
			while (iter.hasNext()) {
				subContainer = new SubFlowModel(id);
				Element subElem = (Element) iter.next();
				List list = subElem.getChildren();
				// recurse because we may be called from within another recursion, i.e. nested subflows
				iSubFlowRecurseCount++;
				// The counter is raised around parsing so a nested checkSubFlows does not reset
				// bGlobalCovered, and condition coverage inside the subflow keeps lowering the
				// same flag.
				parseElem(list, subContainer);
				iSubFlowRecurseCount--;
				isubFlowModel.addSubFlowModel(subContainer);
			}
			
			// Since the flag is only ever ANDed, the subflow counts as covered only if every
			// condition seen since the outermost subflow began was fully covered.
			bGlobalCovered &= bAnnoSubflowCover;

			isubFlowModel.setSubFlowCovered(bGlobalCovered);
			// the subflow branches are processed here while functionID still refers to the subflow
			processBranches(subflowMC.getBranchManager());
			Helper.prepareSubflow(isubFlowModel, false);
			functionID = prevFunctionID; // restore functionID
		}
	}
	
	
	/**
	 * Parses "from" and "to" attributes of the form "line,column" into points with x = column and
	 * y = line, e.g. from="12,4" to="12,20" gives (4,12) and (20,12). A missing or malformed
	 * attribute is caught and logged, and null is returned.
	 */
	private static SourceCodeDataModel buildSourceCodeModel(Element elem) {
		int fromLine = 0;
		int fromCol = 0;
		int toLine = 0;
		int toCol = 0;
		SourceCodeDataModel sourceCodeData = null;
		try {
			String fromStr = elem.getAttributeValue("from");
			String toStr = elem.getAttributeValue("to");
			String[] fromSplit = fromStr.split(",");
			String[] toSplit = toStr.split(",");
			fromLine = Integer.parseInt(fromSplit[0]);
			fromCol = Integer.parseInt(fromSplit[1]);
			toLine = Integer.parseInt(toSplit[0]);
			toCol = Integer.parseInt(toSplit[1]);
			Point start = new Point(fromCol, fromLine);
			Point end = new Point(toCol, toLine);
			sourceCodeData = new SourceCodeDataModel(null, start, end);
		} catch (Exception e) {
			System.err.println("FlowChartBuilder::buildSourceCodeModel()-error");
			e.printStackTrace();
		}
		return sourceCodeData;
	}

	
	/**
	 * Builds one condition model per comma-separated id, e.g. "3,5" gives two models, taking text
	 * and positions from the matching conditions entry. A condition counts as covered when its
	 * MC/DC percentage is 100 and its MCC percentage is 100 too; with no MC/DC value it counts as
	 * uncovered. Each result is also ANDed into bGlobalCovered. Any exception in any id, such as
	 * an unknown id or a non-numeric position, discards the whole list and returns null.
	 */
	private static List<ConditionSourceCodeDataModel> buildConditionDataModel(String id) {
		// the condition id may be a list of ids separated by ,
		String[] splittedID = id.split(",");
		ArrayList<ConditionSourceCodeDataModel> condDataModelList = new ArrayList<ConditionSourceCodeDataModel>(splittedID.length); 
		try {
			for (int i = 0; i < splittedID.length; ++i) {
				Element elem = getConditionElementByID(splittedID[i]);
				String cond = elem.getAttributeValue("text");
				int fromLine = 0;
				int fromCol = 0;
				int toLine = 0;
				int toCol = 0;
				String fromStr = elem.getAttributeValue("from");
				String toStr = elem.getAttributeValue("to");
				String[] fromSplit = fromStr.split(",");
				String[] toSplit = toStr.split(",");
				fromLine = Integer.parseInt(fromSplit[0]);
				fromCol = Integer.parseInt(fromSplit[1]);
				toLine = Integer.parseInt(toSplit[0]);
				toCol = Integer.parseInt(toSplit[1]);
				
				int iID = Integer.parseInt(splittedID[i]);
				CoverageDataBuilder builder = CoverageDataBuilder.getInstance();
				// a condition is covered if its MC/DC and MCC coverage are both 100 percent
				String fTotalCover_mcdc = builder.getMCDCCoverageInPercent(iID);
				boolean bCovered = false;
				if (fTotalCover_mcdc != null) {
					bCovered = (Double.parseDouble(fTotalCover_mcdc) == 100);
				}
				String fTotalCover_mcc = builder.getMCCCoverageInPercent(iID);
				
				if (fTotalCover_mcdc != null) {
					// if there is mc/dc data we have to verify the mcc data also
					bCovered &= (Double.parseDouble(fTotalCover_mcc) == 100);
				}
				
				// global covered info. needed for subflow
				bGlobalCovered &= bCovered;
				boolean isMCDCCoverage = fTotalCover_mcdc != null;
				ConditionSourceCodeDataModel condModel = new ConditionSourceCodeDataModel(cond, fromCol, fromLine, toCol, toLine, bCovered, iID, isMCDCCoverage);
				condDataModelList.add(condModel);
			}
			return condDataModelList;
		} catch (Exception e) {
			System.err.println("FlowChartBuilder - buildConditionDataModel: ");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks up a single condition id and builds a switch model from its text and positions;
	 * hasdefault is true only for the exact value "true", and any parse or lookup failure returns
	 * null.
	 */
	private static SwitchCodeDataModel buildSwitchDataModel(String id) {
		try {
			Element elem = getConditionElementByID(id);
			String cond = elem.getAttributeValue("text");
			int fromLine = 0;
			int fromCol = 0;
			int toLine = 0;
			int toCol = 0;
			String fromStr = elem.getAttributeValue("from");
			String toStr = elem.getAttributeValue("to");
			String[] fromSplit = fromStr.split(",");
			String[] toSplit = toStr.split(",");
			fromLine = Integer.parseInt(fromSplit[0]);
			fromCol = Integer.parseInt(fromSplit[1]);
			toLine = Integer.parseInt(toSplit[0]);
			toCol = Integer.parseInt(toSplit[1]);
			int iID = Integer.parseInt(id);
			
			String hasDefault = elem.getAttributeValue("hasdefault");
			boolean bHasDefault = false;
			if(hasDefault != null) {
				bHasDefault = hasDefault.equals("true");
			}
		
			return new SwitchCodeDataModel(cond, fromCol, fromLine, toCol, toLine, bHasDefault, iID);
		} catch (Exception e) {
			System.err.println("FlowChartBuilder - buildConditionDataModel: ");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the first of several comma-separated switch condition ids is used, e.g. "7,8" gives 7;
	 * a non-numeric case_id or id makes the result null.
	 */
	private static CaseCodeModel buildCaseDataModel(Element elem, String id) {
		String[] splittedID = id.split(",");
		if (splittedID.length > 0) {
			id = splittedID[0];
		}
		try {
			String caseID = elem.getAttributeValue("case_id");
			return new CaseCodeModel(Integer.parseInt(caseID), Integer.parseInt(id));

		} catch (Exception e) {
			System.err.println("FlowChartBuilder - buildConditionDataModel: ");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Linear search of the root element's conditions list by exact id string; returns null when
	 * nothing matches.
	 */
	private static Element getConditionElementByID(final String id) {
		Element condListElem = rootElem.getChild("conditions");
		for (Object elem : condListElem.getChildren()) {
			if (((Element) elem).getAttributeValue("id").equals(id)) {
				return ((Element) elem);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static void processBranches(BranchManager branchManager) {
		try {
			// now process the connections
			Element branchesElem = rootElem.getChild("branches");
			if (branchesElem == null) {
				return;
			}

			for (Element elemBranches : (List<Element>) branchesElem.getChildren()) {
				int fromLine = 0;
				int fromCol = 0;
				int toLine = 0;
				int toCol = 0;
				String fromStr = elemBranches.getAttributeValue("from");
				String toStr = elemBranches.getAttributeValue("to");
				String[] fromSplit = fromStr.split(",");
				String[] toSplit = toStr.split(",");
				fromLine = Integer.parseInt(fromSplit[0]);
				fromCol = Integer.parseInt(fromSplit[1]);
				toLine = Integer.parseInt(toSplit[0]);
				toCol = Integer.parseInt(toSplit[1]);
				Point start = new Point(fromCol, fromLine);
				Point end = new Point(toCol, toLine);
				Connection.BranchType type = null;
				String typeName = elemBranches.getAttributeValue("type");
				if (typeName.equals("then")) {
					type = Connection.BranchType.THEN;
				} else if (typeName.equals("else")) {
					type = Connection.BranchType.ELSE;
				} else if (typeName.equals("loop_body")) {
					type = Connection.BranchType.LOOP_BODY;
				} else if (typeName.equals("loop_exit")) {
					type = Connection.BranchType.LOOP_EXIT;
				} else if (typeName.equals("case")) {
					type = Connection.BranchType.CASE;
				} else if (typeName.equals("switch")) {
					type = Connection.BranchType.NO_DEF;
				} else if (typeName.equals("label")) {
					type = Connection.BranchType.LABEL;
				}

				String caseID = elemBranches.getAttributeValue("case_id");
				String conditionID = elemBranches.getAttributeValue("condition_id");
				// An entry with no condition_id falls back to label_id, which links goto branches
				// to their label.
				if (conditionID == null) {
					// is maybe a goto instruction and we have a label
					conditionID = elemBranches.getAttributeValue("label_id");
				}
				if (type != null) {
					branchManager.addBranch(elemBranches.getAttributeValue("id"), conditionID, caseID, start, end, type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Must be called before buildFlowChart and processBranches, which both read this element.
	 */
	public static void setRoot(Element elem) {
		FlowChartBuilder.rootElem = elem;
	}

}
