/*
 * An undo manager that keeps a pair of Swing undo and redo actions in step with its edit history.
 * Each overridden change (new edit, undo, redo, discard) calls the UndoManager method first and
 * then updateActions. updateActions reads canUndo, canRedo and the presentation names to set each
 * action's enabled state and label. Register it as an UndoableEditListener and expose the two
 * actions through the getters.
 */
package com.obbebex.swing.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class UndoHandler extends UndoManager {
    
    private UndoAction undoAction = new UndoAction();
    private RedoAction redoAction = new RedoAction();
    
    /**
     * Both actions start disabled because the history is empty. Their labels stay the constructor
     * names until the first update replaces them.
     */
    public UndoHandler() {
        super();
        undoAction.setEnabled( false );
        redoAction.setEnabled( false );
        undoAction.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_Z, ActionEvent.CTRL_MASK) );
        redoAction.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_Y, ActionEvent.CTRL_MASK) );
    }    

    public Action getRedoAction() {
        return redoAction;
    }

    public Action getUndoAction() {
        return undoAction;
    }    

    public void undoableEditHappened( UndoableEditEvent undoableEditEvent ) {
        super.undoableEditHappened( undoableEditEvent );
        updateActions();

    }

    /**
     * This must run after the super call so it sees the new state. For example, after the only
     * edit is undone, undo becomes disabled and redo becomes enabled with a label such as Redo
     * plus the edit's name.
     */
    protected void updateActions() {
        undoAction.setEnabled( this.canUndo() );
        undoAction.putValue( AbstractAction.NAME, this.getUndoPresentationName() );       
        redoAction.setEnabled( this.canRedo() );
        redoAction.putValue( AbstractAction.NAME, this.getRedoPresentationName() );         
    }

    public synchronized void redo() throws CannotRedoException {
        super.redo();
        updateActions();
    }
    
    public synchronized void undo() throws CannotUndoException {
            super.undo();
            updateActions();
    }

    public void discardAllEdits() {
        super.discardAllEdits();
        updateActions();
    }      
    
    
    private class UndoAction extends AbstractAction {

        public UndoAction() {
            super( "undo-edit" );           
        }

        public void actionPerformed( ActionEvent e ) {
            // Checking canUndo first keeps a repeated or stale trigger from raising
            // CannotUndoException.
            if ( UndoHandler.this.canUndo() ) {
                UndoHandler.this.undo();
            }
        }
    }
    
    private class RedoAction extends AbstractAction {

        public RedoAction() {
            super( "redo-edit" );          

        }

        public void actionPerformed( ActionEvent e ) {
            if ( UndoHandler.this.canRedo() ) {
                UndoHandler.this.redo();
            }
        }
    }

}
