/*
 * Builds coverage tables for source-code conditions inside a parent composite whenever the SysWrap
 * C2 mode flag is on. createViewerComponents first clears earlier widgets. With several models it
 * builds a bottom tab folder with one tab per condition; with one model it puts a single table or
 * message straight into the parent. The subclass decides what each condition shows through
 * hasData, fillTableContent and getNoCoverageText. setParent must run before
 * createViewerComponents, and createLabel before setCoverageLabelText has any visible effect.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.misc.CoverageTableData;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.model.code.ConditionSourceCodeDataModel;
import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class CoverageTableController {
	private TabFolder tabFolder;
	/**
	 * Used only when a single condition is shown; the multi-condition case uses tabFolder instead.
	 */
	private TableViewer singleViewer;
	private Label coverageLabel;
	private Composite parent;
	private Label noDataLabel;
	/**
	 * Holds only the most recent browser; in the tab case earlier browsers are children of
	 * tabFolder and go away when it is disposed.
	 */
	private Browser messageBrowser;

	public void setParent(Composite root){
		parent = root;
	}


	/**
	 * A null list builds nothing but still triggers the resize and layout at the end.
	 */
	public void createViewerComponents(List<? extends SourceCodeDataModel> infos){
		if(SysWrap.getC2Mode()){
			if(infos != null){
				int conditionCount = infos.size();
				clear();
				if(conditionCount > 1){
					tabFolder = new TabFolder(parent,SWT.BOTTOM);

					// Counts only the tabs that are kept, so a dropped tab's number goes to the
					// next one: if the first condition fails to fill, the second is labelled
					// "Condition 1".
					int conditionNr = 1;
					for (Iterator<? extends SourceCodeDataModel> iterator = infos.iterator(); iterator.hasNext();) {
						SourceCodeDataModel srcCodeInfo = iterator.next();
						// Models that are not ConditionSourceCodeDataModel get no tab.
						if (srcCodeInfo instanceof ConditionSourceCodeDataModel) {
							ConditionSourceCodeDataModel sourceCodeModel = (ConditionSourceCodeDataModel) srcCodeInfo;
							if (hasData(sourceCodeModel.getConditionID())) {
								CoverageTabItem item = new CoverageTabItem(tabFolder, SWT.NONE);
								TableViewer viewer = createTableViewer(tabFolder);
								item.setControl(viewer.getTable());
								item.setText("Condition " + (conditionNr++));
								item.setTableViewer(viewer);
								item.setSourceCodeModel(sourceCodeModel);
								// A false result means the table is unusable, so the tab is
								// removed and its number given back.
								if (!fillTableContent(viewer, sourceCodeModel.getConditionID())) {
									item.dispose();
									conditionNr--;
								}
							} else {
								CoverageTabItem item = new CoverageTabItem(tabFolder, SWT.NONE);
								String msg = getNoCoverageText(sourceCodeModel.getConditionID());
								if (msg != null) {
									Browser browser = createAlternativeCoverageWidget(tabFolder, msg);
									item.setText("Condition " + (conditionNr++));
									item.setSourceCodeModel(sourceCodeModel);
									item.setControl(browser);
								} else {
									// A condition with neither data nor message text throws away
									// the whole folder, including tabs already built.
									clear();
									return;
								}
							}
						}

					}
					// No child controls left means nothing useful to show, so the empty folder is
					// removed.
					if(tabFolder.getChildren().length == 0){
						clear();
						return;
					}

					tabFolder.addSelectionListener(new SelectionListener() {
						public void widgetSelected(SelectionEvent e) {
							// Selecting a tab highlights that condition's start/end range in the
							// code view through CodeViewController.
							CoverageTabItem item = (CoverageTabItem) tabFolder.getSelection()[0];
							if(item != null){
								ConditionSourceCodeDataModel sourceCodeModel = item.getConditionSourceModel();
								CodeViewController.getInstance().updateSelection(sourceCodeModel.getStartPosition(), sourceCodeModel.getEndPosition());
							}
						}
						@Override
						public void widgetDefaultSelected(SelectionEvent e) {

						} 
					});
				}
				else{
					//just one condition to display
					ConditionSourceCodeDataModel sourceCodeModel = (ConditionSourceCodeDataModel) infos.get(0);
					if (hasData(sourceCodeModel.getConditionID())) {
						singleViewer = createTableViewer(parent);
						//fill the table with data
						if(!fillTableContent(singleViewer, ((ConditionSourceCodeDataModel)infos.get(0)).getConditionID())){
							//if data is not correctly fill the table is useless
							clear();
						}
					} else {
						String msg = getNoCoverageText(sourceCodeModel.getConditionID());
						if (msg != null) {
							createAlternativeCoverageWidget(parent, msg);
						} else {
							clear();
						}
					}

				}
			}
			// Fires a Resize on the parent so its listeners react to the new children, then lays
			// it out again.
			parent.notifyListeners(SWT.Resize, new Event());
			parent.layout();		
		}
	}

	private Browser createAlternativeCoverageWidget(Composite parent,
			String msg) {
		// Kept in a field so clear can dispose it; the new Menu replaces the browser's own context
		// menu.
		messageBrowser = new Browser(parent, SWT.NONE);
		messageBrowser.setMenu(new Menu(messageBrowser));
		String head = "<html><body>";
		String tail ="</body></html>";
		String font = "<FONT face=\"tahoma\" size=\"-1\">";
		// msg is placed inside the body as it is, so any markup it holds is rendered as HTML.
		String text = head+font+msg+tail;
		messageBrowser.setText(text);
		return messageBrowser;
	}

	/**
	 * Subclass fills the viewer for the condition; returning false makes the caller discard that
	 * table.
	 */
	public abstract boolean fillTableContent(TableViewer tableViewer,int ConditionID);

	public abstract boolean hasData(int ConditionID);

	/**
	 * Returning null means there is no message to show, and the caller then clears the view.
	 */
	public abstract String getNoCoverageText(int conditionID);

	/**
	 * Clear current view. Refresh method.
	 */
	public void clear(){
		// Each widget is disposed only if still alive and then nulled, so repeated calls do
		// nothing.
		if(singleViewer != null && !singleViewer.getTable().isDisposed()){
			singleViewer.getTable().dispose();
			singleViewer = null;
		}
		if(tabFolder != null && !tabFolder.isDisposed()){
			tabFolder.dispose();
			tabFolder = null;
		}
		if(noDataLabel != null && !noDataLabel.isDisposed()){
			noDataLabel.dispose();
			noDataLabel = null;
		}

		if (messageBrowser != null && !messageBrowser.isDisposed()) {
			messageBrowser.dispose();
			messageBrowser = null;
		}
		setCoverageLabelText(null);

	}


	/**
	 * Create a coverage table viewer.  
	 * @param parent
	 * @return coverage table viewer.
	 */
	private TableViewer createTableViewer(final Composite parent) {
		TableViewer viewer = new TableViewer(parent);
		viewer.setContentProvider(new CoverageTableContentProvider());
		viewer.setLabelProvider(new CoverageTableLabelProvider());

		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Starts the table 15 pixels narrower than its parent.
		final Point tableSize = new Point(parent.getSize().x - 15, table.getSize().y);
		table.setSize(tableSize);
		table.addControlListener( new ControlListener() {

			@Override
			public void controlResized(ControlEvent e) {
				// Size comes from the grandparent: 15 pixels off the width, 30 off the height.
				Point compositeSize = new Point (parent.getParent().getSize().x - 15, parent.getParent().getSize().y - 30);
				TableColumn[] columns = table.getColumns();
				int width = compositeSize.x;
				if(columns.length > 0){
					// Columns share the width equally; with a width of 600 and 3 columns each gets
					// 200 and the table is 604 wide.
					int colWidth = Math.round(width/columns.length);
					table.setSize((colWidth * columns.length) + 4 , compositeSize.y);
					for (int i = 0; i < columns.length; i++) {
						columns[i].setWidth(colWidth);
					}
				}
			}

			@Override
			public void controlMoved(ControlEvent e) {

			}
		});

		return viewer;
	}

	public Label createLabel(Composite parent){
		coverageLabel = new Label(parent, SWT.TOP);
		coverageLabel.addControlListener( new ControlListener() {

			@Override
			public void controlResized(ControlEvent e) {
				// Repacks so the label keeps fitting its current text.
				coverageLabel.pack();
			}

			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
		return coverageLabel;
	}    

	public void setCoverageLabelText(String text){
		if(coverageLabel != null && !coverageLabel.isDisposed()){
			// Null or blank text empties the label; otherwise "85" is shown as "Coverage: 85%".
			if(text == null || text.trim().equals("")){
				coverageLabel.setText("");	
			}else{
				coverageLabel.setText("Coverage: " + text + "%");	
			}
			coverageLabel.pack();
		}
	}

	/**
	 * Dispose this object and all its component.
	 */
	public void dispose() {
		// Clears the views first; the label is disposed but not nulled, which setCoverageLabelText
		// handles through its isDisposed check.
		this.clear();
		if(coverageLabel != null){
			coverageLabel.dispose();

		}
	}
	/**
	 * Turns a CoverageTableData input into table rows.
	 */
	class CoverageTableContentProvider implements IStructuredContentProvider {
		private CoverageTableData data;

		public CoverageTableContentProvider() {
		}

		/**
		 * Returns the coverage header.
		 * @return coverage header.
		 */
		public String[] getHeader(){
			if(data != null){
				return data.getHeader();
			}
			return null;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof CoverageTableData) {
				// Any other input yields an empty table.
				return ((CoverageTableData)inputElement).getContent();
			}
			return new String[0];
		}

		@Override
		public void dispose(){
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	class CoverageTableLabelProvider implements ITableLabelProvider,ITableColorProvider{

		public CoverageTableLabelProvider() {
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Each row is a String array; a column index outside the row returns null, so the cell
			// is left blank.
			if(element instanceof String[]){
				String[] row = (String[]) element;
				if(columnIndex >= 0 && columnIndex < row.length ){
					return row[columnIndex];

				}
			}
			return null;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {

		}

		@Override
		public Color getBackground(Object element, int columnIndex) {

			// Paints only the last cell red when it is an empty string; a row {"1","0",""} gets a
			// red last cell and white cells elsewhere.
			String[] row = (String[]) element;
			if(columnIndex == row.length -1 && row[row.length -1].equals("")){
				return SysWrap.RED;
			}
			return SysWrap.WHITE;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			return null;
		}
	}
	
	/**
	 * In the single-table case the table is disabled and hidden. In the tab case only each tab's
	 * control is hidden and the folder stays visible.
	 */
	public void setEnabled(boolean enabled) {
		if(singleViewer != null && !singleViewer.getTable().isDisposed()){
			singleViewer.getTable().setEnabled(enabled);
			singleViewer.getTable().setVisible(enabled);
		}else if(tabFolder != null){
			for (TabItem tabItem : tabFolder.getItems()) {
				Control control = tabItem.getControl();
				if(control != null && !control.isDisposed()){
					tabItem.getControl().setVisible(enabled);
				}

			}
		}
		if(coverageLabel != null && !coverageLabel.isDisposed()){
			coverageLabel.setVisible(enabled);
		}
	}
}
