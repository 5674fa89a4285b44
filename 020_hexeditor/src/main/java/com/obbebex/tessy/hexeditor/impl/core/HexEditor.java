/*
 * Builds the hex-editor widget as a vertical stack of a top row (address, size and base panels), a
 * scrollable table and a status panel. It owns the byte buffer, the command controller, the
 * current base and address, a dirty flag and the listener lists. Public setters replace content or
 * address directly and clear the undo history, while edits made through the controller call back
 * into changeAddress, setBase, refresh and setDirtyFlag. The font and colors it creates are
 * released in dispose.
 */
package com.obbebex.tessy.hexeditor.impl.core;

import com.obbebex.tessy.hexeditor.api.IHexEditor;
import com.obbebex.tessy.hexeditor.api.events.AddressChangedEvent;
import com.obbebex.tessy.hexeditor.api.events.AddressChangedListener;
import com.obbebex.tessy.hexeditor.api.events.ContentChangedEvent;
import com.obbebex.tessy.hexeditor.api.events.ContentChangedListener;
import com.obbebex.tessy.hexeditor.impl.panels.AddressPanel;
import com.obbebex.tessy.hexeditor.impl.panels.BasePanel;
import com.obbebex.tessy.hexeditor.impl.panels.SizePanel;
import com.obbebex.tessy.hexeditor.impl.panels.StatusPanel;
import com.obbebex.tessy.hexeditor.impl.panels.TablePanel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Hex-editor implementation class.
 * <p>
 * Contains the AddressPanel, the SizePanel, the BasePanel,
 * the TablePanel and the StatusPanel.
 * <p>
 * Creates a HexControler and a HexBuffer to provide the
 * basic functionalities and the data-Buffer.
 *
 * @see IHexEditor
 */
public class HexEditor extends Composite implements IHexEditor {
	
	private TablePanel table;
	private ScrolledComposite tableComposite;
	private final HexControler controler;
	private final HexBuffer buffer;
	private AddressPanel addressPanel;
	private BasePanel basePanel;
	private SizePanel sizePanel;
	private StatusPanel statusPanel;
	private Base base;
	/**
	 * Cache of Colors by RGB, so each color is allocated once and can be disposed with the editor.
	 */
	private Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private boolean dirty;
	private String address;
	private List<AddressChangedListener> addressChangedListeners;
	private List<ContentChangedListener> contentChangedListeners;
	public final Font font;
	
	
	public HexEditor(Composite parent, int style) {
		super(parent, style);
		
		// The font, base, address, buffer and controller are set up before the panels are created,
		// since each panel constructor receives this editor.
		this.font = new Font(Display.getCurrent(), Pref.fontData);
		this.base = Pref.DEFAULT_BASE;
		this.address = "";
		this.setParentLayout(parent);
		this.setLayout();
		this.buffer = new HexBuffer();
		this.controler = new HexControler(this, buffer);
		addressChangedListeners = new LinkedList<AddressChangedListener>();
		contentChangedListeners = new LinkedList<ContentChangedListener>();
		this.createTopPanel();
		this.createTablePanel();
		this.createStatusPanel();
	}
	
	/**
	 * Replaces the caller's parent layout with a single-column grid without margins or spacing, so
	 * this editor can fill it.
	 */
	private void setParentLayout(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
	}
	
	private void setLayout() {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		// Fills and grabs all free space in the parent's grid cell.
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(layoutData);
	}
	
	private void createTopPanel() {
		Composite topPanel = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout();
		// One column per panel, so address, size and base sit side by side in that order.
		layout.numColumns = 3;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 0;
		layout.marginHeight = 3;
		topPanel.setLayout(layout);
		addressPanel = new AddressPanel(topPanel, SWT.NONE, this);
		sizePanel = new SizePanel(topPanel, SWT.NONE, this);
		basePanel = new BasePanel(topPanel, SWT.NONE, this);
	}

	private void createTablePanel() {
		tableComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableComposite.setLayoutData(layoutData);
		table = new TablePanel(tableComposite, SWT.NONE, this);
		// With both expand flags and a minimum size equal to the table's preferred size, the
		// scrolled area stretches to the viewport and shows scrollbars only when the table is
		// larger.
		tableComposite.setExpandHorizontal(true);
		tableComposite.setExpandVertical(true);
		tableComposite.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		tableComposite.setContent(table);
	}	
	
