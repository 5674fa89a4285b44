/*
 * Shows the variables and signals of the plot selected in another view as a checkable tree, and
 * lets the user hide signals, delete variables and change a variable's passing. registerListeners
 * connects the panel to the plot selection provider; each change there runs loadInput, which makes
 * the single selected PlotObject the tree's input. Check changes, the context menu and the Del key
 * change the model, mark the plot's root modified through SaveHelper and refresh the tree.
 * registerListeners must run before any of these handlers, because they use plotSelectionProvider
 * and plotViewer, which are only set there.
 */
package com.obbebex.tessy.views.plot.viewer.variables;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.helper.internal.SaveHelper;
import com.obbebex.tessy.views.plot.helper.internal.SelectionHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.VariableObject;
import com.obbebex.tessy.views.plot.viewer.api.IRefreshable;
import com.obbebex.tessy.views.plot.viewer.api.IViewHandler;
import com.obbebex.tessy.views.plot.viewer.api.IViewProvider;
import com.obbebex.ui.icons.common.Icon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

/**
 * Acts as ICheckable and ISelectionProvider by passing every call to the inner tree viewer, so
 * SelectionHelper.getSelectedVariables(this) reads the tree's own selection; it also listens to
 * its own tree's keys, mouse and check events.
 */
public class VariablesViewer extends Composite implements IViewHandler, ICheckable, ISelectionProvider,  ICheckStateListener, IRefreshable, KeyListener, MouseListener
{
    /**
     * A ContainerCheckedTreeViewer keeps parent and child checks in step: checking a variable
     * checks its signals, and a partly checked variable shows as grayed.
     */
    protected ContainerCheckedTreeViewer viewer;
    /**
     * Kept only to reach the shell that the popup menus are created on.
     */
    protected Composite                  parent;
    
    /**
     * Items are addressed by index in menuShown: 0 is the "Select Passing" cascade and 1 is
     * "Delete", so adding or reordering items changes which item gets enabled.
     */
    protected Menu                       menu;
    /**
     * Refreshed after a delete so the plot drawing also drops the removed variables.
     */
    protected IRefreshable               plotViewer;
    
    /**
     * Read to find the current plot, and written by handlePassing to make the views reload that
     * plot.
     */
    protected ISelectionProvider         plotSelectionProvider;
   
    
    /**
     * Every selection change of the plot provider reloads this tree's input.
     */
    protected ISelectionChangedListener  plotSelectionListener = new ISelectionChangedListener()
                                                              {
                                                                  @Override
                                                                  public void selectionChanged( SelectionChangedEvent event )
                                                                  {
                                                                      handlePlotSelection();
                                                                  }

                                                              };

 



    /**
     * create must run before createMenu, because the menu is attached to the tree that create
     * builds.
     */
    public VariablesViewer( Composite parent, int style )
    {
        super( parent, style );
        this.parent = parent;
        create();
        createMenu();
    }

    protected void create()
    {
        setLayout( new GridLayout() );

        Label label = new Label( this, SWT.NONE );
        label.setText( "Variables" );
        // The label's current font description is used as the registry key, and getBold returns
        // the bold variant that JFace keeps under that key.
        label.setFont( JFaceResources.getFontRegistry().getBold( label.getFont().toString() ) );
        label.setBackground( Display.getCurrent().getSystemColor( SWT.COLOR_WHITE ) );

        viewer = new ContainerCheckedTreeViewer( this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
        viewer.setContentProvider( new VariablesContentProvider() );
        viewer.setLabelProvider( new VariablesLabelProvider() );
        // The initial check marks come from the model, so reloading the input shows the current
        // visibility of each signal.
        viewer.setCheckStateProvider( new VariablesCheckStateProvider() );
        viewer.setSorter( new VariablesSorter() );
        viewer.getTree().setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL ) );
        // The panel listens to its own check events so that a click changes the visibility stored
        // in the model.
        viewer.addCheckStateListener( this );
        
        viewer.getTree().addKeyListener( this );
        
