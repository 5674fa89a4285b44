/*
 * Wraps one StyledText widget, created by the constructor under the caller's parent, and exposes
 * the widget's editing, styling, layout, listener, printing and painting calls through methods of
 * its own. Apart from equals, which unwraps another wrapper before comparing, each method passes
 * its arguments unchanged to the same-named widget method and returns that method's result.
 * Behavior, exceptions and thread rules are therefore those of the widget. The only state is the
 * widget reference, set once in the constructor. Because the wrapper is not itself a Control, code
 * that must hand the editor to a layout or to an API expecting a Control reaches the widget
 * through getStyledText.
 */
package com.obbebex.tessy.ui.commons.highlight;

import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.custom.BidiSegmentListener;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.MovementListener;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.StyledTextPrintOptions;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GCData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.IME;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds no listener lists, cached text or copies of styles of its own. Anything registered or set
 * through it lives on the widget, so a listener added here can be removed here or directly on the
 * widget with the same instance.
 */
public class StyledTextDelegate {
    /**
     * The wrapped widget, assigned in the constructor. It is protected so that subclasses can call
     * widget methods that this class does not forward. Every forwarding method dereferences it
     * without a null check.
     */
    protected  StyledText styledText;

    /**
     * Returns the live widget, so changes made through it and through this wrapper act on the same
     * text, styles and listeners. Use it wherever SWT needs a real Control, such as a tab list
     * entry or a moveAbove argument.
     */
    public StyledText getStyledText() {
        return styledText;
    }

