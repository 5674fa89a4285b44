/*
 * Shows two tree viewers side by side and keeps assignments between them. The left tree holds the
 * interface of the test object assigned to a compare function, and the right tree holds the
 * compare function's new interface. createModel fills both trees. The assign and deassign methods
 * then link right-tree items to left-tree items by name, position, value or global type, carry
 * those links into struct components and enum values, and refresh both trees. Selection listeners
 * copy a selection to the partner tree, and the shared forceSelChange flag swallows the echo that
 * this copied selection fires. The StructuredViewer hooks pass each call, by reflection, to
 * whichever tree has keyboard focus.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.ida.view.dnd.VariableDragListener;
import com.obbebex.tessy.ida.view.dnd.VariableDropListener;
import com.obbebex.tessy.ida.view.model.IDAAssignState;
import com.obbebex.tessy.ida.view.model.IDACmpCalledFunctionItem;
import com.obbebex.tessy.ida.view.model.IDACmpDefineItem;
import com.obbebex.tessy.ida.view.model.IDACmpEnumItem;
import com.obbebex.tessy.ida.view.model.IDACmpStructItem;
import com.obbebex.tessy.ida.view.model.IDACmpTreeItem;
import com.obbebex.tessy.ida.view.model.IDACmpVariableItem;
import com.obbebex.tessy.ida.view.model.IDAIFStructureItem;
import com.obbebex.tessy.ida.view.model.IDAIFTreeItem;
import com.obbebex.tessy.ida.view.model.IDAIFVariableItem;
import com.obbebex.tessy.ida.view.model.IDARootItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpObject;
import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.model.service.Services;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Doppelbaum für den Compare Dialog.
 *
 */
public class CompareComposite extends StructuredViewer {

	/**
	 * Left viewer, filled from the assigned old function; fixSelection expects IDAIF items here,
	 * each of which may be the target of several compare items.
	 */
	public IDATreeViewer oldTree;
	/**
	 * Right viewer, filled from the compare function; its IDACmp items each point to at most one
	 * assigned left item.
	 */
	public IDATreeViewer newTree;
	private Form leftLabel;
	private Form rightLabel;

	/**
	 * One-shot guard: when set, the next fixSelection call only clears it and returns, so a
	 * programmatic selection in one tree is not copied back into the tree that caused it.
	 */
	boolean forceSelChange;
	/**
	 * Compare function currently shown; stays null until createModel gets a non-null function, and
	 * the lookup methods read its assigned function.
	 */
	IDBCmpFunction fCompareFunction;
	CompareView fView;

	/**
	 * How a compare item finds its partner: NAME compares names and POSITION uses the index among
	 * siblings. VALUE falls into assignEnumMembers' value branch, which compares computed enum
	 * values. GLOBALTYPE reuses the assignments already made on a struct's global type.
	 */
	public enum AssignMode {
		NAME,
		POSITION,
		VALUE,
		GLOBALTYPE,
	}

