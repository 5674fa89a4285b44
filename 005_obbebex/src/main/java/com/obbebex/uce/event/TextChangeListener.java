/*
 * Eight callbacks give one added and one removed notice each for prologs, epilogs, declarations
 * and definitions. All of them take ObjectChangeEvent, so the object and its type tag arrive in
 * that event.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface TextChangeListener extends EventListener {

	public void prologAdded (ObjectChangeEvent event);
	public void prologRemoved (ObjectChangeEvent event);
	public void epilogAdded (ObjectChangeEvent event);
	public void epilogRemoved (ObjectChangeEvent event);
	public void declarationAdded (ObjectChangeEvent event);
	public void declarationRemoved (ObjectChangeEvent event);
	public void definitionAdded (ObjectChangeEvent event);
	public void definitionRemoved (ObjectChangeEvent event);
}
