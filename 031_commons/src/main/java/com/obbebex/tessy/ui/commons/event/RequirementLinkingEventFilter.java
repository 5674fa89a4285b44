/*
 * Lets through any event whose type is the common linking event or whose source is a Requirement,
 * and rejects all other events.
 */
package com.obbebex.tessy.ui.commons.event;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventFilter;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.requirement.api.Requirement;

public class RequirementLinkingEventFilter implements EventFilter {
	
	@Override public boolean select(Event event) {
		
		if (event.getType() == CommonEvent.LINKING){
			return true;
		}
		if (event.getSource() instanceof Requirement){
			return true;
		}
		
		return false;
	}

}