	private void createStatusPanel() {
		statusPanel = new StatusPanel(this, SWT.NONE, this);
	}
	
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#getContent()
	 */
	@Override
	public byte[] getContent() {
		return buffer.toArray();
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#setContent(byte[])
	 */
	@Override
	public void setContent(byte[] data) {
		// Data longer than Pref.MAX_SIZE (1024) only shows an error, and the buffer keeps its old
		// content.
		if (data.length > Pref.MAX_SIZE) {
			maxSizeExceeded();
		} else {
			buffer.setData(data);
			// New content starts a fresh history, so earlier commands cannot be undone onto it;
			// the dirty flag and content listeners are left untouched.
			controler.emptyStacks();
			refresh();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#getAddress()
	 */
	@Override
	public String getAddress() {
		return address;
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#setAddress(java.lang.String)
	 */
	@Override
	public void setAddress(String address) {
		if (address==null) {
			// The exception carries a null message, since address is null here.
			throw new NullPointerException(address);
		}
		// An address set from outside cannot be undone and does not mark the editor dirty.
		controler.emptyStacks();
		changeAddress(address);
	}
	
	/**
	 * Also used by the address-change command for execute and revoke, so undo and redo notify
	 * address listeners too.
	 */
	protected void changeAddress(String address) {
		this.address = address;
		fireAddressChanged(new AddressChangedEvent(address));
		addressPanel.refresh();
	}
	
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#isDirty()
	 */
	@Override
	public boolean isDirty() {
		return dirty;
	}
	
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#clearDirtyFlag()
	 */
	@Override
	public void clearDirtyFlag() {
		dirty = false;
	}
	
	/**
	 * Called by the controller after every execute, undo and redo; content listeners are fired
	 * each time, even if the flag was already set.
	 */
	protected void setDirtyFlag() {
		dirty = true;
		fireContentChanged(new ContentChangedEvent());
	}
	
	public Base getBase() {
		return base;
	}
	
	/**
	 * Rebuilds the table header for the new cell width before refreshing the rows.
	 */
	protected void setBase(Base newBase) {
		this.base = newBase;
		table.recreateHexTableHeader();
		refresh();
	}
	
	public HexBuffer getBuffer() {
		return buffer;
	}
	
	public HexControler getControler() {
		return controler;
	}
	
	public TablePanel getTable() {
		return table;
	}
	
	public BasePanel getBasePanel() {
		return basePanel;
	}
	
	public SizePanel getSizePanel() {
		return sizePanel;
	}
	
	public StatusPanel getStatusPanel() {
		return statusPanel;
	}
	
	public void refresh() {
		table.refresh();
		// The minimum size is recomputed so the scroll range follows the table's new preferred
		// size.
		tableComposite.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		refreshPanels();
	}
	
	public void refreshPanels() {
		basePanel.refresh();
		sizePanel.refresh();
		statusPanel.refresh();
	}

	/**
	 * Colors are created lazily on the first request for an RGB and reused afterwards.
	 */
	public Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(getDisplay(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}
	
	@Override
	public void dispose() {
		// The colors and the font are released after the widget tree, as they are native resources
		// this editor allocated.
		super.dispose();
		disposeColors();
		font.dispose();
	}

	private void disposeColors() {
		for (RGB key : colors.keySet()) {
			colors.get(key).dispose();
		}
	}
	
	public void maxSizeExceeded() {
		MessageDialog.openError(getShell(), "Error", "That operation would exceed the maximum element size of "
				+ Pref.MAX_SIZE + " Bytes.");
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#addAddressChangedListener(com.obbebex.tessy.hexeditor.api.events.AddressChangedListener)
	 */
	@Override	
	public void addAddressChangedListener(AddressChangedListener listener) {
		// A listener added twice is stored twice and called twice per event, and a remove takes
		// out one occurrence.
		addressChangedListeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#addContentChangedListener(com.obbebex.tessy.hexeditor.api.events.ContentChangedListener)
	 */
	@Override	
	public void addContentChangedListener(ContentChangedListener listener) {
		contentChangedListeners.add(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#removeAddressChangedListener(com.obbebex.tessy.hexeditor.api.events.AddressChangedListener)
	 */
	@Override	
	public void removeAddressChangedListener(AddressChangedListener listener) {
		addressChangedListeners.remove(listener);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.hexeditor.api.IHexEditor#removeContentChangedListener(com.obbebex.tessy.hexeditor.api.events.ContentChangedListener)
	 */
	@Override	
	public void removeContentChangedListener(ContentChangedListener listener) {
		contentChangedListeners.remove(listener);
	}
	
	private void fireAddressChanged(AddressChangedEvent e) {
		// Listeners run synchronously on the calling thread in the order they were added.
		for (AddressChangedListener listener : addressChangedListeners) {
			listener.addressChanged(e);
		}
	}
	
	private void fireContentChanged(ContentChangedEvent e) {
		for (ContentChangedListener listener : contentChangedListeners) {
			listener.contentChanged(e);
		}
	}
}
