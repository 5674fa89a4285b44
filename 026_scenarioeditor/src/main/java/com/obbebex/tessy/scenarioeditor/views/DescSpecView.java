/*
 * Shows the specification and description of one test case as two read-only text areas stacked in
 * a FormLayout, each under its own heading. A horizontal sash between the areas starts at half the
 * height and can be dragged; its position is clamped so both parts stay visible. refresh finds the
 * test case by foreign id in the test object that IteApiHelper currently holds, and copies its two
 * texts into the widgets.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.ite.tessy.logic.api.TestcaseXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestobjectXMLEntity;
import com.obbebex.tessy.scenarioeditor.helper.IteApiHelper;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class DescSpecView extends ViewPart
{
	private Text specificationText;
	private Text descriptionText;
	private Sash sash;
	
	public static final String ID = "com.obbebex.tessy.scenarioeditor.descspecview";
	
	public DescSpecView()
	{
		
	}
	
	@Override
	public void createPartControl(Composite parent)
	{
		final Composite top = new Composite (parent, SWT.NONE);
		top.setLayout(new FormLayout());
		
		Label label = new Label(top,SWT.LEFT);
		label.setText("Specification");
		specificationText = new Text (top, SWT.H_SCROLL | SWT.V_SCROLL);
		descriptionText = new Text (top, SWT.H_SCROLL | SWT.V_SCROLL);
		// Read-only Text widgets would otherwise take a disabled-looking background, so both are
		// painted white.
		final Color white = specificationText.getDisplay ().getSystemColor (SWT.COLOR_WHITE);
		specificationText.setEditable (false);
		descriptionText.setEditable (false);
		specificationText.setBackground(white);
		descriptionText.setBackground(white);

		FormData textData = new FormData();
		textData.left = new FormAttachment(0,0);
		textData.right = new FormAttachment(100,0);
		textData.top = new FormAttachment(0,0);
		label.setLayoutData(textData);
		
		sash = new Sash (top, SWT.HORIZONTAL);
		
		sash.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event)
			{
				GC gc = event.gc;
				gc.setLineWidth(3);
				gc.setForeground(top.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				// Draws a 3-pixel dark gray line along the sash so the divider stays visible.
				gc.drawLine(event.x, event.y, event.width, event.y);
			}
		});

		FormData spec1 = new FormData ();
		spec1.left = new FormAttachment (0, 0);
		spec1.right = new FormAttachment (100, 0);
		spec1.top = new FormAttachment(label,0);
		spec1.bottom = new FormAttachment(sash,0);
		specificationText.setLayoutData(spec1);

		final FormData formData = new FormData ();
		formData.left = new FormAttachment(0,0);
		// The sash begins at 50% of the height; the selection listener later replaces this with a
		// fixed pixel offset.
		formData.top = new FormAttachment (50, 0);
		formData.right = new FormAttachment(100,0);
		sash.setLayoutData (formData);
		sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e)
			{
				Rectangle sashRect = sash.getBounds ();
				Rectangle shellRect = top.getClientArea ();
				// Keeps the sash at least 20 pixels from the top and bottom edges. For example, a
				// client height of 300 and a sash height of 3 give bottom = 277, so a drag to y =
				// 290 is clamped to 277.
				int bottom = shellRect.height - sashRect.height - 20;
				e.y = Math.max (Math.min (e.y, bottom), 20);
				if (e.y != sashRect.y) {
					// After the first drag the sash sits at an absolute pixel offset, so it no
					// longer scales when the view is resized.
					formData.top = new FormAttachment(0, e.y);
					top.layout();
				}
			}
		});
		
		label = new Label(top,SWT.LEFT);
		label.setText("Description");
		textData = new FormData();
		textData.left = new FormAttachment(0,0);
		textData.right = new FormAttachment(100,0);
		// The Description heading hangs off the sash, so moving the sash moves both the heading
		// and the text below it.
		textData.top = new FormAttachment(sash,0);
		label.setLayoutData(textData);
		FormData spec2 = new FormData ();
		spec2.left = new FormAttachment (0, 0);
		spec2.right = new FormAttachment (100, 0);
		spec2.top = new FormAttachment(label,0);
		spec2.bottom = new FormAttachment(100,0);
		descriptionText.setLayoutData(spec2);
	}

	/**
	 * Refresh data for selected function call.
	 * @param functionCall foreign id of the test case to show
	 */
	public void refresh(long functionCall)
	{
		try 
		{
			TestcaseXMLEntity item = getTestcase(functionCall);
			// When no test case matches, the previous texts stay on screen unchanged.
			if (null != item)
			{
				descriptionText.setText(item.getDescription());
				specificationText.setText(item.getSpecification());
			}
		} 
		catch (Exception e)
		{ 
			e.printStackTrace();
		};
	}
	
	/**
	 * Looks up the test case with the given foreign id in the current test object.
	 */
	private TestcaseXMLEntity getTestcase(long functionCall)
	{
		// Linear scan that returns the first test case with a matching foreign id, or null when
		// none matches or no test object is loaded.
		TestobjectXMLEntity module = IteApiHelper.getInstance().getTestobject();
		if (null != module)
		{
			for (Iterator<TestcaseXMLEntity> iterator = module.getTestcaseList().iterator(); iterator.hasNext();)
			{
				TestcaseXMLEntity testCase = iterator.next();
				if (testCase.getForeignId() == functionCall)
				{
					return testCase;
				}
			}
		}
		else
		{
			System.err.println("ModuleHelper seemes not to be initialised!");
			return null;
		}
		return null;
	}
	
	@Override
	public void setFocus()
	{
		if (descriptionText != null && !descriptionText.isDisposed())
		{
			descriptionText.setFocus();
		}
	}
}