    /**
     * style is the SWT bit mask handed to StyledText, for example SWT.MULTI | SWT.V_SCROLL |
     * SWT.WRAP. The widget becomes a child of parent at once, so this must run on the parent's
     * display thread, and parent must not be disposed.
     */
    public StyledTextDelegate(Composite parent, int style) {
        super();

        // The widget joins parent's children in creation order. That order decides its place in
        // parent's layout and tab order unless moveAbove or moveBelow change it later.
        styledText = new StyledText(parent, style);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addBidiSegmentListener(org.eclipse.swt.custom.BidiSegmentListener)
     */
    public void addBidiSegmentListener(BidiSegmentListener listener) {
        // The listener is asked for segment offsets when a line is laid out; the offsets it
        // returns are positions inside that line's text, not offsets into the whole content.
        styledText.addBidiSegmentListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addControlListener(org.eclipse.swt.events.ControlListener)
     */
    public void addControlListener(ControlListener listener) {
        // Fires when the widget itself is moved or resized, not when its text changes.
        styledText.addControlListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addDisposeListener(org.eclipse.swt.events.DisposeListener)
     */
    public void addDisposeListener(DisposeListener listener) {
        // Runs while the widget is being disposed, before isDisposed reports true, so the listener
        // can still read the text and release colors or fonts it created for style ranges.
        styledText.addDisposeListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addDragDetectListener(org.eclipse.swt.events.DragDetectListener)
     */
    public void addDragDetectListener(DragDetectListener listener) {
        // Only fires while getDragDetect is true and the widget recognizes a drag gesture.
        styledText.addDragDetectListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addExtendedModifyListener(org.eclipse.swt.custom.ExtendedModifyListener)
     */
    public void addExtendedModifyListener(ExtendedModifyListener extendedModifyListener) {
        // Unlike a plain ModifyListener, the event carries the start, the length of the new text
        // and the replaced text, so a highlighter can restyle only the touched span. For example,
        // typing "x" at offset 12 reports start 12, length 1, replaced text "".
        styledText.addExtendedModifyListener(extendedModifyListener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addFocusListener(org.eclipse.swt.events.FocusListener)
     */
    public void addFocusListener(FocusListener listener) {
        // Pairs with setFocus and forceFocus; focus moved from code also produces these events.
        styledText.addFocusListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addHelpListener(org.eclipse.swt.events.HelpListener)
     */
    public void addHelpListener(HelpListener listener) {
        // Triggered by the platform help key while the widget has focus.
        styledText.addHelpListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addKeyListener(org.eclipse.swt.events.KeyListener)
     */
    public void addKeyListener(KeyListener listener) {
        // Receives key presses and releases. To stop a key from editing the text, the hook is a
        // VerifyKeyListener, which can cancel it by setting doit to false.
        styledText.addKeyListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addLineBackgroundListener(org.eclipse.swt.custom.LineBackgroundListener)
     */
    public void addLineBackgroundListener(LineBackgroundListener listener) {
        // Asked for each line as it is painted. While one is registered, line backgrounds come
        // from the listener, and setLineBackground is not meant to be used alongside it.
        styledText.addLineBackgroundListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addLineStyleListener(org.eclipse.swt.custom.LineStyleListener)
     */
    public void addLineStyleListener(LineStyleListener listener) {
        // Supplies style ranges per line at paint time, taking over from ranges set with
        // setStyleRange, setStyleRanges or replaceStyleRanges. The two ways of styling are not
        // meant to be mixed on one widget.
        styledText.addLineStyleListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addListener(int, org.eclipse.swt.widgets.Listener)
     */
    public void addListener(int eventType, Listener listener) {
        // Untyped hook keyed by an SWT event constant such as SWT.Modify. The typed add methods
        // above register into the same event table, so isListening and getListeners see both
        // kinds. Adding the same listener twice makes it run twice.
        styledText.addListener(eventType, listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addMenuDetectListener(org.eclipse.swt.events.MenuDetectListener)
     */
    public void addMenuDetectListener(MenuDetectListener listener) {
        // Fires before a context menu opens; setting doit to false on the event keeps the menu set
        // by setMenu from showing.
        styledText.addMenuDetectListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addModifyListener(org.eclipse.swt.events.ModifyListener)
     */
    public void addModifyListener(ModifyListener modifyListener) {
        // Notified after the text has changed, with no detail of what changed.
        // addExtendedModifyListener gives offsets, and addVerifyListener can veto an edit before
        // it happens.
        styledText.addModifyListener(modifyListener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addMouseListener(org.eclipse.swt.events.MouseListener)
     */
    public void addMouseListener(MouseListener listener) {
        // Down, up and double-click events. While getDoubleClickEnabled is true, a double click
        // also selects the word under the pointer.
        styledText.addMouseListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addMouseMoveListener(org.eclipse.swt.events.MouseMoveListener)
     */
    public void addMouseMoveListener(MouseMoveListener listener) {
        // Fires on every pointer move over the widget, so work done in the listener runs very
        // often.
        styledText.addMouseMoveListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addMouseTrackListener(org.eclipse.swt.events.MouseTrackListener)
     */
    public void addMouseTrackListener(MouseTrackListener listener) {
        styledText.addMouseTrackListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addMouseWheelListener(org.eclipse.swt.events.MouseWheelListener)
     */
    public void addMouseWheelListener(MouseWheelListener listener) {
        styledText.addMouseWheelListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addPaintListener(org.eclipse.swt.events.PaintListener)
     */
    public void addPaintListener(PaintListener listener) {
        // The widget paints its text through its own paint handling, so drawing done in a listener
        // added here lands on top of the rendered text.
        styledText.addPaintListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addPaintObjectListener(org.eclipse.swt.custom.PaintObjectListener)
     */
    public void addPaintObjectListener(PaintObjectListener listener) {
        // Draws embedded objects for style ranges that carry GlyphMetrics. The widget reserves the
        // space those metrics describe, and this listener fills it.
        styledText.addPaintObjectListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addSelectionListener(org.eclipse.swt.events.SelectionListener)
     */
    public void addSelectionListener(SelectionListener listener) {
        // Notified when the user changes the selection. setSelection and setSelectionRange change
        // it from code without sending this event.
        styledText.addSelectionListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addTraverseListener(org.eclipse.swt.events.TraverseListener)
     */
    public void addTraverseListener(TraverseListener listener) {
        // Lets a listener decide, by setting doit, whether keys such as Tab or Escape move focus
        // out of the widget instead of acting on the text.
        styledText.addTraverseListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addVerifyKeyListener(org.eclipse.swt.custom.VerifyKeyListener)
     */
    public void addVerifyKeyListener(VerifyKeyListener listener) {
        // Runs before a key becomes an action or a character; setting doit to false drops the key
        // entirely.
        styledText.addVerifyKeyListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addVerifyListener(org.eclipse.swt.events.VerifyListener)
     */
    public void addVerifyListener(VerifyListener verifyListener) {
        // Sees each proposed change with its start, end and new text before it is applied.
        // Changing event.text alters what is inserted, and doit set to false cancels the edit.
        styledText.addVerifyListener(verifyListener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#addWordMovementListener(org.eclipse.swt.custom.MovementListener)
     */
    public void addWordMovementListener(MovementListener movementListener) {
        // Overrides where word-wise caret moves stop. The listener receives the current offset and
        // sets the new one on the event.
        styledText.addWordMovementListener(movementListener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#append(java.lang.String)
     */
    public void append(String string) {
        // Adds the string at offset getCharCount(), so existing offsets and style ranges stay in
        // place. For example, 10 characters plus "ab" places the new characters at offsets 10 and
        // 11.
        styledText.append(string);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#changed(org.eclipse.swt.widgets.Control[])
     */
    public void changed(Control[] changed) {
        // Marks the given controls as needing a fresh layout so that the next pass recomputes
        // their sizes. Each must be a descendant of the widget.
        styledText.changed(changed);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#computeSize(int, int, boolean)
     */
    public Point computeSize(int hint, int hint2, boolean changed) {
        // hint and hint2 are the width and height hints for the client area, and the returned size
        // adds border and scroll bar trim. SWT.DEFAULT in either hint lets the widget measure that
        // dimension from its text. changed set to true discards cached measurements.
        return styledText.computeSize(hint, hint2, changed);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#computeSize(int, int)
     */
    public Point computeSize(int hint, int hint2) {
        // Same as the three-argument form with changed set to true.
        return styledText.computeSize(hint, hint2);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#computeTrim(int, int, int, int)
     */
    public Rectangle computeTrim(int x, int y, int width, int height) {
        // Grows a client rectangle by border, scroll bars and margins. The resulting x and y are
        // usually negative, because the trim lies to the left of and above the client area.
        return styledText.computeTrim(x, y, width, height);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#copy()
     */
    public void copy() {
        // Puts the selected text on the clipboard; with an empty selection nothing is copied.
        styledText.copy();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#copy(int)
     */
    public void copy(int clipboardType) {
        // clipboardType is DND.CLIPBOARD or DND.SELECTION_CLIPBOARD. The second targets the
        // primary selection on platforms that have one.
        styledText.copy(clipboardType);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#cut()
     */
    public void cut() {
        // Copies the selection and then removes it from the text; with an empty selection nothing
        // happens.
        styledText.cut();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#dispose()
     */
    public void dispose() {
        // Releases the widget and its native resources. After this, widget methods that check
        // their state throw SWTException, while isDisposed still answers. Colors, fonts and images
        // passed in through the setters are not disposed by the widget.
        styledText.dispose();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#dragDetect(org.eclipse.swt.widgets.Event)
     */
    public boolean dragDetect(Event event) {
        // Tracks the pointer after a mouse down and returns true once the user drags past the
        // platform threshold. It is meant to be called from a mouse-down handler with that
        // handler's event.
        return styledText.dragDetect(event);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#dragDetect(org.eclipse.swt.events.MouseEvent)
     */
    public boolean dragDetect(MouseEvent event) {
        // Same check for a typed event, as received by a MouseListener.
        return styledText.dragDetect(event);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#drawBackground(org.eclipse.swt.graphics.GC, int, int, int, int)
     */
    public void drawBackground(GC gc, int x, int y, int width, int height) {
        // Fills the rectangle on gc with the widget's background color or image, including a
        // background inherited from a parent.
        styledText.drawBackground(gc, x, y, width, height);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashing are both taken from the wrapped widget, so the two stay consistent
        // with each other for hash-based collections. Another wrapper is compared by its widget;
        // any other argument is compared with the widget, so the result depends on what the
        // widget counts as equal to obj.
        if (obj instanceof StyledTextDelegate) {
            return styledText.equals(((StyledTextDelegate) obj).styledText);
        }
        return styledText.equals(obj);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#forceFocus()
     */
    public boolean forceFocus() {
        // Unlike setFocus, focus is not passed to a child. Returns false when focus could not be
        // moved, for example when the widget is disabled or hidden.
        return styledText.forceFocus();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getAccessible()
     */
    public Accessible getAccessible() {
        // The Accessible is created once and returned on later calls. Listeners added to it
        // describe the text to screen readers.
        return styledText.getAccessible();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getAlignment()
     */
    public int getAlignment() {
        // SWT.LEFT, SWT.CENTER or SWT.RIGHT. This is the default for lines without an alignment of
        // their own from setLineAlignment.
        return styledText.getAlignment();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getBackground()
     */
    public Color getBackground() {
        // Returns a color even when none was set, falling back to the system default.
        return styledText.getBackground();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getBackgroundImage()
     */
    public Image getBackgroundImage() {
        // Null when no background image was set.
        return styledText.getBackgroundImage();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getBackgroundMode()
     */
    public int getBackgroundMode() {
        // SWT.INHERIT_NONE, SWT.INHERIT_DEFAULT or SWT.INHERIT_FORCE, controlling whether child
        // controls show this widget's background.
        return styledText.getBackgroundMode();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getBaseline()
     */
    public int getBaseline() {
        // Pixel distance from the top of a line to its baseline for the default font. Lines whose
        // styles use larger fonts can differ, which the offset form reports.
        return styledText.getBaseline();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getBaseline(int)
     */
    public int getBaseline(int offset) {
        // offset runs from 0 to getCharCount(), and the baseline of the line holding that offset
        // is returned.
        return styledText.getBaseline(offset);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getBidiColoring()
     */
    @Deprecated
    public boolean getBidiColoring() {
        // Marked deprecated to match the widget method it forwards, so callers get the same
        // compiler warning as when calling the widget directly.
        return styledText.getBidiColoring();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Scrollable#getBorderWidth()
     */
    public int getBorderWidth() {
        // Zero unless the widget was built with SWT.BORDER in its style.
        return styledText.getBorderWidth();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getBounds()
     */
    public Rectangle getBounds() {
        // Position in the parent's coordinates plus size, both in pixels. Unlike getClientArea, it
        // includes the trim.
        return styledText.getBounds();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getCaret()
     */
    public Caret getCaret() {
        // The caret the widget draws; setCaret can replace it.
        return styledText.getCaret();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getCaretOffset()
     */
    public int getCaretOffset() {
        // A zero-based offset between characters, from 0 to getCharCount(). In "abc", offset 3
        // lies after the last character.
        return styledText.getCaretOffset();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getCharCount()
     */
    public int getCharCount() {
        // Length of the content including line delimiters. For example, "ab\ncd" gives 5.
        return styledText.getCharCount();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#getChildren()
     */
    public Control[] getChildren() {
        // Returns a new array on each call, so editing it does not change the widget's children.
        return styledText.getChildren();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getClientArea()
     */
    public Rectangle getClientArea() {
        // The area inside the border and scroll bars, with x and y of zero. Lines are drawn in
        // this area, and the y values of getLineIndex and getLinePixel are relative to it.
        return styledText.getClientArea();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getContent()
     */
    public StyledTextContent getContent() {
        // The text store that every text, line and offset query on this wrapper reads from.
        return styledText.getContent();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getCursor()
     */
    public Cursor getCursor() {
        // A cursor taken from Display.getSystemCursor and passed to setCursor is owned by the
        // display and must not be disposed by the caller.
        return styledText.getCursor();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#getData()
     */
    public Object getData() {
        // The application object stored with setData(Object), or null if none was stored.
        return styledText.getData();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#getData(java.lang.String)
     */
    public Object getData(String key) {
        // Keyed values are kept apart from the unkeyed one; a key that was never set returns null.
        return styledText.getData(key);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#getDisplay()
     */
    public Display getDisplay() {
        // The display the widget was created on. Calls on the widget must come from that display's
        // thread, or SWT throws SWTException.
        return styledText.getDisplay();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getDoubleClickEnabled()
     */
    public boolean getDoubleClickEnabled() {
        // When true, a double click selects the word under the pointer.
        return styledText.getDoubleClickEnabled();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getDragDetect()
     */
    public boolean getDragDetect() {
        // When false, no DragDetect events are sent, so listeners added through
        // addDragDetectListener stay silent.
        return styledText.getDragDetect();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getEditable()
     */
    public boolean getEditable() {
        // False blocks typing and other user edits, while changes made from code, such as setText,
        // still change the text.
        return styledText.getEditable();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getEnabled()
     */
    public boolean getEnabled() {
        // Reports only this widget's own flag. isEnabled also checks the ancestors, so a disabled
        // parent makes isEnabled false while this stays true.
        return styledText.getEnabled();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getFont()
     */
    public Font getFont() {
        // The font for text whose style range sets none. It is never null and falls back to the
        // system font.
        return styledText.getFont();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getForeground()
     */
    public Color getForeground() {
        // The text color for ranges whose style sets no foreground.
        return styledText.getForeground();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Scrollable#getHorizontalBar()
     */
    public ScrollBar getHorizontalBar() {
        // Null when the widget was built without SWT.H_SCROLL.
        return styledText.getHorizontalBar();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getHorizontalIndex()
     */
    public int getHorizontalIndex() {
        // Horizontal scroll position expressed in characters of average width and derived from
        // getHorizontalPixel.
        return styledText.getHorizontalIndex();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getHorizontalPixel()
     */
    public int getHorizontalPixel() {
        // Number of pixels the text is scrolled to the left, 0 when not scrolled.
        return styledText.getHorizontalPixel();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getIME()
     */
    public IME getIME() {
        return styledText.getIME();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getIndent()
     */
    public int getIndent() {
        // The first-line indent in pixels used by lines without an indent of their own from
        // setLineIndent.
        return styledText.getIndent();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getJustify()
     */
    public boolean getJustify() {
        // The default for lines without setLineJustify. Justification only shows on wrapped lines.
        return styledText.getJustify();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getKeyBinding(int)
     */
    public int getKeyBinding(int key) {
        // key is a key code or character combined with modifier masks, such as SWT.MOD1 |
        // SWT.HOME. The result is an ST action constant, or SWT.NULL when the key has no binding.
        return styledText.getKeyBinding(key);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#getLayout()
     */
    public Layout getLayout() {
        // Null unless setLayout was called. The layout only places child controls and has no
        // effect on how the text is arranged.
        return styledText.getLayout();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getLayoutData()
     */
    public Object getLayoutData() {
        // Data read by the parent's layout, for example a GridData when the parent uses
        // GridLayout.
        return styledText.getLayoutData();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#getLayoutDeferred()
     */
    public boolean getLayoutDeferred() {
        // Reports only this widget's own deferral. isLayoutDeferred also reports deferral set on
        // an ancestor.
        return styledText.getLayoutDeferred();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLine(int)
     */
    public String getLine(int lineIndex) {
        // The line's text without its delimiter. lineIndex runs from 0 to getLineCount() - 1;
        // anything else throws IllegalArgumentException.
        return styledText.getLine(lineIndex);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineAlignment(int)
     */
    public int getLineAlignment(int index) {
        // Falls back to getAlignment for a line without its own alignment.
        return styledText.getLineAlignment(index);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineAtOffset(int)
     */
    public int getLineAtOffset(int offset) {
        return styledText.getLineAtOffset(offset);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineBackground(int)
     */
    public Color getLineBackground(int index) {
        // Null when the line has no background set through setLineBackground.
        return styledText.getLineBackground(index);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineBullet(int)
     */
    public Bullet getLineBullet(int index) {
        // Null for a line without a bullet.
        return styledText.getLineBullet(index);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineCount()
     */
    public int getLineCount() {
        // At least 1, even for empty text. Text ending in a delimiter has an empty last line, so
        // "a\n" has 2 lines.
        return styledText.getLineCount();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineDelimiter()
     */
    public String getLineDelimiter() {
        // The delimiter the content uses. Its length matters when computing offsets, because
        // "\r\n" takes two offsets per line break where "\n" takes one.
        return styledText.getLineDelimiter();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineHeight()
     */
    public int getLineHeight() {
        // Height of a line in the default font plus line spacing. Lines with larger fonts or glyph
        // metrics in their styles are taller, which the offset form reports.
        return styledText.getLineHeight();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineHeight(int)
     */
    public int getLineHeight(int offset) {
        // offset is a character offset, not a line index; the height of the line containing it is
        // returned.
        return styledText.getLineHeight(offset);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineIndent(int)
     */
    public int getLineIndent(int index) {
        // Falls back to getIndent for a line without an indent of its own.
        return styledText.getLineIndent(index);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineIndex(int)
     */
    public int getLineIndex(int y) {
        // y is in client coordinates with 0 at the top of the client area, so scrolling changes
        // which line a fixed y maps to.
        return styledText.getLineIndex(y);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineJustify(int)
     */
    public boolean getLineJustify(int index) {
        // Falls back to getJustify for a line without its own setting.
        return styledText.getLineJustify(index);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLinePixel(int)
     */
    public int getLinePixel(int lineIndex) {
        // The reverse of getLineIndex: the y of the line's top edge relative to the client area.
        // It is negative for lines scrolled above the view.
        return styledText.getLinePixel(lineIndex);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLineSpacing()
     */
    public int getLineSpacing() {
        // Extra pixels added to the height of each line.
        return styledText.getLineSpacing();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#getListeners(int)
     */
    public Listener[] getListeners(int eventType) {
        // Typed listeners show up here as TypedListener wrappers, not as the objects passed to the
        // add methods above.
        return styledText.getListeners(eventType);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getLocation()
     */
    public Point getLocation() {
        // Top-left corner in the parent's coordinates.
        return styledText.getLocation();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getLocationAtOffset(int)
     */
    public Point getLocationAtOffset(int offset) {
        // Client-area point at the left edge of the character at offset, on the top of its line.
        // offset may equal getCharCount() to get the point after the last character.
        return styledText.getLocationAtOffset(offset);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getMenu()
     */
    public Menu getMenu() {
        // Null unless setMenu was called.
        return styledText.getMenu();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getMonitor()
     */
    public Monitor getMonitor() {
        return styledText.getMonitor();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getOffsetAtLine(int)
     */
    public int getOffsetAtLine(int lineIndex) {
        return styledText.getOffsetAtLine(lineIndex);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getOffsetAtLocation(org.eclipse.swt.graphics.Point)
     */
    public int getOffsetAtLocation(Point point) {
        // point is in client coordinates, as given by a mouse event. A point that is not over a
        // character throws IllegalArgumentException.
        return styledText.getOffsetAtLocation(point);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getOrientation()
     */
    public int getOrientation() {
        // SWT.LEFT_TO_RIGHT or SWT.RIGHT_TO_LEFT.
        return styledText.getOrientation();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getParent()
     */
    public Composite getParent() {
        // The composite passed to the constructor, unless setParent has moved the widget since.
        return styledText.getParent();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getRanges()
     */
    public int[] getRanges() {
        // Flat start and length pairs for every styled run, so the array is twice as long as the
        // number of runs. For example, {0, 3, 5, 2} means runs over offsets 0 to 2 and 5 to 6.
        return styledText.getRanges();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getRanges(int, int)
     */
    public int[] getRanges(int start, int length) {
        // Only the pairs for runs that fall in the span of length characters beginning at start.
        return styledText.getRanges(start, length);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getRegion()
     */
    public Region getRegion() {
        // Null unless a shape was set with setRegion.
        return styledText.getRegion();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getSelection()
     */
    public Point getSelection() {
        // x is the start and y the end offset. With "hello world" and "world" selected, the result
        // is (6, 11).
        return styledText.getSelection();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getSelectionBackground()
     */
    public Color getSelectionBackground() {
        // A platform default unless setSelectionBackground was called.
        return styledText.getSelectionBackground();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getSelectionCount()
     */
    public int getSelectionCount() {
        // Number of selected characters; for the selection (6, 11) above this is 5, and it is 0
        // when only the caret is placed.
        return styledText.getSelectionCount();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getSelectionForeground()
     */
    public Color getSelectionForeground() {
        // A platform default unless setSelectionForeground was called.
        return styledText.getSelectionForeground();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getSelectionRange()
     */
    public Point getSelectionRange() {
        // x is the start and y the length, so the selection (6, 11) from getSelection reads as (6,
        // 5) here.
        return styledText.getSelectionRange();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getSelectionText()
     */
    public String getSelectionText() {
        // An empty string when nothing is selected.
        return styledText.getSelectionText();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getShell()
     */
    public Shell getShell() {
        return styledText.getShell();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#getSize()
     */
    public Point getSize() {
        return styledText.getSize();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getStyle()
     */
    public int getStyle() {
        // The style bits from construction, possibly with bits the widget adds itself, so test
        // single flags with a bitwise AND.
        return styledText.getStyle();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getStyleRangeAtOffset(int)
     */
    public StyleRange getStyleRangeAtOffset(int offset) {
        // Null when the character at offset has no style. offset must name a character, from 0 to
        // getCharCount() - 1.
        return styledText.getStyleRangeAtOffset(offset);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getStyleRanges()
     */
    public StyleRange[] getStyleRanges() {
        // One range per styled run, each with its own start and length, in order of start.
        return styledText.getStyleRanges();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getStyleRanges(boolean)
     */
    public StyleRange[] getStyleRanges(boolean includeRanges) {
        // With false, start and length in the returned ranges are not filled in; match them up
        // with getRanges by index to place them.
        return styledText.getStyleRanges(includeRanges);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getStyleRanges(int, int, boolean)
     */
    public StyleRange[] getStyleRanges(int start, int length, boolean includeRanges) {
        // Limited to the span of length characters from start; includeRanges works as in the
        // one-argument form.
        return styledText.getStyleRanges(start, length, includeRanges);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getStyleRanges(int, int)
     */
    public StyleRange[] getStyleRanges(int start, int length) {
        // Limited to the span of length characters beginning at start.
        return styledText.getStyleRanges(start, length);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#getTabList()
     */
    public Control[] getTabList() {
        // The controls Tab moves among, in order, inside this widget.
        return styledText.getTabList();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getTabs()
     */
    public int getTabs() {
        // Tab width counted in average characters of the default font. A value of 4 makes a tab
        // advance to the next multiple of four such characters.
        return styledText.getTabs();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getText()
     */
    public String getText() {
        // Builds one string of the whole content with its delimiters on each call.
        return styledText.getText();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getText(int, int)
     */
    public String getText(int start, int end) {
        // end is inclusive. With "abcdef", getText(1, 3) returns "bcd".
        return styledText.getText(start, end);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getTextBounds(int, int)
     */
    public Rectangle getTextBounds(int start, int end) {
        // end is inclusive, as in getText(start, end). The rectangle is in client coordinates and
        // covers every line of the range.
        return styledText.getTextBounds(start, end);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getTextLimit()
     */
    public int getTextLimit() {
        // -1 means no limit.
        return styledText.getTextLimit();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getTextRange(int, int)
     */
    public String getTextRange(int start, int length) {
        // Takes a length rather than an end. With "abcdef", getTextRange(1, 3) returns "bcd", the
        // same as getText(1, 3).
        return styledText.getTextRange(start, length);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getToolTipText()
     */
    public String getToolTipText() {
        return styledText.getToolTipText();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getTopIndex()
     */
    public int getTopIndex() {
        // Index of the first line at the top of the client area, even when that line is only
        // partly visible.
        return styledText.getTopIndex();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getTopPixel()
     */
    public int getTopPixel() {
        // Vertical scroll offset in pixels, 0 when scrolled to the top.
        return styledText.getTopPixel();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Scrollable#getVerticalBar()
     */
    public ScrollBar getVerticalBar() {
        // Null when the widget was built without SWT.V_SCROLL.
        return styledText.getVerticalBar();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getVisible()
     */
    public boolean getVisible() {
        // Reports only this widget's own flag; isVisible also requires every ancestor to be
        // visible.
        return styledText.getVisible();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#getWordWrap()
     */
    public boolean getWordWrap() {
        // When true, long lines wrap at the client width, while line indexes still count lines
        // split by delimiters only.
        return styledText.getWordWrap();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#hashCode()
     */
    @Override
    public int hashCode() {
        // Matches equals: a wrapper hashes like its widget, so equal objects give equal hashes.
        return styledText.hashCode();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#insert(java.lang.String)
     */
    public void insert(String string) {
        // Replaces the selection with string, or inserts at the caret when the selection is empty.
        // With "abcd" and "bc" selected, insert("X") gives "aXd".
        styledText.insert(string);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#internal_dispose_GC(int, org.eclipse.swt.graphics.GCData)
     */
    public void internal_dispose_GC(long hdc, GCData data) {
        // Platform-dependent SWT internals that a GC built on the widget calls to obtain and
        // release its drawing handle. Code that draws through a GC does not call these directly.
        styledText.internal_dispose_GC(hdc, data);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#internal_new_GC(org.eclipse.swt.graphics.GCData)
     */
    public long internal_new_GC(GCData data) {
        // The returned long is a platform handle for use with internal_dispose_GC. It must be
        // released through that method with the same GCData.
        return styledText.internal_new_GC(data);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#invokeAction(int)
     */
    public void invokeAction(int action) {
        // action is an ST constant such as ST.LINE_DOWN or ST.COPY and runs the same code a bound
        // key would. For example, invokeAction(ST.SELECT_ALL) selects the whole text.
        styledText.invokeAction(action);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#isDisposed()
     */
    public boolean isDisposed() {
        // One of the few calls that still works after dispose. Delayed work such as an asyncExec
        // runnable can check it before touching the widget.
        return styledText.isDisposed();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#isEnabled()
     */
    public boolean isEnabled() {
        // False if this widget or any ancestor is disabled.
        return styledText.isEnabled();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#isFocusControl()
     */
    public boolean isFocusControl() {
        // True only when the widget itself holds keyboard focus.
        return styledText.isFocusControl();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#isLayoutDeferred()
     */
    public boolean isLayoutDeferred() {
        // True when this widget or an ancestor has layout deferred.
        return styledText.isLayoutDeferred();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#isListening(int)
     */
    public boolean isListening(int eventType) {
        // True when at least one listener, typed or untyped, is registered for the event type.
        return styledText.isListening(eventType);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#isReparentable()
     */
    public boolean isReparentable() {
        // When false, setParent cannot move the widget on this platform.
        return styledText.isReparentable();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#isVisible()
     */
    public boolean isVisible() {
        // True only if this widget and all its ancestors are visible.
        return styledText.isVisible();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#layout()
     */
    public void layout() {
        // Lays out child controls through the widget's Layout. With no layout set there is nothing
        // to do, and the text itself is never affected.
        styledText.layout();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#layout(boolean, boolean)
     */
    public void layout(boolean changed, boolean all) {
        // changed set to true discards cached child sizes; all set to true also lays out every
        // descendant composite.
        styledText.layout(changed, all);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#layout(boolean)
     */
    public void layout(boolean changed) {
        styledText.layout(changed);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#layout(org.eclipse.swt.widgets.Control[])
     */
    public void layout(Control[] changed) {
        // Lays out only along the path from each given control up to this widget.
        styledText.layout(changed);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#moveAbove(org.eclipse.swt.widgets.Control)
     */
    public void moveAbove(Control control) {
        // Changes the stacking order among siblings, and many layouts also place siblings in this
        // order. A null control moves the widget to the top.
        styledText.moveAbove(control);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#moveBelow(org.eclipse.swt.widgets.Control)
     */
    public void moveBelow(Control control) {
        // A null control moves the widget to the bottom.
        styledText.moveBelow(control);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#notifyListeners(int, org.eclipse.swt.widgets.Event)
     */
    public void notifyListeners(int eventType, Event event) {
        // Synchronously calls every listener registered for eventType with event, filling in the
        // widget and type. A null event is replaced by an empty one.
        styledText.notifyListeners(eventType, event);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#pack()
     */
    public void pack() {
        // Resizes the widget to computeSize(SWT.DEFAULT, SWT.DEFAULT), so without word wrap one
        // long line can make it very wide.
        styledText.pack();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#pack(boolean)
     */
    public void pack(boolean changed) {
        // changed set to true discards cached sizes before measuring.
        styledText.pack(changed);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#paste()
     */
    public void paste() {
        // Inserts clipboard text at the caret, replacing any selection. Nothing is inserted when
        // the clipboard holds no text.
        styledText.paste();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#print()
     */
    public void print() {
        // Prints the whole content to the default printer.
        styledText.print();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#print(org.eclipse.swt.graphics.GC)
     */
    public boolean print(GC gc) {
        // Draws the widget's on-screen image into gc, unlike the Printer forms, which lay the text
        // out for pages. Returns false where the platform cannot do this.
        return styledText.print(gc);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#print(org.eclipse.swt.printing.Printer, org.eclipse.swt.custom.StyledTextPrintOptions)
     */
    public Runnable print(Printer printer, StyledTextPrintOptions options) {
        // Returns a Runnable and prints nothing yet; running it does the work, and it can be run
        // in a separate thread.
        return styledText.print(printer, options);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#print(org.eclipse.swt.printing.Printer)
     */
    public Runnable print(Printer printer) {
        // Same as the two-argument form with default print options.
        return styledText.print(printer);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#redraw()
     */
    public void redraw() {
        // Marks the whole widget for repainting. Painting happens later on the event loop, or
        // immediately after a call to update.
        styledText.redraw();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#redraw(int, int, int, int, boolean)
     */
    public void redraw(int x, int y, int width, int height, boolean all) {
        // all set to true also redraws child controls that overlap the area.
        styledText.redraw(x, y, width, height, all);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#redrawRange(int, int, boolean)
     */
    public void redrawRange(int start, int length, boolean clearBackground) {
        // start and length are character offsets, not pixels; redrawRange(10, 5, true) repaints
        // the lines showing offsets 10 to 14. A line style listener's output changes without the
        // widget knowing, so a call like this makes the new styles show.
        styledText.redrawRange(start, length, clearBackground);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeBidiSegmentListener(org.eclipse.swt.custom.BidiSegmentListener)
     */
    public void removeBidiSegmentListener(BidiSegmentListener listener) {
        // Each remove method takes the same instance given to the matching add method. A listener
        // added twice needs two removals, and removing one never added changes nothing.
        styledText.removeBidiSegmentListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeControlListener(org.eclipse.swt.events.ControlListener)
     */
    public void removeControlListener(ControlListener listener) {
        styledText.removeControlListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeDisposeListener(org.eclipse.swt.events.DisposeListener)
     */
    public void removeDisposeListener(DisposeListener listener) {
        styledText.removeDisposeListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeDragDetectListener(org.eclipse.swt.events.DragDetectListener)
     */
    public void removeDragDetectListener(DragDetectListener listener) {
        styledText.removeDragDetectListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeExtendedModifyListener(org.eclipse.swt.custom.ExtendedModifyListener)
     */
    public void removeExtendedModifyListener(ExtendedModifyListener extendedModifyListener) {
        styledText.removeExtendedModifyListener(extendedModifyListener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeFocusListener(org.eclipse.swt.events.FocusListener)
     */
    public void removeFocusListener(FocusListener listener) {
        styledText.removeFocusListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeHelpListener(org.eclipse.swt.events.HelpListener)
     */
    public void removeHelpListener(HelpListener listener) {
        styledText.removeHelpListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeKeyListener(org.eclipse.swt.events.KeyListener)
     */
    public void removeKeyListener(KeyListener listener) {
        styledText.removeKeyListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeLineBackgroundListener(org.eclipse.swt.custom.LineBackgroundListener)
     */
    public void removeLineBackgroundListener(LineBackgroundListener listener) {
        styledText.removeLineBackgroundListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeLineStyleListener(org.eclipse.swt.custom.LineStyleListener)
     */
    public void removeLineStyleListener(LineStyleListener listener) {
        styledText.removeLineStyleListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeListener(int, org.eclipse.swt.widgets.Listener)
     */
    public void removeListener(int eventType, Listener listener) {
        // Also removes typed listeners of that event type if passed the same listener object that
        // was hooked; otherwise only untyped entries match.
        styledText.removeListener(eventType, listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeMenuDetectListener(org.eclipse.swt.events.MenuDetectListener)
     */
    public void removeMenuDetectListener(MenuDetectListener listener) {
        styledText.removeMenuDetectListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeModifyListener(org.eclipse.swt.events.ModifyListener)
     */
    public void removeModifyListener(ModifyListener modifyListener) {
        styledText.removeModifyListener(modifyListener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeMouseListener(org.eclipse.swt.events.MouseListener)
     */
    public void removeMouseListener(MouseListener listener) {
        styledText.removeMouseListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeMouseMoveListener(org.eclipse.swt.events.MouseMoveListener)
     */
    public void removeMouseMoveListener(MouseMoveListener listener) {
        styledText.removeMouseMoveListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeMouseTrackListener(org.eclipse.swt.events.MouseTrackListener)
     */
    public void removeMouseTrackListener(MouseTrackListener listener) {
        styledText.removeMouseTrackListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeMouseWheelListener(org.eclipse.swt.events.MouseWheelListener)
     */
    public void removeMouseWheelListener(MouseWheelListener listener) {
        styledText.removeMouseWheelListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removePaintListener(org.eclipse.swt.events.PaintListener)
     */
    public void removePaintListener(PaintListener listener) {
        styledText.removePaintListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removePaintObjectListener(org.eclipse.swt.custom.PaintObjectListener)
     */
    public void removePaintObjectListener(PaintObjectListener listener) {
        styledText.removePaintObjectListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeSelectionListener(org.eclipse.swt.events.SelectionListener)
     */
    public void removeSelectionListener(SelectionListener listener) {
        styledText.removeSelectionListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeTraverseListener(org.eclipse.swt.events.TraverseListener)
     */
    public void removeTraverseListener(TraverseListener listener) {
        styledText.removeTraverseListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeVerifyKeyListener(org.eclipse.swt.custom.VerifyKeyListener)
     */
    public void removeVerifyKeyListener(VerifyKeyListener listener) {
        styledText.removeVerifyKeyListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeVerifyListener(org.eclipse.swt.events.VerifyListener)
     */
    public void removeVerifyListener(VerifyListener verifyListener) {
        styledText.removeVerifyListener(verifyListener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#removeWordMovementListener(org.eclipse.swt.custom.MovementListener)
     */
    public void removeWordMovementListener(MovementListener listener) {
        styledText.removeWordMovementListener(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#replaceStyleRanges(int, int, org.eclipse.swt.custom.StyleRange[])
     */
    public void replaceStyleRanges(int start, int length, StyleRange[] ranges) {
        // Clears every style inside the span of length characters from start, then applies ranges,
        // which must lie inside that span and not overlap. For example, (10, 5) with one bold
        // range at 11 of length 2 leaves offsets 10, 13 and 14 unstyled; styles outside the span
        // stay.
        styledText.replaceStyleRanges(start, length, ranges);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#replaceTextRange(int, int, java.lang.String)
     */
    public void replaceTextRange(int start, int length, String text) {
        // Replaces length characters from start with text, so length 0 inserts and an empty text
        // deletes. On "hello", replaceTextRange(1, 3, "ipp") gives "hippo". Style ranges after the
        // change shift by the difference in length.
        styledText.replaceTextRange(start, length, text);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#scroll(int, int, int, int, int, int, boolean)
     */
    public void scroll(int destX, int destY, int x, int y, int width, int height, boolean all) {
        // Copies the pixels of the source rectangle to destX, destY and invalidates the uncovered
        // area. It moves pixels only, not the text's scroll position.
        styledText.scroll(destX, destY, x, y, width, height, all);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#selectAll()
     */
    public void selectAll() {
        // Selects from offset 0 to getCharCount().
        styledText.selectAll();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setAlignment(int)
     */
    public void setAlignment(int alignment) {
        // Changes only lines without an alignment of their own from setLineAlignment.
        styledText.setAlignment(alignment);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setBackground(org.eclipse.swt.graphics.Color)
     */
    public void setBackground(Color color) {
        // null restores the default. The widget does not dispose the color, so it must stay
        // undisposed while set.
        styledText.setBackground(color);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setBackgroundImage(org.eclipse.swt.graphics.Image)
     */
    public void setBackgroundImage(Image image) {
        // null removes the image; the widget does not dispose it.
        styledText.setBackgroundImage(image);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setBackgroundMode(int)
     */
    public void setBackgroundMode(int mode) {
        // Takes one of the same three SWT.INHERIT constants returned by getBackgroundMode.
        styledText.setBackgroundMode(mode);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setBidiColoring(boolean)
     */
    @Deprecated
    public void setBidiColoring(boolean mode) {
        // Deprecated for the same reason as getBidiColoring, to carry the widget method's warning
        // to callers.
        styledText.setBidiColoring(mode);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setBounds(int, int, int, int)
     */
    public void setBounds(int x, int y, int width, int height) {
        // x and y are in the parent's coordinates; a parent with a layout can override them at its
        // next layout.
        styledText.setBounds(x, y, width, height);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setBounds(org.eclipse.swt.graphics.Rectangle)
     */
    public void setBounds(Rectangle rect) {
        styledText.setBounds(rect);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#setCapture(boolean)
     */
    public void setCapture(boolean capture) {
        // true routes all mouse events to the widget until capture is released.
        styledText.setCapture(capture);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setCaret(org.eclipse.swt.widgets.Caret)
     */
    public void setCaret(Caret caret) {
        // The widget draws with the given caret in place of its own.
        styledText.setCaret(caret);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setCaretOffset(int)
     */
    public void setCaretOffset(int offset) {
        // Offsets outside 0 to getCharCount() are clamped, and the selection collapses to the new
        // caret position.
        styledText.setCaretOffset(offset);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setContent(org.eclipse.swt.custom.StyledTextContent)
     */
    public void setContent(StyledTextContent newContent) {
        // Every text and offset query through the wrapper reads the new store afterwards. A null
        // content is rejected with IllegalArgumentException.
        styledText.setContent(newContent);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setCursor(org.eclipse.swt.graphics.Cursor)
     */
    public void setCursor(Cursor cursor) {
        // null restores the default cursor.
        styledText.setCursor(cursor);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#setData(java.lang.Object)
     */
    public void setData(Object data) {
        styledText.setData(data);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#setData(java.lang.String, java.lang.Object)
     */
    public void setData(String key, Object value) {
        // A null value removes the key.
        styledText.setData(key, value);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setDoubleClickEnabled(boolean)
     */
    public void setDoubleClickEnabled(boolean enable) {
        // Turns word selection on double click on or off; see getDoubleClickEnabled.
        styledText.setDoubleClickEnabled(enable);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setDragDetect(boolean)
     */
    public void setDragDetect(boolean dragDetect) {
        // false stops DragDetect events; see getDragDetect.
        styledText.setDragDetect(dragDetect);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setEditable(boolean)
     */
    public void setEditable(boolean editable) {
        // false blocks user edits only; text set from code still changes.
        styledText.setEditable(editable);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        // Disabling also makes isEnabled false for any child controls of the widget.
        styledText.setEnabled(enabled);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setFocus()
     */
    public boolean setFocus() {
        // Unlike forceFocus, it may hand focus to a child control. Returns false when no focus
        // could be set.
        return styledText.setFocus();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setFont(org.eclipse.swt.graphics.Font)
     */
    public void setFont(Font font) {
        // Changes the default font. Lines are measured again, so getLineHeight and getBaseline can
        // return new values. The widget does not dispose the font.
        styledText.setFont(font);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setForeground(org.eclipse.swt.graphics.Color)
     */
    public void setForeground(Color color) {
        // Default text color for ranges without a foreground; null restores the system color.
        styledText.setForeground(color);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setHorizontalIndex(int)
     */
    public void setHorizontalIndex(int offset) {
        // offset counts average-width characters, matching getHorizontalIndex.
        styledText.setHorizontalIndex(offset);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setHorizontalPixel(int)
     */
    public void setHorizontalPixel(int pixel) {
        // Pixel form of the horizontal scroll, matching getHorizontalPixel.
        styledText.setHorizontalPixel(pixel);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setIME(org.eclipse.swt.widgets.IME)
     */
    public void setIME(IME ime) {
        styledText.setIME(ime);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setIndent(int)
     */
    public void setIndent(int indent) {
        // Applies to lines without an indent from setLineIndent.
        styledText.setIndent(indent);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setJustify(boolean)
     */
    public void setJustify(boolean justify) {
        // Applies to lines without a setting from setLineJustify.
        styledText.setJustify(justify);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setKeyBinding(int, int)
     */
    public void setKeyBinding(int key, int action) {
        // key takes the same form as in getKeyBinding. Passing SWT.NULL as action removes the
        // binding for that key.
        styledText.setKeyBinding(key, action);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#setLayout(org.eclipse.swt.widgets.Layout)
     */
    public void setLayout(Layout layout) {
        styledText.setLayout(layout);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setLayoutData(java.lang.Object)
     */
    public void setLayoutData(Object layoutData) {
        // Takes effect the next time the parent lays out.
        styledText.setLayoutData(layoutData);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#setLayoutDeferred(boolean)
     */
    public void setLayoutDeferred(boolean defer) {
        // Calls nest: each true must be matched by a false before layouts run again.
        styledText.setLayoutDeferred(defer);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setLineAlignment(int, int, int)
     */
    public void setLineAlignment(int startLine, int lineCount, int alignment) {
        styledText.setLineAlignment(startLine, lineCount, alignment);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setLineBackground(int, int, org.eclipse.swt.graphics.Color)
     */
    public void setLineBackground(int startLine, int lineCount, Color background) {
        // Same line span rule as setLineAlignment; a null background clears it.
        styledText.setLineBackground(startLine, lineCount, background);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setLineBullet(int, int, org.eclipse.swt.custom.Bullet)
     */
    public void setLineBullet(int startLine, int lineCount, Bullet bullet) {
        // Same line span rule; a null bullet removes bullets from those lines.
        styledText.setLineBullet(startLine, lineCount, bullet);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setLineIndent(int, int, int)
     */
    public void setLineIndent(int startLine, int lineCount, int indent) {
        // Same line span rule; the indent is in pixels and overrides getIndent for those lines.
        styledText.setLineIndent(startLine, lineCount, indent);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setLineJustify(int, int, boolean)
     */
    public void setLineJustify(int startLine, int lineCount, boolean justify) {
        // Same line span rule; overrides getJustify for those lines.
        styledText.setLineJustify(startLine, lineCount, justify);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setLineSpacing(int)
     */
    public void setLineSpacing(int lineSpacing) {
        // Extra pixels added to each line's height, as reported by getLineSpacing.
        styledText.setLineSpacing(lineSpacing);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setLocation(int, int)
     */
    public void setLocation(int x, int y) {
        styledText.setLocation(x, y);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setLocation(org.eclipse.swt.graphics.Point)
     */
    public void setLocation(Point location) {
        styledText.setLocation(location);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setMenu(org.eclipse.swt.widgets.Menu)
     */
    public void setMenu(Menu menu) {
        // The menu must be a pop-up menu; null removes it.
        styledText.setMenu(menu);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setOrientation(int)
     */
    public void setOrientation(int orientation) {
        // Takes SWT.LEFT_TO_RIGHT or SWT.RIGHT_TO_LEFT.
        styledText.setOrientation(orientation);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setParent(org.eclipse.swt.widgets.Composite)
     */
    public boolean setParent(Composite parent) {
        // Moves the widget under another composite. Returns false and leaves it in place when
        // isReparentable is false.
        return styledText.setParent(parent);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setRedraw(boolean)
     */
    public void setRedraw(boolean redraw) {
        // setRedraw(false) stops painting until setRedraw(true), and each false needs a matching
        // true. Wrapping bulk restyling in the pair avoids a repaint after every step.
        styledText.setRedraw(redraw);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setRegion(org.eclipse.swt.graphics.Region)
     */
    public void setRegion(Region region) {
        // null removes the shape.
        styledText.setRegion(region);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setSelection(int, int)
     */
    public void setSelection(int start, int end) {
        // Calls setSelectionRange(start, end - start) and then scrolls the selection into view.
        // start may exceed end; setSelection(7, 3) selects offsets 3 to 6 with the caret at 3.
        styledText.setSelection(start, end);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setSelection(int)
     */
    public void setSelection(int start) {
        // Collapses the selection to a caret at start.
        styledText.setSelection(start);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setSelection(org.eclipse.swt.graphics.Point)
     */
    public void setSelection(Point point) {
        // point.x is the start and point.y the end, in the form getSelection returns.
        styledText.setSelection(point);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setSelectionBackground(org.eclipse.swt.graphics.Color)
     */
    public void setSelectionBackground(Color color) {
        // null restores the platform default.
        styledText.setSelectionBackground(color);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setSelectionForeground(org.eclipse.swt.graphics.Color)
     */
    public void setSelectionForeground(Color color) {
        // null restores the platform default.
        styledText.setSelectionForeground(color);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setSelectionRange(int, int)
     */
    public void setSelectionRange(int start, int length) {
        // A negative length puts the caret at the start of the selection. Unlike setSelection, it
        // does not scroll.
        styledText.setSelectionRange(start, length);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setSize(int, int)
     */
    public void setSize(int width, int height) {
        styledText.setSize(width, height);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setSize(org.eclipse.swt.graphics.Point)
     */
    public void setSize(Point size) {
        styledText.setSize(size);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setStyleRange(org.eclipse.swt.custom.StyleRange)
     */
    public void setStyleRange(StyleRange range) {
        // Replaces styles only over the range's own span and leaves the rest alone. A null range
        // clears all styles.
        styledText.setStyleRange(range);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setStyleRanges(int, int, int[], org.eclipse.swt.custom.StyleRange[])
     */
    public void setStyleRanges(int start, int length, int[] ranges, StyleRange[] styles) {
        // Replaces styles only in the span of length characters from start. ranges holds start and
        // length pairs, so it is twice as long as styles, and pair i is drawn with styles[i].
        styledText.setStyleRanges(start, length, ranges, styles);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setStyleRanges(int[], org.eclipse.swt.custom.StyleRange[])
     */
    public void setStyleRanges(int[] ranges, StyleRange[] styles) {
        // Same pairing rule as the four-argument form, but it replaces the styles of the whole
        // text.
        styledText.setStyleRanges(ranges, styles);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setStyleRanges(org.eclipse.swt.custom.StyleRange[])
     */
    public void setStyleRanges(StyleRange[] ranges) {
        // Replaces every style. The ranges must be sorted by start and must not overlap.
        styledText.setStyleRanges(ranges);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#setTabList(org.eclipse.swt.widgets.Control[])
     */
    public void setTabList(Control[] tabList) {
        // Each control must be a child of the widget.
        styledText.setTabList(tabList);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setTabs(int)
     */
    public void setTabs(int tabs) {
        // Measured in average characters; for example, 4 makes tabs advance to the next multiple
        // of four.
        styledText.setTabs(tabs);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setText(java.lang.String)
     */
    public void setText(String text) {
        // Replaces all content, with the caret and selection returning to the start. A null text
        // is rejected with IllegalArgumentException.
        styledText.setText(text);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setTextLimit(int)
     */
    public void setTextLimit(int limit) {
        // -1 removes the limit; the widget rejects 0.
        styledText.setTextLimit(limit);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setToolTipText(java.lang.String)
     */
    public void setToolTipText(String string) {
        // null removes the tooltip.
        styledText.setToolTipText(string);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setTopIndex(int)
     */
    public void setTopIndex(int topIndex) {
        // Scrolls so that line topIndex is first at the top; out-of-range values are clamped by
        // the widget.
        styledText.setTopIndex(topIndex);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setTopPixel(int)
     */
    public void setTopPixel(int pixel) {
        // Pixel form of the vertical scroll, matching getTopPixel.
        styledText.setTopPixel(pixel);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        // Sets only this widget's own flag; it shows on screen only if the ancestors are visible
        // too.
        styledText.setVisible(visible);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#setWordWrap(boolean)
     */
    public void setWordWrap(boolean wrap) {
        // Wrapping changes only display rows. Offsets and getLineCount still count lines split by
        // delimiters.
        styledText.setWordWrap(wrap);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#showSelection()
     */
    public void showSelection() {
        // Scrolls by the smallest amount that brings the selection, or its caret end, into view.
        styledText.showSelection();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#toControl(int, int)
     */
    public Point toControl(int x, int y) {
        // Converts display coordinates, such as Display.getCursorLocation, to client coordinates
        // ready for getOffsetAtLocation.
        return styledText.toControl(x, y);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#toControl(org.eclipse.swt.graphics.Point)
     */
    public Point toControl(Point point) {
        return styledText.toControl(point);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#toDisplay(int, int)
     */
    public Point toDisplay(int x, int y) {
        // The reverse of toControl: maps a client point, such as one from getLocationAtOffset, to
        // display coordinates.
        return styledText.toDisplay(x, y);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#toDisplay(org.eclipse.swt.graphics.Point)
     */
    public Point toDisplay(Point point) {
        return styledText.toDisplay(point);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#toString()
     */
    @Override
    public String toString() {
        // Logging the wrapper prints the widget's description rather than the wrapper's class.
        return styledText.toString();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.custom.StyledText#traverse(int)
     */
    public boolean traverse(int traversal) {
        // Performs a traversal such as SWT.TRAVERSE_TAB_NEXT from code, letting traverse listeners
        // see it first. Returns true when focus moved.
        return styledText.traverse(traversal);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#update()
     */
    public void update() {
        // Processes pending paint requests, such as those from redraw or redrawRange, before
        // returning.
        styledText.update();
    }


}