	/**
	 * Builds a horizontal sash with two composites; each holds a form whose heading carries the
	 * message and whose body hosts one tree viewer.
	 */
	public CompareComposite(Composite parent, CompareView view) {
		fView = view;
		parent.setLayout(new FillLayout());

		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		sash.setLayout(new FillLayout());

		// Each side gets its own GridLayout and GridData instance rather than sharing one object
		// between the two composites.
		GridLayout compLayout = new GridLayout();
		compLayout.marginHeight = 1;
		compLayout.marginWidth = 1;

		Composite leftComposite = new Composite(sash, SWT.NONE);
		leftComposite.setLayout(compLayout);

		compLayout = new GridLayout();
		compLayout.marginHeight = 1;
		compLayout.marginWidth = 1;

		Composite rightComposite = new Composite(sash, SWT.NONE);
		rightComposite.setLayout(compLayout);

		GridData labelLayout = new GridData(GridData.FILL_BOTH);

		// Heading text and message start empty; createModel fills the messages once a function is
		// shown.
		FormToolkit toolkit = new FormToolkit(leftComposite.getDisplay());
		leftLabel = toolkit.createForm(leftComposite);
		toolkit.decorateFormHeading(leftLabel);
		GridLayout bodyLayout = new GridLayout();
		bodyLayout.marginHeight = 0;
		bodyLayout.marginWidth = 0;
		leftLabel.getBody().setLayout(bodyLayout);
		leftLabel.setText("");
		leftLabel.setMessage("", IMessageProvider.NONE);
		leftLabel.setLayoutData(labelLayout);

		labelLayout = new GridData(GridData.FILL_BOTH);
		toolkit = new FormToolkit(rightComposite.getDisplay());
		rightLabel = toolkit.createForm(rightComposite);
		toolkit.decorateFormHeading(rightLabel);
		bodyLayout = new GridLayout();
		bodyLayout.marginHeight = 0;
		bodyLayout.marginWidth = 0;
		rightLabel.getBody().setLayout(bodyLayout);
		rightLabel.setText("");
		rightLabel.setMessage("", IMessageProvider.NONE);
		rightLabel.setLayoutData(labelLayout);

		// Hash lookup speeds up mapping elements to tree items; JFace requires it to be switched
		// on before setInput, which happens here before createModel can run.
		oldTree = new IDATreeViewer(leftLabel.getBody());
		Tree tree = oldTree.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		tree.setHeaderVisible(false);
		tree.setLinesVisible(false);
		tree.setDragDetect(true);
		oldTree.setContentProvider(new IDAContentProvider());
		oldTree.setLabelProvider(new IDALabelProvider());
		oldTree.setUseHashlookup(true);

		newTree = new IDATreeViewer(rightLabel.getBody());
		tree = newTree.getTree();
		tree.setHeaderVisible(false);
		tree.setLinesVisible(false);
		tree.setDragDetect(true);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));

		newTree.setContentProvider(new IDAContentProvider());
		newTree.setLabelProvider(new IDALabelProvider());
		newTree.setUseHashlookup(true);

		// Drag and drop work in both directions with MOVE and text transfer; each drag listener is
		// given the partner tree, and each drop listener also gets this composite.
		int ops = DND.DROP_MOVE;
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		newTree.addDragSupport(ops, transferTypes, new VariableDragListener(newTree, oldTree));
		newTree.addDropSupport(ops, transferTypes, new VariableDropListener(this, newTree, oldTree));
		oldTree.addDragSupport(ops, transferTypes, new VariableDragListener(oldTree, newTree));
		oldTree.addDropSupport(ops, transferTypes, new VariableDropListener(this, oldTree, newTree));
		// A selection in the left tree is copied to its assigned counterpart in the right tree.
		oldTree.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				fixSelection(oldTree, newTree);

			}
		});

		// A selection in the right tree is copied to its assigned counterpart in the left tree.
		newTree.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				fixSelection(newTree, oldTree);

			}
		});

		//Focus wechseln
		oldTree.getTree().addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}
			@Override
			public void focusGained(FocusEvent e) {
				// When a tree gains focus, it reapplies its own selection with the flag raised, so
				// the resulting selection event is swallowed and the partner tree keeps its
				// current selection.
				ISelection selection = oldTree.getSelection();
				forceSelChange = true;
				oldTree.setSelection(selection);
			}
		});
		newTree.getTree().addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}
			@Override
			public void focusGained(FocusEvent e) {
				ISelection selection = newTree.getSelection();
				forceSelChange = true;
				newTree.setSelection(selection);
			}
		});
	}

	/**
	 * False before any non-null compare function has been shown.
	 */
	public boolean isAssigned() {
		if (fCompareFunction != null)
			return fCompareFunction.isAssigned();

		return false;
	}

	/**
	 * A null function clears both trees and returns, keeping fCompareFunction and the heading
	 * messages unchanged. Otherwise the left model is built from the assigned function, which may
	 * be null, and the right model from the compare function.
	 */
	public void createModel(IDBCmpFunction cmpFunction) {

		if (cmpFunction == null) {
			newTree.setInput(null);
			oldTree.setInput(null);
			return;
		}

		PreferenceService preferences = Services.require(PreferenceService.class);

		this.fCompareFunction = cmpFunction;
		IDBFunction assignedFunction = fCompareFunction.getAssigned();

		// Redraw is off while both models are rebuilt and expanded, so neither tree paints
		// half-built states; it is switched back on at the end.
		oldTree.getControl().setRedraw(false);
		newTree.getControl().setRedraw(false);

		oldTree.setInput(IDAModelBuilder.getIDBFunctionModel(assignedFunction,preferences));
		// The left input must be set first, because the right model is built with the left tree's
		// widget passed in.
		newTree.setInput(IDAModelBuilder.getCmpFunctionModel(fCompareFunction, oldTree.getTree(),preferences));

		// Level 2 shows the root's sections and their direct entries.
		newTree.expandToLevel(2);
		oldTree.expandToLevel(2);
		newTree.getTree().setLinesVisible(true);

		rightLabel.setMessage("New interface of function " + fCompareFunction.getName(), IMessageProvider.NONE);
		// With no assigned function, the left side shows only a hint and its assign states are not
		// fixed; otherwise both roots get their assign states fixed.
		if (assignedFunction == null) {
			leftLabel.setMessage("Double-click or drag old test object to assign.", IMessageProvider.INFORMATION);
			oldTree.getTree().setLinesVisible(false);
		} else {
			leftLabel.setMessage("Old interface of function " + assignedFunction.getName());
			oldTree.getTree().setLinesVisible(true);
			//Selection assignment vornehmen
			IDAModelBuilder.fixAssignStates((IDARootItem)oldTree.getInput(),preferences.getBoolean("interface.hideEmptySections"));
		}

		// The preference decides how empty sections are treated while computing assign states.
		IDAModelBuilder.fixAssignStates((IDARootItem)newTree.getInput(),preferences.getBoolean("interface.hideEmptySections"));

		oldTree.getControl().setRedraw(true);
		newTree.getControl().setRedraw(true);
		// Clears any guard left raised by earlier programmatic selections, so the first user
		// selection is copied.
		forceSelChange = false;
	}

	/**
	 * Only the first selected item counts. A compare item maps to its assigned item, and an
	 * interface item maps to the first of the compare items assigned to it. If a partner is found,
	 * it is selected in fixTree with the guard raised. Otherwise the partner selection is cleared,
	 * also with the guard raised. Nothing happens when the selection is empty or its data is not
	 * an IDATreeItem.
	 */
	private void fixSelection(IDATreeViewer tree, IDATreeViewer fixTree) {
		if (forceSelChange) {
			forceSelChange = false;
			return;
		}
		TreeItem[] selection = tree.getTree().getSelection();
		if (selection.length > 0) {
			if (selection[0].getData() instanceof IDATreeItem) {
				IDATreeItem treeitem = (IDATreeItem) selection[0].getData();
				if (treeitem.isAssigned()) {
					IDATreeItem assignedIDAItem = null;
					if (treeitem instanceof IDACmpTreeItem) {
						assignedIDAItem = ((IDACmpTreeItem) treeitem).getAssignedItem();
					} else if (treeitem instanceof IDAIFTreeItem) {
						List<IDACmpTreeItem> assignedItems = ((IDAIFTreeItem) treeitem).getAssignedItems();
						if (!assignedItems.isEmpty()) {
							assignedIDAItem = assignedItems.get(0);
						}
					}

					if (assignedIDAItem != null) {
						// reveal expands fixTree down to the target, so its TreeItem exists before
						// findItem searches the realized widget items.
						fixTree.reveal(assignedIDAItem);
						TreeItem assignedItem = findItem(fixTree.getTree().getItems(), assignedIDAItem);
						if (assignedItem != null) {
							forceSelChange = true;
							fixTree.getTree().setSelection(assignedItem);
							// Setting the selection through the viewer with reveal notifies
							// listeners; this fires fixSelection(fixTree, tree), which the raised
							// guard turns into a no-op.
							fixTree.setSelection(fixTree.getSelection(), true);
							return;
						}
					}
				}
				//blindverweis auf unzugeordnetes Objekt setzen.
				forceSelChange = true;
				// An unassigned item clears the partner's selection; the guard stops that clearing
				// from being copied back.
				fixTree.setSelection(null, true);
			}
		}

	}

	/**
	 * Fixed die Zuweisungen innerhalb des Compareobjekts.
	 */
	protected void fixAssignments() {
		// The tree widget's data is the viewer input, which createModel set to an IDARootItem. The
		// Return and Parameter sections are skipped; every other section's children are checked
		// recursively.
		IDARootItem root = (IDARootItem) newTree.getTree().getData();
		for (IDATreeItem subroot : root.getChildren()) {
			if ("Return".equals(subroot.toString()) || "Parameter".equals(subroot.toString())) {
				continue;
			}
			for (IDATreeItem child : subroot.getChildren()) {
				fixAssignment(child);
			}
		}
	}

	/**
	 * Korrigiert die Zuweisungen im Compareobjekt
	 * @param item
	 */
	private void fixAssignment(IDATreeItem item) {

		//rekursiv verwalten
		if (item instanceof IDACmpTreeItem) {
			IDACmpTreeItem cmpItem = (IDACmpTreeItem) item;
			// Brings the UI link back into line with the compare object. If the model is assigned
			// and the UI is not, IDAModelBuilder creates the link. If the UI is linked and the
			// model is not, the link is dropped, and the old partner is kept first so it can be
			// refreshed.
			if (!item.isAssigned() && cmpItem.getCompareObject().isAssigned()) {
				IDAModelBuilder.assign(cmpItem, oldTree.getTree(), false);
				newTree.refresh(cmpItem, true);
				oldTree.refresh(cmpItem.getAssignedItem(), true);
			} else if (item.isAssigned() && !cmpItem.getCompareObject().isAssigned()) {
				IDATreeItem assigned = cmpItem.getAssignedItem();
				cmpItem.assign(null);
				newTree.refresh(cmpItem, true);
				oldTree.refresh(assigned, true);
			}
			// Children are checked whatever happened to the parent; items that are not compare
			// items, and their subtrees, are left alone.
			if (cmpItem.hasChildren()) {
				for (IDATreeItem child : cmpItem.getChildren()) {
					fixAssignment(child);
				}
			} else
				return;
		}
	}

	/**
	 * Depth-first search by reference identity over realized widget items only; items under
	 * never-expanded nodes may not exist yet and are then not found.
	 */
	private TreeItem findItem(TreeItem[] items, IDATreeItem data) {
		if (items.length > 0) {
			for (TreeItem child : items) {
				if (child.getData() == data)
					return child;
				TreeItem result = null;
				if (child.getItemCount() > 0) {
					result = findItem(child.getItems(), data);
					if (result != null)
						return result;
				}
			}
			return null;
		} else
			return null;
	}

	/**
	 * Searches a single level only and matches the IDBObject by reference; only interface items
	 * qualify, so a null idbobject can match an item with no object.
	 */
	private IDAIFTreeItem findItem(TreeItem[] items, IDBObject idbobject) {
		for (TreeItem child : items) {
			IDATreeItem treeitem = (IDATreeItem) child.getData();
			if ((treeitem instanceof IDAIFTreeItem)
					&& (treeitem.getIDBObject() == idbobject)) {
				return (IDAIFTreeItem) child.getData();
			}
		}
		return null;
	}

	/**
	 * Weist bei Strukutren des Compareobjekt die Komponenten anhand des Namens zu
	 * wird z.B. bei Zuweisung der Typen gebraucht, und keine Zuweisungen verlorem gehen sollen.
	 * @param cmpStruct Zuzuweisende Struktur im Compareobjekt
	 * @param assStruct Zugewiesene Struktur
	 * @param name Compareobjektname
	 * @param assName Assignobjektname
	 */
	private void assignComponentByName(IDACmpStructItem cmpStruct, IDAIFStructureItem assStruct, String name, String assName) {
		// Only an unassigned component is linked, so a link the user made by hand is never
		// overwritten here.
		IDACmpTreeItem cmpChild = cmpStruct.getChild(name);
		if (cmpChild != null && !cmpChild.isAssigned()) {
			IDAIFTreeItem assChild = assStruct.getChild(assName);
			if (assChild != null) {
				assign(cmpChild, assChild);
			}
		}
	}

	/**
	 * Generische Zuweisermethode
	 * @param cmpItem Zuzuweisendes Objekt im Compareobjekt
	 * @param ifItem Zuzuweisendes Objekt im Assignobjekt
	 */
	public void assign(IDACmpTreeItem cmpItem, IDAIFTreeItem ifItem) {
		// Existing links of cmpItem and its descendants are removed first, with refresh. The new
		// link cascades only when cmpItem.assign reports success.
		deassign(cmpItem, true);
		if (cmpItem.assign(ifItem)) {
			boolean refresh = true;
			IDBCmpObject cmpObject = cmpItem.getCompareObject();
			if (cmpObject instanceof IFCmpObject) {
				IFCmpObject ifcmpObject = (IFCmpObject) cmpObject;
				//Strukturen behandeln
				if (cmpItem instanceof IDACmpStructItem) {
					// A struct variable (scope other than GLOBALTYPE) first gets its global type
					// linked to the partner's global type. Its members are then taken from that
					// type's component links, and name matching covers the rest. ifItem is cast to
					// IDAIFStructureItem, so a compare struct must be paired with a structure
					// item.
					if (ifcmpObject.getScope() != IFScope.GLOBALTYPE) {
						//Globaltyp muss nochmal explizit zugeordnet werden.
						IDACmpStructItem cmpStruct = (IDACmpStructItem) cmpItem;
						if (!cmpStruct.getGlobalType().isAssigned()) {
							assign(cmpStruct.getGlobalType(),
									((IDAIFStructureItem) ifItem).getGlobalType());
						}
						assignStructMembers(cmpItem, AssignMode.GLOBALTYPE, true);
					}
					assignStructMembers(cmpItem, AssignMode.NAME, true);
					// Struct cascades refresh through assignStructMembers, so the single-item
					// refresh below is skipped.
					refresh = false;
					//Enums 
				} else if (cmpItem instanceof IDACmpEnumItem) {
					assignEnumMembers(cmpItem, AssignMode.NAME, true);
				}//Zuweisung von Parentelementen korrigieren
				// Carries a component link to related structs when the parent struct is assigned.
				// Example: linking component cnt of a global type to old count makes every
				// assigned variable of that type, whose old struct has the same type ref id, link
				// its cnt to count, if not yet linked. A component of a variable instead pushes
				// the pair to the parent's global type, again only when type ref ids match.
				IDATreeItem parent = cmpItem.getParent();
				if (parent instanceof IDACmpStructItem) {
					IDACmpStructItem cmpStructItem = (IDACmpStructItem) parent;
					IDAIFStructureItem assStructItem;
					if (cmpStructItem.isAssigned()) {
						assStructItem = (IDAIFStructureItem) cmpStructItem.getAssignedItem();
						if (ifcmpObject.getScope() == IFScope.GLOBALTYPE) {
							List<IDACmpStructItem> variables = cmpStructItem.getVariables();
							if (variables != null) {
								//Nach anderen zugewiesenen Varaiblen dieses Globaltypen
								//Suchen, eventuelle Zuordnungen updaten
								for (IDACmpStructItem struct : variables) {
									if (struct.isAssigned()) {
										IDAIFStructureItem assStruct = (IDAIFStructureItem) struct.getAssignedItem();
										if (assStruct.getStruct().getTypeRefId() == assStructItem.getStruct().getTypeRefId()) {
											assignComponentByName(struct, assStruct, cmpObject.getName(),
													ifItem.getIDBObject().getName());

										}
									}
								}
							}
							//Komponentenvatertermin behandlen
						} else {
							IDACmpStructItem cmpStructGlobalItem =
									cmpStructItem.getGlobalType();
							if ((cmpStructGlobalItem != null) && cmpStructGlobalItem.isAssigned()) {
								IDAIFStructureItem assStructGlobalItem =
										(IDAIFStructureItem) cmpStructGlobalItem.getAssignedItem();
								if (assStructGlobalItem.getStruct().getTypeRefId() ==
										assStructItem.getStruct().getTypeRefId()) {



									assignComponentByName(cmpStructGlobalItem, assStructGlobalItem,
											cmpObject.getName(),
											ifItem.getIDBObject().getName());
								}
							}
						}
					}
				}
			}
			// Non-struct items refresh both sides of the new link.
			if (refresh) {
				newTree.refresh(cmpItem, true);
				oldTree.refresh(ifItem, true);
			}
		}
	}

	/**
	 * Hebt alle Zuweisungen fuer selektiertes Objekt auf.
	 * Die Zuweisung erlischt nach recht und links, falls diese existiert oder bestand.
	 * @param treeitem Selektiertes Objekt
	 * @param refresh Flag ob Knoten neu geladen werden sollen
	 */
	public void deassign(IDATreeItem treeitem, boolean refresh) {
		// A root with children clears every child without per-item refresh, then refreshes both
		// trees once. Any other item clears only when it is a compare item, so left-tree items are
		// ignored.
		if (treeitem.isRoot() && treeitem.hasChildren()) {
			for (IDATreeItem child : treeitem.getChildren()) {
				deassign(child, false);
			}
			oldTree.refresh(true);
			newTree.refresh(true);
		} else {
			//loeschen, falls es da ist
			if (treeitem instanceof IDACmpTreeItem) {
				IDACmpTreeItem cmpitem = (IDACmpTreeItem) treeitem;
				IDAIFTreeItem oldAssigned = cmpitem.getAssignedItem();
				if (oldAssigned != null) {
					// Unlinks the compare side; with refresh set, both trees redraw the old pair
					// and the left selection is cleared.
					cmpitem.assign(null);
					if (refresh) {
						newTree.refresh(treeitem, true);
						oldTree.refresh(oldAssigned, true);
						oldTree.setSelection(null);

					}
				}
				// Descendants are cleared with the same refresh flag, so dropping a struct link
				// also drops all its component links.
				if (treeitem.hasChildren()) {
					// Rekursiv weitermachen
					for (IDATreeItem child : treeitem.getChildren()) {
						deassign(child, refresh);
					}
				} else
					return;
			}
		}

	}

	/**
	 * genrische assign methode
	 * Behandelt vor allem die unterschied zwischen Funktionen, Variablen und Defines
	 * @param treeitem Selektiertes Objekt im Compareobjekt
	 * @param mode Zuordnungsmodus bei mehrfachzuweisung.
	 * @param refresh Flag ob Knoten neu geladen werden sollen.
	 */
	public void assign(IDATreeItem treeitem, AssignMode mode, boolean refresh) {
		//top item, dann treeitem verteilen
		if (treeitem.isRoot() && treeitem.hasChildren()) {
			// A root with children distributes the assignment to each child without per-item
			// refresh, then refreshes both trees once.
			for (IDATreeItem child : treeitem.getChildren()) {
				assign(child, mode, false);
			}
			oldTree.refresh(true);
			newTree.refresh(true);
		} else {
			// Finds a left-tree counterpart by item kind. Variables use NAME or POSITION, where
			// other modes find nothing. Called functions and defines are looked up by name.
			if (treeitem instanceof IDACmpTreeItem) {
				IDACmpTreeItem cmpItem = (IDACmpTreeItem) treeitem;
				IDAIFTreeItem assignedItem = null;
				//Variablen-Zuweisung
				if (treeitem instanceof IDACmpVariableItem) {
					if (mode == AssignMode.NAME) {
						assignedItem = assignVariableByName((IDACmpVariableItem) treeitem);
					} else if (mode == AssignMode.POSITION) {
						assignedItem = assignVariableByPosition((IDACmpVariableItem) treeitem);
					}
					//Aufgerufene Funktionen automatisch zuweisen
				} else if (treeitem instanceof IDACmpCalledFunctionItem) {
					assignedItem = assignFunctionByName((IDACmpCalledFunctionItem) treeitem);
					//Defines suchen
				} else if (treeitem instanceof IDACmpDefineItem) {
					// A define is found by name in the assigned function's database, then by
					// object identity among the items of the left tree's Defines section.
					IFCmpDefine define = (IFCmpDefine) treeitem.getIDBObject();
					IDBFunction assignedFunction = null;
					IDBDatabase assignedIDB = null;
					if (fCompareFunction != null) {
						assignedFunction = fCompareFunction.getAssigned();
						// Without an assigned function there is no database to search, so no
						// define is looked up.
						assignedIDB = assignedFunction != null ? assignedFunction.getIDBDatabase() : null;
					}
					if (assignedIDB != null) {
						IFDefine assigned = assignedIDB.getDefines().findByName(define.getName());
						for (TreeItem item : oldTree.getTree().getItems()) {
							//Define hat wohl keinen typ denke ich.
							if ("Defines".equals(item.getText())) {
								assignedItem = findItem(item.getItems(), assigned);
								break;
							}
						}
					}
				}
				// The old link is removed even when no counterpart was found, so assigning an item
				// with no match leaves it unassigned.
				if (cmpItem.isAssigned()) {
					deassign(cmpItem, refresh);
				}
				if (assignedItem != null) {
					if (assignedItem instanceof IDAIFTreeItem) {
						// Only a link that assign accepts cascades: an enum partner pulls its
						// enumerators along, and a struct partner pulls its components. With
						// refresh set, the left selection is then moved to match the right
						// selection.
						if (cmpItem.assign(assignedItem)) {
							//Bei zuweisungen von typen automatisch alle elemente zu und anordnen
							IFObject ifObject = assignedItem.getIFObject();
							if (ifObject != null) {
								if (ifObject.getType() == IFType.ENUM) {
									assignEnumMembers(treeitem, AssignMode.NAME, refresh);
								} else if (ifObject.getType().isStructure()) {
									assignStructMembers(treeitem, AssignMode.NAME, refresh);
								}
							}
							if (refresh) {
								newTree.refresh(treeitem, true);
								oldTree.refresh(assignedItem, true);
								fixSelection(newTree, oldTree);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Weist Objekt im Vattertermin zu.
	 * Dabei wird ueber den Scope und der ggf. die Position genau def. wo das Objekt liegt
	 * @param variableItem Selektiertes Item der im Vattertermin
	 * @return Ggf. in Testobjekt zugewiesenes Objekt.
	 */
	private IDAIFTreeItem assignVariableByName(IDACmpVariableItem variableItem) {
		// Returns null when there is no compare function, no assigned function or no database;
		// otherwise the compare object's scope picks which left section to search.
		IDBFunction assignedFunction = null;
		IDBDatabase assignedIDB = null;
		if (fCompareFunction != null) {
			assignedFunction = fCompareFunction.getAssigned();
			assignedIDB = assignedFunction != null ? assignedFunction.getIDBDatabase() : null;
		} else {
			return null;
		}

		if (assignedFunction != null && assignedIDB != null) {

			IDAIFTreeItem assignedItem = null;
			IFCmpObject cmpObject = (IFCmpObject) variableItem.getCompareObject();
			IFObject assignedObject = null;

			switch (cmpObject.getScope()) {
				case GLOBAL:
				case STATIC:
				case EXTERN:
					// Globals are tried before externals; then the External Variables and Global
					// Variables sections are searched in tree order for that object, stopping at
					// the first hit.
					IFObjectList externals = assignedFunction.getExternals();
					IFObjectList globals = assignedFunction.getGlobals();
					assignedObject = globals.findObject(cmpObject);
					if (assignedObject == null) {
						assignedObject = externals.findObject(cmpObject);
					}
					if (assignedObject != null) {
						for (TreeItem item : oldTree.getTree().getItems()) {
							if ("External Variables".equals(item.getText())) {
								assignedItem = findItem(item.getItems(), assignedObject);
							} else if ("Global Variables".equals(item.getText())) {
								assignedItem = findItem(item.getItems(), assignedObject);
							}
							if (assignedItem != null) {
								break;
							}
						}
					}
					break;
				// The return value is matched against the single object under the Return section.
				case RETURN:
					if (assignedFunction != null) {
						assignedObject = assignedFunction.getReturn();
						if (assignedObject != null) {
							for (TreeItem item : oldTree.getTree().getItems()) {
								if ("Return".equals(item.getText())) {
									assignedItem = findItem(item.getItems(), assignedObject);
									break;
								}
							}
						}
					}
					break;
				// Parameters are matched through the assigned function's parameter list, then
				// located under the Parameter section.
				case PARAMETER:
					//Auf jedenfall nur suchen, wenn Testobjekt da ist.
					if (assignedFunction != null) {
						assignedObject = assignedFunction.getParameter().findObject(cmpObject);
						if (assignedObject != null) {
							for (TreeItem item : oldTree.getTree().getItems()) {
								if ("Parameter".equals(item.getText())) {
									assignedItem = findItem(item.getItems(), assignedObject);
									break;
								}
							}
						}
					}
					break;
				// Structs are looked up by type name in the database's struct list, and enums in
				// its enum list. An enum constant is found only after its parent enum is assigned,
				// keyed by the constant itself among that enum's children. Constants sit below
				// their enum, so the Enums section is searched in depth through IDAModelBuilder;
				// other types are searched one level deep.
				case GLOBALTYPE:
					Map<IFObjectList.NameKey, IFObject> assignables = null;
					IFType type = cmpObject.getType();
					IFObject parentenum = null;
					boolean enumconst = false;

					if (type.isStructure()) {
						assignables = assignedIDB.getStructList().getNameMap();
					} else if (type == IFType.ENUM) {
						assignables = assignedIDB.getEnumList().getNameMap();
					} else if (type == IFType.ENUM_CONST) {
						parentenum = ((IFCmpObject) cmpObject.getParent()).getAssigned();
						if (parentenum != null) {
							assignables = ((IFEnum) parentenum).getChildren().getNameMap();
							enumconst = true;
						}
					}
					if (assignables != null) {
						if (enumconst) {
							assignedObject = assignables.get(new IFObjectList.NameKey(cmpObject));
						} else {
							assignedObject = assignables.get(new IFObjectList.NameKey(cmpObject.getTypeName()));
						}
						if (assignedObject != null) {
							for (TreeItem item : oldTree.getTree().getItems()) {
								if ((type.isStructure() && "Structs".equals(item.getText()))
										|| ((type == IFType.ENUM || enumconst) && "Enums".equals(item.getText()))) {
									if (enumconst) {
										IDATreeItem found = IDAModelBuilder.findObject(item.getData(), assignedObject);
										if (found != null) {
											assignedItem = (IDAIFTreeItem) found;
										}
									} else {
										assignedItem = findItem(item.getItems(), assignedObject);
									}
									break;
								}
							}
						}
					}
					break;
				default:
					break;
			}
			return assignedItem;
		}
		return null;
	}

	/**
	 * Weist Strukturelement oder Paramter zu
	 * Dabei wird nur die vorhandene, aufwendige Datenstruktur verwendet.
	 * @param variableItem
	 */
	private IDAIFTreeItem assignVariableByPosition(IDACmpVariableItem variableItem) {

		// Top-level parameters, with scope PARAMETER and no parent, map to the left Parameter
		// section. Any other item needs an assigned structure parent and maps into the left item
		// assigned to its parent item. Other cases return null.
		IDBCmpObject idbObject = variableItem.getCompareObject();
		if (!(idbObject instanceof IFCmpObject)) {
			return null;
		}
		IFCmpObject cmpObject = (IFCmpObject) idbObject;
		boolean parameter;
		if (cmpObject.getScope() == IFScope.PARAMETER
				&& cmpObject.getParent() == null) {
			parameter = true;
		} else {
			IFCmpObject cmpParent = (IFCmpObject) cmpObject.getParent();
			if (cmpParent == null || !(cmpParent instanceof IFStructure) || !cmpParent.isAssigned()) {
				return null;
			}
			parameter = false;
		}
		IDAIFTreeItem assignedItem = null;
		IDATreeItem parentItem = variableItem.getParent();
		IDATreeItem assignedParent;
		IDATreeItem[] children = parentItem.getChildren();
		// pos becomes the item's index among its siblings; for example, the third parameter gives
		// pos 2.
		int pos = 0;
		for (pos = 0; pos < (children.length); pos++) {
			if (children[pos] == variableItem) {
				break;
			}
		}
		if (parameter) {
			assignedParent = null;
			for (TreeItem item : oldTree.getTree().getItems()) {
				if ("Parameter".equals(item.getText())) {
					assignedParent = (IDATreeItem) item.getData();
					break;
				}
			}
		} else {
			assignedParent = ((IDACmpTreeItem) variableItem.getParent())
					.getAssignedItem();
		}
		// The partner is the child at the same index; with pos 2 and only two children on the
		// left, null is returned.
		if (assignedParent != null) {
			children = assignedParent.getChildren();
			if (children != null) {
				if (children.length > pos) {
					assignedItem = (IDAIFTreeItem) children[pos];
				}
			}
		}
		return assignedItem;
	}

	/** 
	 * Weist zugehoerige Funktion zu
	 * Durchsucht dabei nur die Ablage der zugewiesenen Funktion
	 * @param functionItem Zu zuweisende Funktion
	 */
	private IDAIFTreeItem assignFunctionByName(IDACmpCalledFunctionItem functionItem) {
		// Known functions are tried first and shown under Called Local Functions; otherwise
		// external functions are tried, shown under Called External Functions. Only the section
		// matching where the name was found is searched.
		IDBFunction assignedTestobject = fCompareFunction.getAssigned();
		if (assignedTestobject != null) {

			IDAIFTreeItem assignedItem = null;
			IDBCmpFunction cmpFunction = (IDBCmpFunction) functionItem.getCompareObject();
			IDBFunction assignedFunction = null;
			boolean global = true;
			assignedFunction = assignedTestobject.getKnownFunctions().findName(cmpFunction.getName());
			if (assignedFunction == null) {
				assignedFunction = assignedTestobject.getExternalFunctions().findName(cmpFunction.getName());
				global = false;
			}

			if (assignedFunction != null) {
				for (TreeItem item : oldTree.getTree().getItems()) {
					if (!global && "Called External Functions".equals(item.getText())) {
						assignedItem = findItem(item.getItems(), assignedFunction);
					} else if (global && "Called Local Functions".equals(item.getText())) {
						assignedItem = findItem(item.getItems(), assignedFunction);
					}

				}
			}
			return assignedItem;
		}
		return null;
	}

	/** 
	 * Assigner fuer Strukturelemente
	 * @param treeitem Selektiertes Element
	 * @param mode Methode zum zuweisen, bleibt unbeachtet bei Typ-Zuweisungen
	 * @param refresh Flag ob Strukturelement aktualisiert werden sollen
	 */
	public void assignStructMembers(IDATreeItem treeitem, AssignMode mode, boolean refresh) {
		// Works only when the compare struct has children, is linked in the UI to an item with
		// children, and its compare object is assigned. Children that are already linked are
		// skipped, and each new link goes through assign, so it cascades further.
		if (treeitem instanceof IDACmpStructItem) {
			IDACmpStructItem structitem = (IDACmpStructItem) treeitem;
			if (structitem.hasChildren() && structitem.isAssigned()
					&& structitem.getAssignedItem().hasChildren()) {
				IFCmpObject cmpObject = (IFCmpObject) structitem.getCompareObject();
				if (!cmpObject.isAssigned()) {
					return;
				}
				// index starts at -1 and is increased before the skip check, so it stays equal to
				// the child's position even for skipped children.
				int index = -1;
				IDAIFStructureItem assignedStruct = (IDAIFStructureItem) structitem.getAssignedItem();
				IDATreeItem[] assignedChildren = assignedStruct.getChildren();
				for (IDATreeItem child : structitem.getChildren()) {
					index++;
					if (child.isAssigned()) {
						continue;
					}
					if (mode == AssignMode.POSITION) {
						if (index < assignedChildren.length) {
							assign((IDACmpTreeItem) child, (IDAIFTreeItem) assignedChildren[index]);
						}
					} else if (mode == AssignMode.GLOBALTYPE) {
						//Strukturen zuweisen
						//Hier wird der Globaltyp des zu zuweisenden Objektes genutzt, um die Zuweisung
						//vorzunehmen.
						IDACmpStructItem global = structitem.getGlobalType();
						if ((global == null) || !global.isAssigned()) {
							continue;
						}
						IDACmpTreeItem globalChild = global.getChild(child.getIDBObject().getName());
						if (globalChild == null || !globalChild.isAssigned()) {
							continue;
						}
						String assName = globalChild.getAssignedItem().getIDBObject().getName();
						IDAIFTreeItem assignedChild = assignedStruct.getChild(assName);
						if (assignedChild != null) {
							assign((IDACmpTreeItem) child, assignedChild);
						}
					} else {
						// NAME and any other mode pair a child with the first old child whose name
						// is exactly equal.
						for (IDATreeItem assignedchild : assignedChildren) {
							if (assignedchild.getIDBObject().getName()
									.equals(child.getIDBObject().getName())) {
								assign((IDACmpTreeItem) child, (IDAIFTreeItem) assignedchild);
								break;
							}
						}
					}
				}
				// One refresh of both whole trees covers every link made in the loop.
				if (refresh) {
					oldTree.refresh(true);
					newTree.refresh(true);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Weist die Enumeration zu
	 * @param treeitem Selektiertes Element
	 * @param mode Methode zum zuweisen
	 * @param refresh Flag ob Strukturelement aktualisiert werden sollen
	 */
	public void assignEnumMembers(IDATreeItem treeitem, AssignMode mode, boolean refresh) {
		// Needs an assigned compare enum with children, whose partner also has children and whose
		// compare object is an assigned IFEnum. Enumerators are linked directly on the items, so
		// no earlier link is removed and no single item is refreshed.
		if (treeitem instanceof IDACmpEnumItem
				&& ((IDACmpEnumItem) treeitem).hasChildren() && ((IDACmpEnumItem) treeitem).isAssigned()) {
			IDACmpEnumItem enumitem = (IDACmpEnumItem) treeitem;
			if (!enumitem.getAssignedItem().hasChildren()) {
				return;
			}
			if (!(enumitem.getCompareObject() instanceof IFEnum)) {
				return;
			}
			IFCmpObject cmpObject = (IFCmpObject) enumitem.getCompareObject();
			if (!cmpObject.isAssigned()) {
				return;
			}
			IDATreeItem[] assignedChildren = enumitem.getAssignedItem().getChildren();
			// Pairs in order for POSITION; currentindex grows only while old enumerators remain,
			// so surplus new ones stay unlinked.
			int currentindex = 0;
			for (IDATreeItem child : enumitem.getChildren()) {
				enumitem.getAssignedItem().getChildren();
				if (mode == AssignMode.POSITION) {
					if (currentindex < assignedChildren.length) {
						((IDACmpVariableItem) child)
								.assign((IDAIFVariableItem) assignedChildren[currentindex]);
						currentindex++;
					}
				} else {
					for (IDATreeItem assignedchild : ((IDACmpEnumItem) treeitem).getAssignedItem().getChildren()) {
						IFEnumValue value = (IFEnumValue) child.getIDBObject();
						IFEnumValue assignedValue = (IFEnumValue) assignedchild.getIDBObject();
						boolean doAssign = false;
						// NAME needs equal names. Any other mode needs both values computed and
						// equal: new RED = 1 pairs with old ROUGE = 1. The first match wins.
						if (mode == AssignMode.NAME) {
							doAssign = value.getName().equals(assignedValue.getName());
						} else {
							doAssign = ((value.getValueState() != IFEnumValue.ValueState.NOT_COMPUTED) &&
									(assignedValue.getValueState() != IFEnumValue.ValueState.NOT_COMPUTED) &&
							(value.getValue() == assignedValue.getValue()));
						}
						if (doAssign) {
							((IDACmpVariableItem) child)
									.assign((IDAIFVariableItem) assignedchild);
							break;
						}
					}
				}
			}
			if (refresh) {
				oldTree.refresh(true);
				newTree.refresh(true);
			}
		} else {
			return;
		}

	}

	/**
	 * The tree with keyboard focus, or null when neither has focus; every viewer override below
	 * then does nothing or returns null.
	 */
	public IDATreeViewer getCurrentTree() {
		IDATreeViewer currentTree = null;
		if (oldTree.getTree().isFocusControl()) {
			currentTree = oldTree;
		} else if (newTree.getTree().isFocusControl()) {
			currentTree = newTree;
		}
		return currentTree;
	}

	/**
	 * The protected AbstractTreeViewer method is called by reflection on the focused tree, and
	 * Method.invoke dispatches to any override. Accessibility is restored in finally; failures are
	 * printed and give null.
	 */
	@Override
	protected Widget doFindInputItem(Object element) {
		Widget result = null;
		TreeViewer currentTree = getCurrentTree();
		if (currentTree != null) {
			Method method = null;
			Boolean accessible = null;
			try {
				method = AbstractTreeViewer.class.getDeclaredMethod(
						"doFindInputItem", new Class[] { Object.class });
				accessible = method.isAccessible();
				method.setAccessible(true);
				result = (Widget) method
						.invoke(currentTree, new Object[] { element });
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (method != null && accessible != null) {
					method.setAccessible(accessible);
				}

			}
		}
		return result;
	}

	@Override
	protected Widget doFindItem(Object element) {
		// Same reflective forwarding as doFindInputItem, for finding the widget of an element in
		// the focused tree.
		Widget result = null;
		TreeViewer currentTree = getCurrentTree();
		if (currentTree != null) {
			Method method = null;
			Boolean accessible = null;
			try {
				method = AbstractTreeViewer.class.getDeclaredMethod(
						"doFindItem", new Class[] { Object.class });
				accessible = method.isAccessible();
				method.setAccessible(true);
				result = (Widget) method
						.invoke(currentTree, new Object[] { element });
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (method != null && accessible != null) {
					method.setAccessible(accessible);
				}

			}
		}

		return result;
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		// Forwards the item update, with fullMap boxed, to the focused tree; with no focus the
		// update is dropped.
		TreeViewer currentTree = getCurrentTree();
		if (currentTree != null) {
			Method method = null;
			Boolean accessible = null;
			try {
				method = AbstractTreeViewer.class.getDeclaredMethod(
						"doUpdateItem", new Class[] { Widget.class,
								Object.class, boolean.class });
				accessible = method.isAccessible();
				method.setAccessible(true);
				method.invoke(currentTree, new Object[] { item, element,
						Boolean.valueOf(fullMap) });
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (method != null && accessible != null) {
					method.setAccessible(accessible);
				}

			}
		}
	}

	@Override
	protected List getSelectionFromWidget() {
		// Returns the focused tree's selection list, or null with no focus or on a reflection
		// failure.
		List result = null;
		TreeViewer currentTree = getCurrentTree();
		if (currentTree != null) {
			Method method = null;
			Boolean accessible = null;
			try {
				method = AbstractTreeViewer.class.getDeclaredMethod(
						"getSelectionFromWidget", new Class[] {});
				accessible = method.isAccessible();
				method.setAccessible(true);
				result = (List) method.invoke(currentTree, new Object[] {});
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (method != null && accessible != null) {
					method.setAccessible(accessible);
				}

			}
		}
		return result;
	}

	@Override
	protected void internalRefresh(Object element) {
		// Refreshes only within the focused tree; the other tree is not touched.
		TreeViewer currentTree = getCurrentTree();
		if (currentTree != null) {
			Method method = null;
			Boolean accessible = null;
			try {
				method = AbstractTreeViewer.class.getDeclaredMethod(
						"internalRefresh", new Class[] { Object.class });
				accessible = method.isAccessible();
				method.setAccessible(true);
				method.invoke(currentTree, new Object[] { element });
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (method != null && accessible != null) {
					method.setAccessible(accessible);
				}

			}
		}
	}

	@Override
	public void reveal(Object element) {
		// Calls the public reveal directly; with no focused tree the call is ignored.
		TreeViewer tree = getCurrentTree();
		if (tree != null) {
			tree.reveal(element);
		}
	}

	@Override
	protected void setSelectionToWidget(List selection, boolean reveal) {
		// Applies the selection to the focused tree by reflection, passing reveal as a boxed
		// Boolean.
		TreeViewer currentTree = getCurrentTree();
		if (currentTree != null) {
			Method method = null;
			Boolean accessible = null;
			try {
				method = AbstractTreeViewer.class.getDeclaredMethod(
						"setSelectionToWidget", new Class[] { List.class,
								boolean.class });
				accessible = method.isAccessible();
				method.setAccessible(true);
				method.invoke(currentTree, new Object[] { selection,
						Boolean.valueOf(reveal) });
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (method != null && accessible != null) {
					method.setAccessible(accessible);
				}

			}
		}
	}

	@Override
	public Control getControl() {
		// May return null when neither tree has focus, so callers must check the result.
		TreeViewer tree = getCurrentTree();
		if (tree != null) {
			return tree.getControl();
		}
		return null;
	}

	public CompareView getView() {
		return fView;
	}

	public boolean isComplete() {
		// Both inputs must exist: before createModel, or after a null function, the result is
		// false.
		IDATreeItem oldRoot = (IDATreeItem)oldTree.getInput();
		IDATreeItem newRoot = (IDATreeItem)newTree.getInput();

		if ((oldRoot != null)&&(newRoot != null))
		{
			IDAAssignState oldState = oldRoot.getAssignState();
			IDAAssignState newState = newRoot.getAssignState();

			// A warning state, either not assigned or incomplete, on either root makes the
			// comparison incomplete; every other state counts as complete.
			if ((oldState == IDAAssignState.NOT_ASSIGNED_WARN)||(oldState == IDAAssignState.INCOMPLETE_WARN)||
					(newState == IDAAssignState.NOT_ASSIGNED_WARN)||(newState == IDAAssignState.INCOMPLETE_WARN))
				return false;
			return true;
		}
		return false;
	}

}
