package com.obbebex.swing.popup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class DefaultTextComponentPopup extends JPopupMenu implements ListPopup{
	
	protected JTextComponent textComponent;
	protected PropertyChangeListener targetPropertyChangeListener;
	private CaretListener listItemFilter;
	
	protected JList list;
	protected MouseInputListener listMouseInputListener;
	
	
	public DefaultTextComponentPopup() {
		this(null);
	}
	
	public DefaultTextComponentPopup(JTextComponent target) {
		configurePopup();
		list = createList();
		JScrollPane scroll = createScroller();
		scroll.setViewportView(list);
		
		add(scroll);
		setTarget(target);
	}

	
	public JList getList() {
		return list;
	}
	
	
	public void setTarget(JTextComponent target) {
		// Old listeners are removed only when the target really changes; setting the same target
		// again installs a second set.
		if (target != textComponent && textComponent != null) {
			uninstallListListeners();
			uninstallTextFieldListeners();
			uninstallKeyboardActions();
		}
		textComponent = target;
		if (textComponent != null) {
			configureList();
			installListListeners();
			installTextFieldListeners();
			installKeyboardActions();
		}
	}
	
	
	
	public void setPopupVisible(boolean popupVisible) {
		if (popupVisible) {
			// Create the CaretListener that determines what we'll
			// include in the popup.
			if (listItemFilter == null) {
				listItemFilter = createCaretListener();
			}

			// Update the list w/ the current hits
			CaretEvent ce = new CaretEvent(textComponent) {
				public int getDot() {
					return textComponent.getCaret().getDot();
				}

				public int getMark() {
					return textComponent.getCaret().getMark();
				}
			};
			// The filter must run before the size check below, since it is what fills the model
			// with the current matches.
			listItemFilter.caretUpdate(ce);
			// Don't show an empty popup...
			if (getList().getModel().getSize() == 0) {
				return;
			}

			Point loc = getPopupLocation();
			show(textComponent, loc.x, loc.y);
		} else {
			// The caret listener is removed here and again in setVisible(false); removing a
			// listener that is not registered has no effect.
			textComponent.removeCaretListener(listItemFilter);
			setVisible(false);
		}
	}
	
	
	
	
	
	
	/**
	 * Called from the constructor, this method configures the popup's layout
	 * and makes it non-focusable.
	 */
	protected void configurePopup() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setDoubleBuffered(true);
		// The popup, list and scroll pane are all non-focusable so typing stays in the text
		// component while the popup is open.
		setFocusable(false);
	}
	
	
	/**
	 * Called from the constructor, this method creates the list subcomponents
	 * for the popup list.
	 */
	protected JList createList() {
		// Strip the control modifier so that ctrl-clicks act like plain clicks
		JList newList = new JList() {
			public void processMouseEvent(MouseEvent e) {
				if (e.isControlDown()) {
					// XOR clears the control bit only because isControlDown() already showed it is
					// set, so other modifiers stay as they were.
					e = new MouseEvent((Component) e.getSource(), e.getID(), e
							.getWhen(),
							e.getModifiers() ^ InputEvent.CTRL_MASK, e.getX(),
							e.getY(), e.getClickCount(), e.isPopupTrigger());
				}
				super.processMouseEvent(e);
			}
		};
		return newList;
	}
	
	/**
	 * Configures the list according to the configuration of the text field.
	 * This method is called when first setting the target and when the target
	 * component changes.
	 */
	protected void configureList() {
		JList list = getList();
		if (textComponent != null) {
			list.setFont(textComponent.getFont());
			list.setForeground(textComponent.getForeground());
			list.setSelectionForeground(textComponent.getSelectedTextColor());
			list.setSelectionBackground(textComponent.getSelectionColor());
		}
		// The background follows the tooltip color from the look and feel, not the text component.
		list.setBackground(UIManager.getColor("ToolTip.background"));
		list.setFocusable(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	
	/**
	 * Creates the mouse listener that is installed on the list.
	 * 
	 * @return The list's MouseInputListener.
	 */
	protected MouseInputListener createListMouseListener() {
		return new ListMouseHandler();
	}
	

	/**
	 * Creates a scroll pane in which the list will appear.
	 */
	protected JScrollPane createScroller() {
		JScrollPane scroll = new JScrollPane(getList(),
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setFocusable(false);
		scroll.getVerticalScrollBar().setFocusable(false);
		scroll.setBorder(null);
		return scroll;
	}
	
	 /**
	 * Creates a new CaretListener that is installed while the popup is
	 * visible.
	 * 
	 * @return The new CaretListener.
	 */
	protected CaretListener createCaretListener() {
		return new WordCompletionHandler();
	}
	
	
	/**
	 * Creates a PropertyChangeListener for the textField that keeps the list's
	 * font and colors in sync with it.
	 * <p>
	 * You can override this method to install your own PropertyChangeListener.
	 */
	 protected PropertyChangeListener createPropertyChangeListener() {
		return new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				Object newValue = evt.getNewValue();
				// A null new value is ignored, so the list keeps its previous font or color.
				if (newValue == null) {
					return;
				}
				// Identity comparison relies on Swing firing these property names as interned
				// literals.
				if (propertyName == "font") {
					list.setFont((Font) newValue);
				} else if (propertyName == "foreground") {
					list.setForeground((Color) newValue);
				} else if (propertyName == "selectedTextColor") {
					list.setSelectionForeground((Color) newValue);
				} else if (propertyName == "selectionColor") {
					list.setSelectionBackground((Color) newValue);
				}
			}
		};
	}

	
	/*
	 * Actions
	 */
	
	/**
	 * Creates the various shortcuts that are installed on the JTextField.
	 */
	protected void installKeyboardActions() {
		ActionMap actionMap = textComponent.getActionMap();
		InputMap inputMap = textComponent.getInputMap(JComponent.WHEN_FOCUSED);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
				InputEvent.CTRL_MASK), "togglePopup");
		actionMap.put("togglePopup", new TogglePopupAction());

		/*
		 * Listen for ESCAPE in the text field: if the list is open it closes
		 * the popup, otherwise it passes the event up to the text field
		 */
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hidePopup");
		actionMap.put("hidePopup", new HidePopupAction());

		/*
		 * Listen for ENTER in the text field: if the list is open it selects
		 * the current selection, otherwise it passes the event up to the text
		 * field.
		 */
		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Reuses whatever identifier ENTER is already bound to, so the existing action becomes the
		// pass-through for when the popup is hidden; only an unbound ENTER gets the new
		// "insertListItem" key.
		Object enterInputActionIdentifier = inputMap.get(enterKey);
		if (enterInputActionIdentifier == null) {
			enterInputActionIdentifier = "insertListItem";
			inputMap.put(enterKey, enterInputActionIdentifier);
		}
		Action enterAction = actionMap.get(enterInputActionIdentifier);
		// The original action is wrapped, not replaced, so ENTER still does its usual job whenever
		// the popup is not visible.
		actionMap.put(enterInputActionIdentifier, new EnterAction(enterAction));

		/*
		 * Listen for the navigation keys in the text field: if the list is open
		 * they move its selection, otherwise they pass the event up to the text
		 * field.
		 */
		bindNavigationalAction(KeyStroke
				.getKeyStroke(KeyEvent.VK_DOWN, 0), inputMap, actionMap,
				"selectNextRow");
		bindNavigationalAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
				inputMap, actionMap, "selectPreviousRow");
		bindNavigationalAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
				inputMap, actionMap, "scrollDown");
		bindNavigationalAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
				inputMap, actionMap, "scrollUp");
		bindNavigationalAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
				inputMap, actionMap, "selectFirstRow");
		bindNavigationalAction(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
				inputMap, actionMap, "selectLastRow");
	}
	
	
	/*
	 * Make a keyStroke on the text field that will register the same behavior
	 * as one on the list. The command name is looked up in the JList's
	 * ActionMap.
	 */
	private void bindNavigationalAction(KeyStroke keyStroke, InputMap inputMap,
			ActionMap actionMap, String commandName) {
		// Keys whose command the list's ActionMap lacks are left untouched on the text component.
		Action nextListItemAction = getList().getActionMap().get(commandName);
		if (nextListItemAction != null) {
			Object existingActionId = inputMap.get(keyStroke);
			// An unbound key gets a "popupList-" prefixed identifier; in that case the
			// hidden-state action is null and the key does nothing while the popup is hidden.
			if (existingActionId == null) {
				existingActionId = new StringBuffer().append("popupList-")
						.append(commandName).toString();
				inputMap.put(keyStroke, existingActionId);
			}
			Action existingAction = actionMap.get(existingActionId);
			actionMap.put(existingActionId, new NavigationalAction(
					existingAction, nextListItemAction));
		}
	}

	
	
	/**
	 * Hook for removing the keyboard actions; does nothing by default.
	 */
	protected void uninstallKeyboardActions() {
	}

	/**
	 * Installs any listeners on the text component. Subclasses can override
	 * this method to install their own set of listeners.
	 */
	protected void installTextFieldListeners() {
		// Listen for font property changes on the text field to keep the list in
		// sync.
		targetPropertyChangeListener = createPropertyChangeListener();
		if (targetPropertyChangeListener != null) {
			textComponent.addPropertyChangeListener(targetPropertyChangeListener);
		}
		// Hide the popup on a FocusLost event
		textComponent.addFocusListener(new EditorFocusListener());
	}
	
	/**
	 * Uninstalls the text component's listeners.
	 */
	protected void uninstallTextFieldListeners() {
		if (targetPropertyChangeListener != null) {
			textComponent
					.removePropertyChangeListener(targetPropertyChangeListener);
			targetPropertyChangeListener = null;
		}
	}

	
	
	/**
	 * Adds several listeners to the popup list. Subclasses can override this
	 * method to replace the standard behavior.
	 */
	protected void installListListeners() {
		JList list = getList();

		listMouseInputListener = createListMouseListener();
		if (listMouseInputListener != null) {
			list.addMouseListener(listMouseInputListener);
			list.addMouseMotionListener(listMouseInputListener);
		}
	}

	/**
	 * Uninstalls the list's listeners.
	 */
	protected void uninstallListListeners() {
		if (list != null && listMouseInputListener != null) {
			list.removeMouseListener(listMouseInputListener);
			list.removeMouseMotionListener(listMouseInputListener);
		}
	}
	
	
	/**
	 * Called when the popup is visible, this method allows subclasses to adjust
	 * the popup's location based on the location of the caret, etc.
	 */
	protected Point getPopupLocation() {
		try {
			Rectangle rect = textComponent.modelToView(textComponent
					.getCaretPosition());
			return new Point(rect.x + rect.width, rect.y + rect.height);
		} catch (BadLocationException e) {
			return new Point(0, textComponent.getBounds().height);
		}
	}
	
	

	/**
	 * Gets the beginning offset of the word the cursor is in.
	 * 
	 * @param document
	 *            The document in use
	 * @param caretPosition
	 *            The position of the cursor
	 */
	protected int getBeginOfWord(Document document, int caretPosition)
			throws BadLocationException {
		// Scans backward from the caret over letters and digits; the returned offset is the first
		// letter or digit of the word, or the caret itself when the preceding character is not
		// one. For "foo bar" with the caret at 7 the result is 4; with the caret at 0 the loop
		// never runs and 0 is returned.
		String w = document.getText(0, caretPosition);
		int index = caretPosition;
		while (--index >= 0) {
			if (!Character.isLetterOrDigit(w.charAt(index))) {
				index++;
				break;
			}
		}
		// The index only goes negative when every character before the caret is a letter or digit,
		// so the word starts at offset 0.
		return index < 0 ? 0 : index;
	}	
	
	
	
	
	/**
	 * An action to make the enter key do something custom when the list is
	 * active and pass through to the text component when it's not.
	 */
	protected class EnterAction extends PassThroughAction {

		protected EnterAction(Action whenHiddenListener) {
			super(whenHiddenListener);
		}

		public void actionPerformed(ActionEvent evt) {
			if (isVisible()) {
				insertSelectedItem();
			} else {
				super.actionPerformed(evt);
			}
		}
	}

	/**
	 * The default action to hide the popup. This passes the event through to
	 * the text field if the popup is not showing.
	 */
	protected class HidePopupAction extends PassThroughAction {

		public HidePopupAction() {
			super(null);
		}

		public void actionPerformed(ActionEvent evt) {
			if (isVisible()) {
				setPopupVisible(false);
			} else {
				super.actionPerformed(evt);
			}
		}
	}

	/**
	 * An action that toggles the popup when control-space is pressed in the
	 * text field.
	 */
	protected class TogglePopupAction extends AbstractAction {

		/**
		 * The toggle reads visibility at key time, so each CTRL+SPACE flips between showing and
		 * hiding.
		 */
		public void actionPerformed(ActionEvent evt) {
			JComponent source = (JComponent) evt.getSource();
			setPopupVisible(!isVisible());
		}
	}

	/**
	 * An action that passes certain keys the popup list when the popup is
	 * visible.
	 */
	protected class NavigationalAction extends PassThroughAction {

		final protected Action whenVisibleAction;

		public NavigationalAction(Action whenHiddenListener, Action moveIt) {
			super(whenHiddenListener);
			whenVisibleAction = moveIt;
		}

		public void actionPerformed(ActionEvent evt) {
			if (isVisible()) {
				if (whenVisibleAction != null) {
					// The event source is switched to the list because the list's own actions act
					// on the component in the event.
					evt.setSource(getList());
					whenVisibleAction.actionPerformed(evt);
				}
			} else {
				super.actionPerformed(evt);
			}
		}
	}

	/**
	 * Class that invokes a second action if the popup is hidden.
	 */
	protected abstract class PassThroughAction extends AbstractAction {

		protected Action whenHiddenAction;

		protected PassThroughAction(Action hiddenAction) {
			whenHiddenAction = hiddenAction;
		}

		public void actionPerformed(ActionEvent e) {
			// When the popup is visible this base action does nothing; subclasses handle the
			// visible case themselves.
			if (whenHiddenAction != null && !isVisible()) {
				whenHiddenAction.actionPerformed(e);
			}
		}

		/**
		 * While the popup is showing the action is always enabled; otherwise it is enabled only if
		 * the wrapped action is present and enabled.
		 */
		public boolean isEnabled() {
			if (isVisible()) {
				return true;
			} else if (whenHiddenAction != null) {
				return whenHiddenAction.isEnabled();
			} else {
				return false;
			}
		}
	}

	/**
	 * Handles the completion of a word using the JList's SelectedValue.
	 */
	private void insertSelectedItem() {
		// A disabled text component is never edited, and the popup stays open.
		if (!textComponent.isEnabled()) {
			return;
		}
		Object selected = getList().getSelectedValue();
		if (selected != null) {
			// Get the word at the cursor
			int position = textComponent.getCaretPosition();
			Document doc = textComponent.getDocument();
			try {
				int num = getBeginOfWord(doc, position);
				// Removes the partial word from its start up to the caret and inserts the chosen
				// value there, so "ap|" becomes the full selected entry with the caret after it.
				doc.remove(num, position - num);
				// Insert the new word
				doc.insertString(num, selected.toString(), null);
			} catch (BadLocationException e) {
				// Alert listeners that the action was forbidden.
				UIManager.getLookAndFeel().provideErrorFeedback(this);
			}
		}
		// The popup closes even when nothing was selected.
		setPopupVisible(false);
	}
		
	

	
	/**
	 * Hides the popup when the text component permanently loses focus.
	 */
	protected class EditorFocusListener extends FocusAdapter {

		public void focusLost(FocusEvent evt) {
			// Temporary focus loss, such as from a menu or another window, keeps the popup open.
			if (!evt.isTemporary()) {
				setPopupVisible(false);
			}
		}
	}

	/**
	 * The listener that responds to mouse movement and releases in the JList
	 * itself.
	 */
	protected class ListMouseHandler extends MouseInputAdapter {

		public void mouseReleased(MouseEvent evt) {
			Point point = evt.getPoint();
			Rectangle bounds = new Rectangle();
			((JList) evt.getSource()).computeVisibleRect(bounds);
			// Releases outside the visible part of the list, for instance after a drag out of it,
			// do not insert anything.
			if (bounds.contains(point)) {
				insertSelectedItem();
			}
		}

		public void mouseMoved(MouseEvent evt) {
			Point point = evt.getPoint();
			Rectangle bounds = new Rectangle();
			JList jlist = (JList) evt.getSource();
			jlist.computeVisibleRect(bounds);
			if (bounds.contains(point)) {
				updateListSelectionForEvent(jlist, point);
			}
		}

		private void updateListSelectionForEvent(JList jlist, Point point) {
			if (jlist == null) {
				return;
			}
			int index = jlist.locationToIndex(point);
			// locationToIndex returns -1 only when there is no cell to map to; the point's y then
			// decides between the first and last row.
			if (index == -1) {
				if (point.y < 0) {
					index = 0;
				} else {
					index = jlist.getModel().getSize() - 1;
				}
			}
			// Setting the index only on change avoids firing selection events on every mouse move.
			if (jlist.getSelectedIndex() != index) {
				jlist.setSelectedIndex(index);
			}
		}
	}
	

	
	
	/**
	 * Updates the JList's model using the in-scope word as the filter.
	 */
	protected class WordCompletionHandler implements CaretListener {

		public void caretUpdate(CaretEvent e) {
			Object source = e.getSource();
			ListModel model = getList().getModel();
			// Filtering only happens when the list model is a CompletionListModel; any other model
			// is left as it is.
			if (source instanceof JTextComponent
					&& model instanceof CompletionListModel) {
				Document document = ((JTextComponent) source).getDocument();
				int end = e.getDot();
				String token = "";
				try {
					int start = getBeginOfWord(document, end);
					token = document.getText(start, end - start);

				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				((CompletionListModel) model).setCompletionPrefix(token);
				Point p = getPopupLocation();
				Point textLoc = ((JTextComponent) source).getLocationOnScreen();
				// The popup follows the caret on every caret update, using screen coordinates of
				// the text component.
				setLocation(textLoc.x + p.x, textLoc.y + p.y);
			}

		}
	}
	

	
	
	/**
	 * The popup never takes the focus.
	 */

	public boolean isFocusTraversable() {
		return false;
	}

	public boolean isFocusable() {
		return false;
	}

	
	/**
	 * Shows or hides the popup; for a CompletionListModel it also adds or
	 * removes the CaretListener that keeps the list filtered while the caret
	 * moves.
	 */

	public void setVisible(boolean visible) {
		// The caret listener is only attached and detached for a CompletionListModel, matching
		// what WordCompletionHandler can filter.
		if (this.getList().getModel() instanceof CompletionListModel) {
			if (visible) {
				// Install the CaretListener that allows us to determine what
				// we'll include in the popup.
				if (listItemFilter == null) {
					listItemFilter = createCaretListener();
				}
				textComponent.addCaretListener(listItemFilter);
			} else {
				textComponent.removeCaretListener(listItemFilter);
			}
		}
		super.setVisible(visible);
	}

}
