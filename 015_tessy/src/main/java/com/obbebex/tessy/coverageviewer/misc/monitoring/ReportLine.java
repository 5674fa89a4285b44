/*
 * Holds one source line of the report and the counters attached to it. format writes the text
 * after a blank counter column and puts each counter on its own following line, right-aligned so
 * its "|" lines up with the one before the text.
 */
package com.obbebex.tessy.coverageviewer.misc.monitoring;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.util.ArrayList;

public class ReportLine {
	
	String linetext;
	ArrayList<String> lCounters;
	
	public ReportLine(String linetext) {
		this.linetext = linetext;
		lCounters = new ArrayList<String>();
	}
	
	public void addCounter(String counter) {
		lCounters.add(counter);
	}
	
	public void setCounter(String s){
		lCounters.clear();
		lCounters.add(s);
	}
	
	/**
	 * With split 9 the text line starts with 9 spaces and "| ". A positive counter such as 42
	 * becomes "      42 |" through "%8d |". Zero or negative ones are padded with split minus
	 * length minus 2 stars, so "0" gives "****** 0 |"; both end with "|" at index 9. Each counter
	 * must parse as an int, or NumberFormatException is thrown.
	 */
	public String format(int split) {
		StringBuilder s = new StringBuilder();
		String format = "%" + Integer.toString(split - 1) + "d |";
		int i;
		for (i = 0; i < split; i++){
			s.append(" ");
		}
		s.append("| ");
		s.append(linetext);
		
		for (String lCounter: lCounters){
			s.append(SysWrap.NL);
			int counter = Integer.parseInt(lCounter);
			Integer counterI = null;
			if (counter > 0) {
				s.append(String.format(format, counter));
			}else {
				for (i = 0 ; i < split - lCounter.length() - 2; i++){
					s.append("*");
				}
				s.append(" ");
				s.append(lCounter);
				s.append(" |");
			}
		}
		
		return s.toString();
	}
}
