/*
 * Check box, created selected, that switches call-trace monitoring for the trace table's test
 * step: checking it empties the expected trace and turns monitoring off, unchecking it turns
 * monitoring on, and either way the trace-change listener is notified with a null event.
 */
package com.obbebex.uce.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class TSCallTraceTrigger extends JCheckBox
{
	public TSCallTraceTrigger()
	{
		super(" Ignore Call Trace ");
		THIS = null;
		this.setSelected(true);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionevent)
			{
				if (isSelected() == true)
				{
					CallTraceTable.getSharedInstance().removeAllFunctions();
					CallTraceTable.getSharedInstance().testStep.setIsCallTraceMonitored(false);
				}
				else
				{
					CallTraceTable.getSharedInstance().testStep.setIsCallTraceMonitored(true);
				}
				Listener.TraceChangeListener.tableChanged(null);
			}
		});
	}

	public static TSCallTraceTrigger getSharedInstance()
	{
		if(THIS == null)
		{
			THIS = new TSCallTraceTrigger();
		}
		return THIS;
	}

	private static TSCallTraceTrigger THIS;

}