        viewer.getTree().addMouseListener( this );
        
        
    }
    
    /**
     * The menu is rebuilt in no way after creation; a menu listener only enables, disables and
     * marks its items each time the menu opens.
     */
    protected void createMenu()
    {
        menu = new Menu( parent.getShell(), SWT.POP_UP );
        viewer.getTree().setMenu( menu );

        // The submenu holds three radio items in the order IN, OUT, INOUT, which menuShown reaches
        // as indexes 0, 1 and 2.
        Menu passingSubMenu = new Menu( parent.getShell(), SWT.DROP_DOWN );

        MenuItem item = new MenuItem( passingSubMenu, SWT.RADIO );
        item.setText( IFPass.IN.name() );
        item.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                handlePassing( IFPass.IN );
            }
        } );

        item = new MenuItem( passingSubMenu, SWT.RADIO );
        item.setText( IFPass.OUT.name() );
        item.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                handlePassing( IFPass.OUT );
            }
        } );

        item = new MenuItem( passingSubMenu, SWT.RADIO );
        item.setText( IFPass.INOUT.name() );
        item.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                handlePassing( IFPass.INOUT );
            }
        } );

        item = new MenuItem( menu, SWT.CASCADE );
        item.setText( "Select Passing" );
        item.setMenu( passingSubMenu );
        // Disabled until menuShown decides from the current selection.
        item.setEnabled( false );

        item = new MenuItem( menu, SWT.NONE );
        item.setText( "Delete" );
        item.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                handleDelete();
            }
        } );
        item.setImage( Icon.DELETE.getImage() );
        item.setEnabled( false );

        menu.addMenuListener( new MenuAdapter()
        {
            public void menuShown( MenuEvent e )
            {
                // In read-only mode every item, the submenu cascade included, is disabled on each
                // opening.
                if ( PlotFactory.getInstance().isReadOnly() )
                {
                    for ( MenuItem item : menu.getItems() )
                    {
                        item.setEnabled( false );
                    }
                    return;
                }

                StructuredSelection selection = (StructuredSelection) getSelection();
                if ( ( selection == null ) || ( selection.size() == 0 ) )
                {
                    menu.getItem( 0 ).setEnabled( false );
                    menu.getItem( 1 ).setEnabled( false );
                    return;
                }

                // The menu acts on exactly one element; deleting several variables at once is
                // still possible with the Del key.
                if ( selection.size() != 1 )
                {
                    menu.getItem( 0 ).setEnabled( false );
                    menu.getItem( 1 ).setEnabled( false );
                    return;
                }

                Object firstElement = selection.getFirstElement();
                // Signal rows and anything else that is not a variable leave both entries
                // disabled.
                if ( firstElement instanceof VariableObject )
                {
                    menu.getItem( 1 ).setEnabled( true );

                    VariableObject selectedVariable = (VariableObject) firstElement;

                    IFPass ifPassing = selectedVariable.getPlotParameter().getIFObject().getPassing();
                    IFPass variablePassing = selectedVariable.getPassing();

                    // The cascade only opens when the interface object's passing is INOUT. For
                    // example, with interface passing INOUT and variable passing OUT, all three
                    // radios are enabled and OUT is shown as selected; with interface passing IN
                    // the cascade is disabled.
                    menu.getItem( 0 ).setEnabled( ifPassing == IFPass.INOUT );

                    Menu passingSubMenu = menu.getItem( 0 ).getMenu();
                    passingSubMenu.getItem( 0 ).setEnabled( ( ifPassing == IFPass.IN ) || ( ifPassing == IFPass.INOUT ) );
                    passingSubMenu.getItem( 1 ).setEnabled( ( ifPassing == IFPass.OUT ) || ( ifPassing == IFPass.INOUT ) );
                    passingSubMenu.getItem( 2 ).setEnabled( ( ifPassing == IFPass.INOUT ) );

                    // The radio marks are reset from the model on each opening, so they show the
                    // variable's stored passing rather than the last click.
                    passingSubMenu.getItem( 0 ).setSelection( variablePassing == IFPass.IN );
                    passingSubMenu.getItem( 1 ).setSelection( variablePassing == IFPass.OUT );
                    passingSubMenu.getItem( 2 ).setSelection( variablePassing == IFPass.INOUT );
                }
                else
                {
                    menu.getItem( 0 ).setEnabled( false );
                    menu.getItem( 1 ).setEnabled( false );
                }
            }
        } );

    }
    
    /**
     * Needs a selected plot and at least one selected variable. After the user confirms, it
     * removes each variable, then marks the plot's root modified and refreshes both this tree and
     * the plot viewer.
     */
    protected void handleDelete()
    {
        PlotObject plotObject = SelectionHelper.getSelectedPlot( plotSelectionProvider );
        if ( plotObject == null )
        {
            return;
        }

        VariableObject[] variableObjects = SelectionHelper.getSelectedVariables( this );
        if ( ( variableObjects == null ) || ( variableObjects.length == 0 ) )
        {
            return;
        }

        if ( !MessageDialog.openConfirm( getShell(), "Delete variables", "Do you really want to delete the selected variables?" ) )
        {
            return;
        }

        for ( VariableObject variableObject : variableObjects )
        {
            // Both removals are needed: the parameter leaves the plot itself, and the child leaves
            // the tree model that the content provider shows.
            plotObject.getPlot().removeParameter( variableObject.getPlotParameter() );
            plotObject.removeChild( variableObject );
        }

        SaveHelper.getInstance().setModified( plotObject.getRoot() );

        refresh();
        plotViewer.refresh();
    }
    
    /**
     * Works only on the first selected variable and does nothing when the passing is already the
     * requested one. Otherwise it updates the parameter's passing, flags the plot data as not
     * valid and marks the root modified.
     */
    protected void handlePassing( IFPass passing )
    {
        if ( passing == null )
        {
            return;
        }

        VariableObject[] variableObjects = SelectionHelper.getSelectedVariables( this );
        if ( ( variableObjects == null ) || ( variableObjects.length == 0 ) )
        {
            return;
        }

        VariableObject variableObject = variableObjects[0];

        IFPass currentPassing = variableObject.getPassing();
        if ( currentPassing == passing )
        {
            return; 
        }

        PlotObject plotObject = SelectionHelper.getSelectedPlot( plotSelectionProvider );
        if ( plotObject == null )
        {
            return;
        }

        plotObject.getPlot().updateParameter( variableObject.getPlotParameter(), passing );
        plotObject.setDataValid( false );

        SaveHelper.getInstance().setModified( plotObject.getRoot() );

        // Setting the same plot as the selection again notifies the provider's listeners,
        // plotSelectionListener among them, so that this tree and other views can reload the
        // changed plot.
        plotSelectionProvider.setSelection( new StructuredSelection( plotObject ) );
    }

    /**
     * Nothing to do here; the setup happens in the constructor and in registerListeners.
     */
    @Override
    public void init()
    {
    }
    
    /**
     * An empty plot selection clears the tree. A selection of several elements, or of one element
     * that is not a PlotObject, keeps the previous input. The cast assumes the provider returns a
     * StructuredSelection.
     */
    protected void loadInput()
    {
        StructuredSelection selection = (StructuredSelection) plotSelectionProvider.getSelection();
        if ( selection.size() == 0 )
        {
            viewer.setInput( null );
            return;
        }

        if ( selection.size() > 1 )
        {
            return;
        }

        Object firstElement = selection.getFirstElement();
        if ( !( firstElement instanceof PlotObject ) )
        {
            return;
        }

        PlotObject plotObject = (PlotObject) selection.getFirstElement();
        viewer.setInput( plotObject );
        refresh();
        
    }
    
    /**
     * Must be called once the provider is ready, since the listener and the plot viewer are taken
     * from it here.
     */
    @Override
    public void registerListeners( IViewProvider provider )
    {
        plotSelectionProvider = provider.getPlotSelectionProvider();
        plotSelectionProvider.addSelectionChangedListener( plotSelectionListener );
        plotViewer = provider.getPlotViewer();
        
    }
     
    /**
     * The ICheckable and ISelectionProvider methods below all forward to the inner viewer, so
     * listeners added here receive the tree's own events.
     */
    @Override
    public void addCheckStateListener( ICheckStateListener listener )
    {
        viewer.addCheckStateListener( listener );
    }

    @Override
    public boolean getChecked( Object element )
    {
        return viewer.getChecked( element );
    }

    @Override
    public void removeCheckStateListener( ICheckStateListener listener )
    {
        viewer.removeCheckStateListener( listener );
    }

    @Override
    public boolean setChecked( Object element, boolean state )
    {
        return viewer.setChecked( element, state );
    }

    @Override
    public void addSelectionChangedListener( ISelectionChangedListener listener )
    {
        viewer.addSelectionChangedListener( listener );
    }

    @Override
    public ISelection getSelection()
    {
        return viewer.getSelection();
    }

    @Override
    public void removeSelectionChangedListener( ISelectionChangedListener listener )
    {
        viewer.removeSelectionChangedListener( listener );
    }

    @Override
    public void setSelection( ISelection selection )
    {
        viewer.setSelection( selection );
    }

    
    protected void handlePlotSelection()
    {
        loadInput();
    }

    /**
     * Checking a variable sets all of its signals visible or hidden; checking a signal sets only
     * that signal. The model visibility changes even in read-only mode, and only the write-back to
     * the parameters is skipped there.
     */
    @Override
    public void checkStateChanged( CheckStateChangedEvent event )
    {
        Object element = event.getElement();
        boolean state = event.getChecked();
        if ( element instanceof VariableObject )
        {
            VariableObject object = (VariableObject) element;
            object.setAllVisible( state );

        }
        else if ( element instanceof SignalObject )
        {
            SignalObject object = (SignalObject) element;
            object.setVisible( state );
        }

        Object obj = viewer.getInput();
        if ( ( obj instanceof PlotObject ) && !PlotFactory.getInstance().isReadOnly() )
        {
            PlotObject plotObject = (PlotObject) obj;

            // Rebuilds, for every parameter, the set of signal types that are now visible. It
            // reads all signal objects of the plot, not only the one that was clicked.
            Map<PlotParameter, Set<SignalType>> signalsSet = new HashMap<PlotParameter, Set<SignalType>>();
            for ( SignalObject signalObject : plotObject.getSignalObjects() )
            {
                // The cast assumes that every signal's parent in the model is a variable.
                VariableObject variableObject = (VariableObject) signalObject.getParent();
                PlotParameter parameter = variableObject.getPlotParameter();

                Set<SignalType> set = signalsSet.get( parameter );
                // The set is created before the visibility test, so a parameter whose signals are
                // all hidden still gets an empty set written rather than keeping its old types.
                // For example, with signals A and B and only A visible, the parameter receives
                // just A's type.
                if ( set == null )
                {
                    set = new HashSet<SignalType>();
                    signalsSet.put( parameter, set );
                }
                if ( signalObject.getVisible() )
                {
                    set.add( signalObject.getSignal().getType() );
                }
            }

            for ( Map.Entry<PlotParameter, Set<SignalType>> entry : signalsSet.entrySet() )
            {
                PlotParameter parameter = entry.getKey();
                Set<SignalType> set = entry.getValue();
                parameter.setSignalTypes( set );
            }
            SaveHelper.getInstance().setModified( plotObject.getRoot() );
        }
        // Runs in read-only mode too, so the grayed and checked marks of parent rows follow the
        // changed model.
        refresh();
    }

   
    public TreeViewer getViewer()
    {
        return viewer;
    }
    
    /**
     * After the refresh, expandAll creates an item for every element, and setExpandedElements then
     * restores the expansion captured before. Drawing is turned off to hide the briefly fully
     * expanded tree, and the finally block turns it back on even if an exception is thrown.
     */
    @Override
    public void refresh()
    {
       
        viewer.refresh();
        viewer.getTree().setRedraw( false );
        try
        {
            Object[] expandedObjects = viewer.getExpandedElements();
            viewer.expandAll();
            viewer.setExpandedElements( expandedObjects );
        }
        finally
        {
            viewer.getTree().setRedraw( true );
        }
       
    }

    /**
     * Del runs the same confirmed delete as the menu entry; read-only mode ignores all keys.
     */
    @Override
    public void keyPressed(KeyEvent e)
    {
        if ( PlotFactory.getInstance().isReadOnly() )
        {
            return;
        }
        
        switch ( e.keyCode )
        {
            case SWT.DEL:
            {
                handleDelete();
                break;
            }
        }
        
        
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
       
        
    }

    @Override
    public void mouseDoubleClick(MouseEvent e)
    {
        // do nothing        
    }

    /**
     * Only the left button clears the selection, so a right click that opens the menu keeps it.
     */
    @Override
    public void mouseDown(MouseEvent e)
    {
        if (e.button != 1)
        {
            return;
        }
        Point point = new Point(e.x, e.y);
        // A second probe 50 pixels to the right counts a click left of an item's text, such as in
        // the indent area, as a hit on that row. A click below the last row misses both probes and
        // clears the selection.
        Point secondPoint = new Point(e.x +50, e.y);
        Tree tree = viewer.getTree();
        if (( tree.getItem(point) == null  ) &&  ( tree.getItem(secondPoint) == null))
        {
            setSelection( new StructuredSelection() );    // wir haben keine Node getroffen
        }
    }

    @Override
    public void mouseUp(MouseEvent e)
    {
        
    }

    
  
}
