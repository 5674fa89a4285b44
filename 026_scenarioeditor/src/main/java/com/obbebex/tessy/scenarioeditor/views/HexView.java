/*
 * Edits the content and address of the controller's current Variable in a hex editor when that
 * Variable is a HexElement. createPartControl creates the editor, loads the data, then registers
 * with the controller and the editor. Address edits go into the element at once. Content edits
 * only mark the scenario dirty until doSave copies both values into the element, which happens on
 * a save request, on dispose, or before another element is loaded while the editor is dirty. The
 * view is its own selection provider and exposes the loaded element.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.hexeditor.api.HexEditorFactory;
import com.obbebex.tessy.hexeditor.api.IHexEditor;
import com.obbebex.tessy.hexeditor.api.events.AddressChangedEvent;
import com.obbebex.tessy.hexeditor.api.events.AddressChangedListener;
import com.obbebex.tessy.hexeditor.api.events.ContentChangedEvent;
import com.obbebex.tessy.hexeditor.api.events.ContentChangedListener;
import com.obbebex.tessy.sce.api.HexElement;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the content and address of the current Variable in a HexEditor,
 * if that Variable is a HexElement.
 */
public class HexView extends AbstractSCEView implements ScenarioControllerListener, 
														ISelectionProvider,
														AddressChangedListener,
														ContentChangedListener{

	private IHexEditor editor;
	/**
	 * Null until a HexElement is seen. It keeps the previous element when the current Variable is
	 * of another type.
	 */
	private HexElement element;
	private ScenarioEditorController controller;
	
	public HexView() {
		
	}
	
	public void createPartControl(Composite parent) {
		editor = HexEditorFactory.createHexEditor(parent);
		controller = ScenarioEditorController.getInstance();
		
		
		
		// Loaded before the listeners are added, so this first setContent does not reach the
		// view's own callbacks.
		initData();
				
		controller.addScenarioChangeListener(this);
		
		editor.addAddressChangedListener(this);
		editor.addContentChangedListener(this);
		
		getSite().setSelectionProvider(this);
	}
	
	
	/**
	 * Copies the address and content into the element, clears the editor's dirty flag and marks
	 * the scenario dirty. It does nothing without an element.
	 */
	private void doSave(){
		
		if( element == null){
			return;
		}
		
		element.setAddress(editor.getAddress());
		element.setContent(editor.getContent());
			
		editor.clearDirtyFlag();
		setSCEDirtyFlag();
	}

	
	public void setFocus() {
		if ((null!=editor) && (null!=editor) && (!editor.isDisposed())){
			editor.setFocus();			
		}
		// Reloads from the controller every time the view takes focus.
		initData();
	}
	
	public void dispose(){
		doSave();
		
		ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
		super.dispose();
	}
	
	private void initData(){
		
		Variable var = ScenarioEditorController.getInstance().getVariable();
		// Any other Variable type leaves the editor showing the previous element.
		if( ( var instanceof HexElement) == false){	
			return;
		}
		
		
		// Unsaved edits are written back to the old element before it is replaced.
		if( this.editor.isDirty()){
			doSave();
		}
		
		element = (HexElement) var;
		byte[] data = element.getContent();
		
		
		// Null or empty content is replaced by the array from createDummyData.
		if( data == null || data.length == 0){
			data = createDummyData();
		}
		this.editor.setContent(data);
		this.editor.setAddress(element.getAddress());
		
	}
	
	
	private byte[] createDummyData(){
		byte data[] = new byte[0];
		return data;
	}

	@Override
	public void saveRequested() {
		this.doSave();
	}

	@Override
	public void scenarioChanged() {
		initData();
	}
	
	@Override
	public ISelection getSelection() {
		ISelection selection;
		// Returns a one-element selection with the loaded element, or an empty selection before
		// any HexElement is loaded.
		if( element != null){
			selection = new StructuredSelection(element);
		}else{
			selection = new StructuredSelection();
		}
		return selection;
	}

	/**
	 * Listeners are not stored, so selection changes are never announced.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	@Override
	public void removeSelectionChangedListener( ISelectionChangedListener listener) {		
	}

	@Override
	public void setSelection(ISelection selection) {
	}

	@Override
	public void addressChanged(AddressChangedEvent event) {
		// Changes the element directly without setting the dirty flag, unlike contentChanged.
		if( element != null){
			element.setAddress(event.address);
		}
	}
	
	@Override
	public void contentChanged(ContentChangedEvent event) {
		setSCEDirtyFlag();
		
	}

	// the listener is detached while setting the dirty flag so this view is not re-initialized by its own change
	private void  setSCEDirtyFlag(){
		controller.removeScenarioChangeListener(this);
		controller.setDirty(true);
		controller.addScenarioChangeListener(this);
	}


	
	
}
