/*
 * Shows a completion list in a popup under the caret of a JEditTextArea and writes the chosen
 * entry into its document. The list model, cast to CompletionListModel, filters its entries by a
 * prefix. A WordCompletionHandler reads the word before the caret, sets it as that prefix and
 * selects the first match. In interactive mode it runs on every caret move and decides itself when
 * to show or hide the popup. Otherwise setPopupVisible(true) runs it once before showing. Mouse
 * moves select the row under the pointer, a mouse release inserts the selection, and navigate maps
 * navigation keys to selection moves.
 */
package com.obbebex.swing.jedit;

import com.obbebex.swing.popup.CompletionListModel;
import com.obbebex.swing.popup.ListPopup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class JEditCompletionPopup extends JPopupMenu implements ListPopup {
	protected JEditTextArea jedit;
	protected JList list;
	/**
	 * When true, the handler listens to the caret and opens or closes the popup on its own; when
	 * false, hiding the popup detaches the handler.
	 */
	private boolean interactiveMode;
	private boolean caretEventDriven = false;
	protected MouseInputListener listMouseInputListener;
	/**
	 * Created up front in interactive mode, otherwise lazily by setPopupVisible or
	 * hasMatchingItems.
	 */
	protected WordCompletionHandler completionHandler;
	
	/**
	 * Registers no caret listener, so the list is refiltered only when setPopupVisible(true) or
	 * hasMatchingItems runs.
	 */
	public JEditCompletionPopup(JEditTextArea jedit, TokenizedTST model) {
		JScrollPane scroller;
		this.jedit = jedit;
		this.list = createList();
		this.list.setModel(model);
		configureList();
		
		scroller = createScroller();
		scroller.setViewportView(this.list);
		
		add(scroller);
		
		configurePopup();
		setPreferredSize(new Dimension(350, 150));
		interactiveMode = false;
	}
	
	/**
	 * Same setup as the other constructor; with interactive true the handler is added as a caret
	 * listener, so every caret move refilters the list.
	 */
	public JEditCompletionPopup(JEditTextArea jedit, TokenizedTST model, boolean interactive) {
		JScrollPane scroller;
		this.jedit = jedit;
		this.list = createList();
		this.list.setModel(model);
		configureList();
		
		scroller = createScroller();
		scroller.setViewportView(this.list);
		
		add(scroller);
		
		configurePopup();
		setPreferredSize(new Dimension(350, 150));
		this.interactiveMode = interactive;
		if(interactive){
			completionHandler =
					(WordCompletionHandler)createCaretListener();
			jedit.addCaretListener(completionHandler);
		}
			
	}
	
	/**
	 * isControlDown guarantees the CTRL bit is set, so the XOR clears it and a ctrl-click acts as
	 * a plain click in single selection. Exceptions from the default mouse handling are swallowed.
	 */
	protected JList createList() {
		return new JList() {
			public void processMouseEvent(MouseEvent e) {
				if (e.isControlDown()) {
					e = new MouseEvent((Component) e.getSource(), e.getID(),
							e.getWhen(), e.getModifiers() ^ InputEvent.CTRL_MASK,
							e.getX(), e.getY(), e.getClickCount(),
							e.isPopupTrigger());
				}
				
				try {
					super.processMouseEvent(e);
				} catch (Exception ex) {
				}
			}
		};
	}
	
	/**
	 * Font and foreground follow the editor so entries match the text. The list is not focusable,
	 * so keystrokes keep going to the editor.
	 */
	protected void configureList() {
		list.setFont(jedit.getFont());
		list.setForeground(jedit.getForeground());
		list.setBackground(Color.white);
		list.setSelectionForeground(list.getSelectionForeground());
		list.setSelectionBackground(Color.blue);
		list.setFocusable(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		installListListeners();
	}
	
	protected JScrollPane createScroller() {
		JScrollPane scroll = new JScrollPane(list, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The scroller and its scrollbar are also kept out of focus so clicking them does not take
		// focus from the editor.
		scroll.setFocusable(false);
		scroll.getVerticalScrollBar().setFocusable(false);
		scroll.setBorder(null);
		return scroll;
	}
	
	protected void configurePopup() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setDoubleBuffered(true);
		setFocusable(false);
	}
	
	protected void installListListeners() {
		listMouseInputListener = createListMouseListener();
		if (listMouseInputListener != null) {
			list.addMouseListener(listMouseInputListener); 
			list.addMouseMotionListener(listMouseInputListener);
		}
	}
	
	protected void uninstallListListeners() {
		if (listMouseInputListener != null) {
			list.removeMouseListener(listMouseInputListener);
			list.removeMouseMotionListener(listMouseInputListener);
		}
	}
	
	protected MouseInputListener createListMouseListener() {
		return new ListMouseHandler(); 
	}
	
	public void uninstallingUI() {}
	
	/**
	 * Showing first runs the handler with a synthetic event whose dot is the selection start, so
	 * the prefix is the text before the selection.
	 */
	public void setPopupVisible(boolean visible) {
		if (visible) {
			if (completionHandler == null)
				  completionHandler =
						  (WordCompletionHandler)createCaretListener();
				// The if above covers only the assignment; this event is built and dispatched on
				// every show.
				CaretEvent event = new CaretEvent(jedit) {
					public int getDot() {
						return jedit.getSelectionStart();
					}
					
					public int getMark() {
						return jedit.getSelectionEnd();
					}
				};
				completionHandler.caretUpdate(event);
				//if the caret listener has removed the popup do not need to show it
				 if(list.getModel().getSize() == 0){
					 if(isVisible()){
						 setVisible(false);
					 }
					 return;
				 }
				 
				setVisible(true);
				// x is the pixel position of the caret column within its line; y is the top of the
				// caret line plus one font height plus 5, placing the popup just below the line.
				show(jedit, jedit._offsetToX(jedit.getCaretLine(),jedit.getCaretPosition() - jedit.getLineStartOffset(jedit.getCaretLine())), 
						jedit.lineToY(jedit.getCaretLine()) + jedit.getPainter().getFontMetrics().getHeight() + 5);
		} else {
			// In interactive mode the handler stays attached so later typing can reopen the popup.
			if(!interactiveMode){
				jedit.removeCaretListener(completionHandler);
				caretEventDriven = false;
			}
			setVisible(false);
		}
	}
	
	@Override
	public String getSelectedItem() {
		// Returns null when the editor is disabled or no row is selected.
		if (jedit.isEnabled() && list.getSelectedIndex() != -1) {
			return list.getModel().getElementAt(list.getSelectedIndex()).toString();
		} else {
			return null;
		}
	}
	
	@Override
	public boolean hasMatchingItems() {
		// Refilters through the handler and reports whether anything matched; as a side effect the
		// handler may hide the popup.
		if(jedit == null) return false;
		if (completionHandler == null)
			  completionHandler =
					  (WordCompletionHandler)createCaretListener();
			CaretEvent event = new CaretEvent(jedit) {
				public int getDot() {
					return jedit.getSelectionStart();
				}
				
				public int getMark() {
					return jedit.getSelectionEnd();
				}
			};
			completionHandler.caretUpdate(event);
		return list.getModel().getSize() > 0;
	}
	
	protected CaretListener createCaretListener() {
		return new WordCompletionHandler((CompletionListModel)list.getModel());
	}
	
	@Override
	public JList getList() {
		return list;
	}
	
	public boolean isFocusTraversable() {
		return false;
	}
	
	public boolean isFocusable() {
		return false;
	}
	
	/**
	 * Example: text "foo.ba" with the caret at the end gives token "ba". Item "bar" starts with
	 * "ba", so "ba" is replaced and the text becomes "foo.bar". Item "len" does not, so it is
	 * inserted at the caret, giving "foo.balen". The handler then refilters for the new caret.
	 */
	public void insertSelectedItem() {
		if (jedit.isEnabled() && list.getSelectedIndex() != -1) {
			Object item = list.getSelectedValue();
			jedit.setSelectedText("");
			
			final int pos = jedit.getCaretPosition();   
			PlainDocument doc = jedit.getDocument();
			try {
				// getBeginOfToken stops at '.', '-' and '>', so only the part after the last
				// member operator is replaced.
				int begOfWord = completionHandler.getBeginOfToken(doc, pos);
				if(!item.toString().startsWith(doc.getText(begOfWord, pos - begOfWord))){
					doc.insertString(pos, item.toString(), null);
				}else{
					doc.remove(begOfWord, pos - begOfWord);
					doc.insertString(begOfWord, item.toString(), null);
				}
				completionHandler.caretUpdate(new CaretEvent(jedit) {
					public int getDot() {
						return jedit.getSelectionStart();
					}
					
					public int getMark() {
						return jedit.getSelectionEnd();
					}
				});
			} catch (BadLocationException ble) {
				UIManager.getLookAndFeel().provideErrorFeedback(this);
			}
		}
		//make sure that the code completion really starts when the user
		//types a '.' (or a '->') and has items to be shown
		if(list.getModel().getSize()>0 && (".".equals(list.getSelectedValue()) || "->".equals(list.getSelectedValue()))){
			//this forces the popup to redraw itself
			setPopupVisible(false);
			setPopupVisible(true);
		}
	}
	
	/**
	 * locationToIndex returns -1 when no row maps to the point; a point above the list then
	 * selects row 0, any other point the last row.
	 */
	protected void updateListBoxSelectionForEvent(MouseEvent e) {
		Point location = e.getPoint();
		
		if (list == null) return;
		
		int index = list.locationToIndex(location);
		
		if (index == -1) {
			if (location.y < 0) {
				index = 0;
			} else {
				index = list.getModel().getSize() - 1;
			}
		}  
		
		if (list.getSelectedIndex() != index) {
			list.setSelectedIndex(index);
		}
	}

	public void setTarget(JTextComponent target) {
	}
	
	/**
	 * Example for PAGE_DOWN with 20 entries, 8 visible rows and row 15 selected: 15 + 8 = 23 is
	 * not below 20, so row 19 is selected. PAGE_UP clamps at 0 in the same way.
	 */
	public void navigate(int command) {
		switch (command) {
		case KeyEvent.VK_UP:
			if (list.getSelectedIndex() > 0) {
				list.setSelectedIndex(list.getSelectedIndex() - 1);
			}
			break;
		case KeyEvent.VK_DOWN:
			if (list.getSelectedIndex() < list.getModel().getSize() - 1) {
				list.setSelectedIndex(list.getSelectedIndex() + 1);
			}
			break;
		case KeyEvent.VK_HOME:
			list.setSelectedIndex(0);
			break;
		case KeyEvent.VK_END:
			list.setSelectedIndex(list.getModel().getSize() - 1);
			break;
		case KeyEvent.VK_PAGE_UP: {
			int vr = list.getVisibleRowCount();
			int si = list.getSelectedIndex();
			si -= vr;
			if (si < 0) {si = 0;}
			list.setSelectedIndex(si);
			break;
		}
		case KeyEvent.VK_PAGE_DOWN: {
			int vr = list.getVisibleRowCount();
			int si = list.getSelectedIndex();
			si += vr;
			int len = list.getModel().getSize();
			if (si < len) {
				list.setSelectedIndex(si);
			} else {
				list.setSelectedIndex(len -1);
			}
			break;
		}
		default:
		}
		// Runs for every command, unknown ones included, so the selection is always scrolled into
		// view.
		list.ensureIndexIsVisible(list.getSelectedIndex());
	}
	
	
	/**
	 * Events outside the list's visible rectangle are ignored. A release inserts whatever row the
	 * preceding moves selected.
	 */
	protected class ListMouseHandler extends MouseInputAdapter {
		public void mouseReleased(MouseEvent e) {
			Point location = e.getPoint();
			Rectangle cellBounds = new Rectangle();
			list.computeVisibleRect(cellBounds);
			
			if (cellBounds.contains(location)) {
				insertSelectedItem();
			}
		}
		
		public void mouseMoved(MouseEvent e) {
			Point location = e.getPoint();
			Rectangle cellBounds = new Rectangle();
			list.computeVisibleRect(cellBounds);
			
			if (cellBounds.contains(location)) {
				updateListBoxSelectionForEvent(e);
			}
		}
	}
	
	/**
	 * Reads and filters through the model given at creation, which the constructors and
	 * createCaretListener take from the list.
	 */
	protected class WordCompletionHandler implements CaretListener {
		private  CompletionListModel model;
		
		protected WordCompletionHandler(CompletionListModel model) {
			this.model = model;
		}
		
		/**
		 * Sets the prefix only when it differs from the current one, then repaints the list and
		 * selects the first match if the word is not empty.
		 */
		public void caretUpdate(CaretEvent event) {
			Object obj = event.getSource();
			if (obj instanceof JEditTextArea && list.getModel() instanceof CompletionListModel) {
				String completeWord = "";
				JEditTextArea comp = (JEditTextArea)obj;
				PlainDocument doc = comp.getDocument();
				int endPos = event.getDot();
				try {
					int begPos = getBeginOfWord(doc, endPos);
					completeWord = doc.getText(begPos, endPos - begPos);
				} catch (BadLocationException ble) {
					// The word then stays empty, so the prefix becomes "".
					ble.printStackTrace();
				}
				
				if (model.getCompletionPrefix() == null || !model.getCompletionPrefix().equals(completeWord)
						 ) {
					((CompletionListModel)list.getModel()).setCompletionPrefix(completeWord);
				}
				list.updateUI();
				if(completeWord.length()>0)
					list.setSelectedIndex(0);
				// A hidden popup opens only when more than one entry matches and the word ends in
				// "." or "->". A visible one closes when the word is empty, or when nothing
				// matches and the word does not end in a trigger.
				if(interactiveMode){
					if(!isVisible()){
						if(model.getSize()>1){
							if(completeWord.endsWith(".") || completeWord.endsWith("->") ){
								setVisible(true);
								show(jedit, jedit._offsetToX(jedit.getCaretLine(),jedit.getCaretPosition() - jedit.getLineStartOffset(jedit.getCaretLine())), 
										jedit.lineToY(jedit.getCaretLine()) + jedit.getPainter().getFontMetrics().getHeight() + 5);
							}
						}
						else{
							if(isVisible())
								setVisible(false);
						}
					}
					else{
						if((!completeWord.endsWith(".") && !completeWord.endsWith("->") && model.getSize()==0) || completeWord.equals("")){
							setVisible(false);
						}
					}
				}
				else {
					// Outside interactive mode the handler only hides, and only on zero matches.
					if(model.getSize()==0){
						setVisible(false);
					}
				}
			}
		}
		
		/**
		 * Scans back from endPos - 1 over letters, digits, '[', ']', '.', '_', '\r' and both
		 * characters of a "->" pair, returning the index after the first other character. For "x =
		 * a->b.c" with endPos 10 the scan stops at the space at 3 and returns 4, so the word is
		 * "a->b.c".
		 */
		public int getBeginOfWord(PlainDocument doc, int endPos) throws BadLocationException {
			if (endPos == 0) return 0;
			int temp = endPos - 1;
			String text = doc.getText(0, endPos);
			
			while (temp >= 0) {
				char c = text.charAt(temp);
				if (Character.isLetterOrDigit(c) || c == '[' || c == ']'  || c == '.'  || c=='_' || c=='\r' ) {
					temp--;
				} else 	if ((c == '-') && (temp + 2 <= doc.getLength()) && (temp + 1 < text.length()) &&  (text.charAt(temp + 1)=='>')) { 
					//a '-' followed by '>' belongs to the word
					temp--;
				} else if((temp > 0) && c == '>' && (text.charAt(temp - 1) == '-')) { 
					temp--;
				} else {
					temp = temp + 1;
					break;
				}
			}
			
			// temp is -1 when every character up to the start matched, so the word begins at 0.
			return temp < 0 ? 0 : temp;
		}
		
		/**
		 * Accepts only letters, digits, '_', '[' and ']'. For "x = a->b.c" with endPos 10 the scan
		 * stops at '.' at 8 and returns 9, so the token is "c".
		 */
		public int getBeginOfToken(PlainDocument doc, int endPos) throws BadLocationException {
			if (endPos == 0) return 0;
			int temp = endPos - 1;
			String text = doc.getText(0, endPos);
			
			while (temp >= 0) {
				char c = text.charAt(temp);
				if (Character.isLetterOrDigit(c) ||  c=='_' || c == '['  || c == ']') {
					temp--;
				} else {
					temp = temp + 1;
					break;
				}
			}
			
			return temp < 0 ? 0 : temp;
		}
	}
}
