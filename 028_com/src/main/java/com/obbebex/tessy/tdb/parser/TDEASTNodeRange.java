package com.obbebex.tessy.tdb.parser;

import java.util.ArrayList;

/**
 * Node for a bracketed range; its text is rebuilt from its children, e.g. "[1:5;2, 7]".
 */
public class TDEASTNodeRange extends TDEASTAbstractNode {

	public TDEASTNodeRange(TDEASTObject obj, TDEASTObject list) {
		init(obj, TDEASTNodeType.RANGE);

		/* Add Values into the range, the values are added into the range list */
		if ((list != null) && (list instanceof TDEASTNodeList)) {
			TDEASTNodeList l = (TDEASTNodeList) list;
			for (TDEASTAbstractNode n : l.elements) {
				add(n);
			}
		}
		
		// Guarantees the loop below runs on an empty range, giving the text "[]".
		if(fChildren == null)
			fChildren = new ArrayList<TDEASTAbstractNode>();
		
		StringBuilder sb = new StringBuilder("[");
		
		for(TDEASTAbstractNode value : fChildren)
		{
			// Length 1 means only "[" has been written, so no separator before the first value.
			if(sb.length() != 1)
				sb.append(", "); // If there was a previous value add comma between them
			switch (value.fType) {
			case RANGE_VALUE:
				TDEASTAbstractNode step = null;
				// A RANGE_VALUE needs at least start and end children, or get throws.
				TDEASTAbstractNode start = value.fChildren.get(0);
				TDEASTAbstractNode end = value.fChildren.get(1);
				
				if(value.fChildren.size() == 3) // Means it has step value
					step = value.fChildren.get(2);
				
				StringBuilder sb2 = new StringBuilder();
				sb2.append(start.fText).append(":").append(end.fText);
				
				if(step != null)
					sb2.append(";").append(step.fText);
				
				// Overwrites the child's own text so the range text shows start:end;step, e.g.
				// "1:5;2".
				value.fText = sb2.toString(); // Set explicitly text for appending to final range text
				break;
			default:
				break;
			}
			sb.append(value.fText);	
		}
		sb.append("]");
		fText = sb.toString(); // Set final range text
	}


}
