/*
 * Shows an HTML report, built by EvalMacroReportFactory from the scenario list of a stub function
 * node, in an embedded Browser. setData fills the browser and renames the part after the function.
 * A listener registered with ScenarioEditorController hides this view on any scenario change.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.EvalMacroReportFactory;
import com.obbebex.tessy.scenarioeditor.tree.StubFunctionProjectTreeNode;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class EvalMacroView extends AbstractSCEView
{
	public final static String ID = "com.obbebex.tessy.scenarioeditor.evalmacroview";
	
	private List<Scenario> scenarioList;
	private Function function;
	private ScenarioControllerListener scListener;
	
	private Browser browser;
	
	public void createPartControl(Composite parent) 
	{		
		browser = new Browser(parent,SWT.NULL);
		// Sets an empty Menu on the browser, replacing its own right-click menu.
		browser.setMenu(new Menu(browser));
		
		// If Scenario has changed, hide browser view
		scListener = new ScenarioControllerAdapter()
		{
			@Override
			public void scenarioChanged()
			{
				ScenarioEditorController.getInstance().hideView(ID);
			}
		};
		ScenarioEditorController.getInstance().addScenarioChangeListener(scListener);
	}
	
	@Override
	public void setFocus() 
	{
		if (browser != null && !browser.isDisposed())
		{
			browser.setFocus();
		}
	}
	
	@Override
	public void dispose()
	{
		browser.dispose();
		// The report factory is a shared singleton, and closing this view also disposes it.
		EvalMacroReportFactory.getInstance().dispose();
		super.dispose();
	}
	
	public void setData(StubFunctionProjectTreeNode stubFunctionNode)
	{
		// setData needs createPartControl to have run first, because it writes into the browser
		// created there.
		this.scenarioList = stubFunctionNode.getScenarioList();
		this.function = stubFunctionNode.getFunction();
		setPartName("Eval Macros ("+function.getName()+")");
		EvalMacroReportFactory factory = EvalMacroReportFactory.getInstance();
		String text= factory.createBrowserText(scenarioList); 
		browser.setText(text);
	}
}
