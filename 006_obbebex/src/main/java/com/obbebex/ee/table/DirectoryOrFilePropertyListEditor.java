/*
 * Lets a table cell hold a comma-separated list of directories or files and edits that list in a
 * modal dialog, not in place. getTableCellEditorComponent records the row's key, the owning
 * property object and the property, then returns a label. When the table adds that label,
 * ancestorAdded queues beginEdit, which runs the Editor dialog and then either stores the joined
 * list and stops editing or cancels. The dialog splits the current value into list rows and
 * changes them through actions shared by buttons, keys and a right-click menu. Paths from the
 * chooser are collapsed through the property set before they are stored, and fLastDirectory
 * carries the chooser's position from one dialog to the next.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.gui.EEApplication;
import com.obbebex.ee.model.PropertyTableModel;
import com.obbebex.ee.property.DirectoryProperty;
import com.obbebex.ee.property.FileProperty;
import com.obbebex.ee.property.NumberProperty;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.tessy.library.CompilerOptions;
import com.obbebex.tessy.library.FileChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
public class DirectoryOrFilePropertyListEditor extends AbstractCellEditor implements TableCellEditor, AncestorListener
{
   /////////////////////////
   // M E M B E R S
   /////////////////////////
   private boolean fSelectDirectory;
   /**
    * The only component the table ever receives from this editor; its ancestor listener is what
    * opens the dialog.
    */
   private JLabel fLabel;
   private PropertyObject fPropertyObject;
   private Property fProperty;
   /**
    * Value reported by getCellEditorValue: cleared at the start of every beginEdit and set only
    * when the dialog is accepted.
    */
   private String fValueList;
   private String fPropertyName;
   /**
    * Where the chooser starts when no existing entry applies; set on first use and updated after
    * each successful choice.
    */
   private File fLastDirectory;

   /////////////////////////
   // M E T H O D S
   /////////////////////////
   public DirectoryOrFilePropertyListEditor(boolean selectDirectory)
   {
      super();
      // Chooses directory or file mode for the chooser and the dialog title.
      fSelectDirectory = selectDirectory;
      fLabel = new JLabel();
      fLabel.setOpaque(true);
      // Because of this listener, beginEdit runs each time the table places the label into its
      // hierarchy, that is, each time editing starts.
      fLabel.addAncestorListener(this);
   }

   @Override
   public Object getCellEditorValue()
   {
      return fValueList;
   }

   @Override
   public boolean isCellEditable(EventObject e)
   {
      // A mouse starts editing only from the second click on (click count 1 returns false); key
      // and programmatic starts are always accepted.
      if (e instanceof MouseEvent)
         return ((MouseEvent) e).getClickCount() >= 2;
      return true;
   }

   @Override
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
   {
      // The key and property object stored here are read later by beginEdit, so this method must
      // run before the deferred beginEdit.
      fPropertyName = ((PropertyTableModel)table.getModel()).getKey(row);
      fPropertyObject = ((PropertyTableModel)table.getModel()).getPropertyObject();
      // Only DirectoryProperty or FileProperty values get an editor; for anything else null is
      // returned after the name and object fields have already been updated.
      if (value instanceof DirectoryProperty)
         fProperty = (Property)value;
      else if (value instanceof FileProperty)
         fProperty = (Property)value;
      else
         return null;

      fLabel.setText(value.toString());
      if (isSelected)
      {
         fLabel.setBackground(table.getSelectionBackground());
         fLabel.setForeground(table.getSelectionForeground());
      }
      else
      {
         fLabel.setBackground(table.getBackground());
         fLabel.setForeground(table.getForeground());
      }
      String key = ((PropertyTableModel)table.getModel()).getKey(row);
      // The font comes from DefaultProperyRenderer; when that lookup yields null, the second
      // overload derives one from the label's current font.
      Font font = DefaultProperyRenderer.getFont(fPropertyObject, fProperty, key);
      if (font == null)
         font = DefaultProperyRenderer.getFont(fLabel.getFont(), fPropertyObject, fProperty, key);
      fLabel.setFont(font);

      return fLabel;
   }

   @Override
   public void ancestorAdded(AncestorEvent event)
   {
      // Deferred so that the modal dialog opens after the table has finished installing the
      // editor, not inside the add notification.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            beginEdit();
         }
      });
   }

   @Override
   public void ancestorMoved(AncestorEvent event)
   {
   }

   @Override
   public void ancestorRemoved(AncestorEvent event)
   {
   }

   /**
    * Blocks in the modal dialog. On OK the joined string is stored before fireEditingStopped, so a
    * table that reads getCellEditorValue then gets the new list. On cancel the cleared null is
    * never handed out as a value.
    */
   public void beginEdit()
   {
      Editor editor = new Editor(EEApplication.getFrame(), fPropertyName, fPropertyObject, fProperty);
      fValueList = null;
      if (editor.execute())
      {
         fValueList = editor.getList();
         fireEditingStopped();
      }
      else
      {
         fireEditingCanceled();
      }
   }

   /////////////////////////
   // S U B C L A S S E S
   /////////////////////////
   class Editor extends JDialog implements ListSelectionListener
   {
      /**
       * Stays 0 unless the property is "Compiler Includes" and the object's "Compiler Id" property
       * is a NumberProperty holding a Long; a positive value enables Edit as Text.
       */
      private long fCompilerId = 0;

      private JButton fOK;
      private JButton fCancel;
      private JButton fAdd;
      private JButton fRemove;
      private JButton fReplace;
      private AbstractAction fOKAction;
      private AbstractAction fCancelAction;
      private AbstractAction fAddAction;
      private AbstractAction fRemoveAction;
      private AbstractAction fReplaceAction;
      private AbstractAction fMoveUpAction;
      private AbstractAction fMoveDownAction;
      private AbstractAction fEditAsTextAction;
      private PropertyObject fPropertyObject;
      private Property fProperty;
      /**
       * Edit as Text replaces this list's model outright, so code fetches the current model
       * through getListModel instead of keeping a reference.
       */
      JList fList;
      /**
       * Null means cancelled; OK sets a string, which is empty when the list has no non-empty
       * rows.
       */
      String fResult;

      public Editor(Frame frame, String propertyName, PropertyObject propertyObject, Property property)
      {
         super(frame, "", true);
         fPropertyObject = propertyObject;
         fProperty = property;

         String title = "";
         if (fSelectDirectory)
            title = "Edit Directory List";
         else
            title = "Edit File List";
         super.setTitle(title);

         // Determine compiler ID for better "Edit as Text" representation
         if (propertyName.equals("Compiler Includes"))
         {
            Property compilerProp = fPropertyObject.getProperties().get("Compiler Id");
            if (compilerProp instanceof NumberProperty)
            {
               Object v = compilerProp.getValue();
               if (v instanceof Long)
                  fCompilerId = (Long)v;
            }
         }

         // Actions must exist before setupControls binds buttons and keys to them;
         // valueChanged(null) then sets the first enable state from the preselected row.
         setupActions();
         setupControls();

         setLocationRelativeTo(frame);
         valueChanged(null);
      }

      /** Shows the modal editor and returns true, if the user accepted
       *  his edits via the OK button. You can retrieve the edited value
       *  via getList() in this case */
      boolean execute()
      {
         // Queued before the modal setVisible blocks, so it runs on the event thread while the
         // dialog is up.
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               Editor.this.setResizable(false);
            }
         });
         // Modal: returns only after OK or Cancel hides the dialog, and dispose then frees it,
         // since each edit builds a new dialog.
         setVisible(true);
         dispose();
         return fResult != null;
      }

      String getList()
      {
         return fResult;
      }

      private void setupActions()
      {
         fOKAction = new AbstractAction("OK")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // Joins non-empty rows with commas, for example rows "a", "", "b" give "a,b". An
               // empty list gives "" rather than null, so it still counts as accepted.
               DefaultListModel model = getListModel();
               int size = model.size();

               // join the list entries to a comma separated value
               StringBuilder b = new StringBuilder();
               for (int j=0; j<size; j++)
               {
                  String s = model.getElementAt(j).toString();

                  if (s.length() == 0)
                     continue;
                  if (b.length() > 0)
                     b.append(",");
                  b.append(s);
               }
               fResult = b.toString();
               setVisible(false);
            }
         };

         fCancelAction = new AbstractAction("Cancel")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               fResult = null;
               setVisible(false);
            }
         };

         fAddAction = new AbstractAction("Add Includepath")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               DefaultListModel model = getListModel();
               String dir = selectDirectoryOrFile(false);
               if (dir == null)
                  return;
               // Collapsed before the duplicate check, so duplicates are compared in collapsed
               // form; a path already present is silently skipped.
               dir = fPropertyObject.getProperties().collapse("$File Or Directory", dir);

               if (!model.contains(dir))
                  model.addElement(dir);
               fList.requestFocus();
            }
         };
         // The Insert key, later bound into the list's input map.
         fAddAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));

         fRemoveAction = new AbstractAction("Remove Includepath")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // After the removal the same index stays selected, or the previous one if the last
               // row went: with 3 rows, removing index 2 selects index 1. Removing the only row
               // gives index -1, and the method returns before the focus request.
               DefaultListModel model = getListModel();
               int index = fList.getSelectedIndex();
               if (index >= 0)
               {
                  model.remove(index);
                  if (index >= model.size())
                  {
                     --index;
                     if (index < 0)
                        return;
                  }
                  fList.setSelectedIndex(index);
               }
               fList.requestFocus();
            }
         };
         fRemoveAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

         fReplaceAction = new AbstractAction("Replace Includepath")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               DefaultListModel model = getListModel();
               // Passing true makes the chooser start at the selected entry when that path exists
               // on disk.
               String dir = selectDirectoryOrFile(true);
               if (dir == null)
                  return;
               dir = fPropertyObject.getProperties().collapse("$File Or Directory", dir);

               // If the chosen path is already listed, nothing changes and the old entry stays.
               // Replace relies on a selected row; valueChanged enables it only while one exists.
               if (!model.contains(dir))
               {
                  int index = fList.getSelectedIndex();
                  model.remove(index);
                  model.add(index, dir);
                  fList.setSelectedIndex(index);
               }
            }
         };

         fMoveUpAction = new AbstractAction("Move Includepath Up")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               DefaultListModel model = getListModel();
               int index = fList.getSelectedIndex();
               // Nothing happens at the top row or with no selection (index -1).
               if (index > 0)
               {
                  Object temp = model.remove(index);
                  --index;
                  model.add(index, temp);
                  fList.setSelectedIndex(index);
               }
            }
         };
         // Shift+Up; Shift+Down below does the same for moving down.
         fMoveUpAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK));

         fMoveDownAction = new AbstractAction("Move Includepath Down")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               DefaultListModel model = getListModel();
               int index = fList.getSelectedIndex();
               if (index < model.size()-1)
               {
                  // Removes the row and reinserts it one place lower, then reselects it so the key
                  // can be pressed again.
                  Object temp = model.remove(index);
                  ++index;
                  model.add(index, temp);
                  fList.setSelectedIndex(index);
               }
            }
         };
         fMoveDownAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK));

         fEditAsTextAction = new AbstractAction("Edit as Text")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // Copies the rows into a plain list so CompilerOptions can render them as text for
               // the current compiler id.
               ListModel listmodel = getListModel();
               List includePaths = new ArrayList();

               int z = fList.getModel().getSize();
               for (int i=0; i<z; ++i)
                  includePaths.add(listmodel.getElementAt(i));

               String includePathsText = CompilerOptions.getIncludeListAsText(fCompilerId, includePaths);
               TextEditor editor = new TextEditor(Editor.this, includePathsText);
               if (editor.execute())
               {
                  List result = editor.getList();
                  int size = result.size();
                  DefaultListModel model = new DefaultListModel();

                  for (int i=0; i<size; ++i)
                  {
                     // Each parsed entry is trimmed; blanks are dropped, the rest collapsed and
                     // deduplicated exactly as in Add.
                     String s = result.get(i).toString().trim();
                     if (s.length() > 0)
                     {
                        s = fPropertyObject.getProperties().collapse("$File Or Directory", s);

                        if (!model.contains(s))
                           model.addElement(s);
                     }
                  }
                  // The new model replaces the old one only after the text dialog succeeds; it is
                  // a DefaultListModel, so the cast in getListModel still holds.
                  fList.setModel(model);
                  if (model.size() > 0)
                  {
                     fList.setSelectedIndex(0);
                     fList.requestFocus();
                  }
               }
            }
         };
      }

      private void setupControls()
      {
         getContentPane().setLayout(new BorderLayout(5, 5));

         // build list
         String s = fProperty.getValue().toString();
         // Example: "a, b,,c" splits to "a", " b", "", "c", and after trimming and dropping blanks
         // the list is a, b, c. getValue must not return null here.
         String[] temp = s.split(",");
         DefaultListModel model = new DefaultListModel();
         for (int i=0; i<temp.length; i++)
         {
            String item = temp[i].trim();
            if (item.length() > 0)
               model.addElement(item);
         }

         fList = new JList(model) {
            @Override
            public void processMouseEvent(MouseEvent e)
            {
               // A right press selects the row under the pointer and opens the popup; every other
               // mouse event goes through normal processing.
               if (e.getID() == MouseEvent.MOUSE_PRESSED
               && SwingUtilities.isRightMouseButton(e))
               {
                  final Point p = e.getPoint();
                  int index = locationToIndex(p);
                  // locationToIndex returns -1 for an empty list; this check keeps that from
                  // reaching setSelectedIndex.
                  if (index >= 0 && index < getModel().getSize())
                     setSelectedIndex(index);
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        // The point is converted from list to dialog coordinates because the menu
                        // is shown with the dialog as its invoker.
                        Point p1 = SwingUtilities.convertPoint(fList, p, Editor.this);
                        showPopupMenu(p1.x, p1.y);
                     }
                  });
               } else
                  super.processMouseEvent(e);
            }
         };
         fList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         fList.addListSelectionListener(this);
         fList.getActionMap().put("addPath", fAddAction);
         // These bindings sit in the list's focused input map, so the shortcuts work only while
         // the list has focus; Add and Remove give focus back to it for that reason.
         fList.getInputMap().put((KeyStroke) fAddAction.getValue(Action.ACCELERATOR_KEY), "addPath");
         fList.getActionMap().put("removePath", fRemoveAction);
         fList.getInputMap().put((KeyStroke) fRemoveAction.getValue(Action.ACCELERATOR_KEY), "removePath");
         fList.getActionMap().put("movePathUp", fMoveUpAction);
         fList.getInputMap().put((KeyStroke) fMoveUpAction.getValue(Action.ACCELERATOR_KEY), "movePathUp");
         fList.getActionMap().put("movePathDown", fMoveDownAction);
         fList.getInputMap().put((KeyStroke) fMoveDownAction.getValue(Action.ACCELERATOR_KEY), "movePathDown");

         JScrollPane pane = new JScrollPane(fList);

         fOK = new JButton(fOKAction);
         fCancel = new JButton(fCancelAction);
         fAdd = new JButton(fAddAction);
         fRemove = new JButton(fRemoveAction);
         fReplace = new JButton(fReplaceAction);

         // Only the button texts are shortened; the popup menu items keep the full action names.
         fAdd.setText("Add");
         fRemove.setText("Remove");
         fReplace.setText("Replace");

         JPanel button1Panel = new JPanel(new BorderLayout(0, 4));
         button1Panel.add(fOK, BorderLayout.NORTH);
         button1Panel.add(fCancel, BorderLayout.CENTER);

         JPanel button2Panel = new JPanel(new BorderLayout(0, 4));
         button2Panel.add(fAdd, BorderLayout.NORTH);
         button2Panel.add(fRemove, BorderLayout.CENTER);
         button2Panel.add(fReplace, BorderLayout.SOUTH);

         JPanel rightPanel = new JPanel(new BorderLayout(0, 10));
         rightPanel.add(button1Panel, BorderLayout.NORTH);
         rightPanel.add(button2Panel, BorderLayout.SOUTH);

         JPanel centerPanel = new JPanel(new BorderLayout(0, 2));
         centerPanel.add(pane, BorderLayout.CENTER);

         JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
         contentPanel.add(rightPanel, BorderLayout.NORTH);

         getContentPane().add(centerPanel, BorderLayout.CENTER);
         getContentPane().add(contentPanel, BorderLayout.EAST);

         centerPanel.setBorder(new EmptyBorder(8, 4, 4, 4));
         contentPanel.setBorder(new EmptyBorder(8, 0, 8, 4));

         // Enter in the dialog triggers OK.
         getRootPane().setDefaultButton(fOK);

         if (model.size() > 0)
            fList.setSelectedIndex(0);
         pack();
         // Overrides the packed size with a fixed 500 by 350.
         setSize(500, 350);
      }

      private void showPopupMenu(int _x, int _y)
      {
         JPopupMenu menu = new JPopupMenu();
         JMenuItem mi;
         mi = new JMenuItem(fAddAction);
         menu.add(mi);
         mi = new JMenuItem(fRemoveAction);
         menu.add(mi);
         mi = new JMenuItem(fReplaceAction);
         menu.add(mi);
         menu.addSeparator();
         mi = new JMenuItem(fMoveUpAction);
         menu.add(mi);
         mi = new JMenuItem(fMoveDownAction);
         menu.add(mi);
         // Edit as Text is offered only when a positive compiler id was found.
         if (fCompilerId > 0)
         {
            menu.addSeparator();
            mi = new JMenuItem(fEditAsTextAction);
            menu.add(mi);
         }
         menu.show(this, _x, _y);
      }

      private DefaultListModel getListModel()
      {
         return (DefaultListModel) fList.getModel();
      }

      private String getSelectedValue()
      {
         Object selValObj = fList.getSelectedValue();
         if (selValObj == null)
            return null;
         else
            return selValObj.toString();
      }

      /**
       * Start location, in order: the selected entry expanded through the property set if it
       * exists on disk (only when selectExisting), otherwise fLastDirectory, which on first use is
       * set from the expanded "$(PROGRAMFILES)". Returns the chosen absolute path, or null on
       * cancel.
       */
      private String selectDirectoryOrFile(boolean selectExisting)
      {
         boolean b = false;
         String dirInitial = null;
         File fileInitial = null;
         File dirSelected = null;
         String s = null;
         FileChooser fileChooser = new FileChooser(this);

         if (selectExisting)
            s = getSelectedValue();
         if (s != null)
         {
            s = fPropertyObject.getProperties().expand("$File Or Directory$", s);
            File dir = new File(s);
            if (dir.exists())
               fileInitial = dir;
         }

         if (fileInitial == null)
         {
            if (fLastDirectory == null)
               fLastDirectory = new File(fPropertyObject.getProperties().expand("$Program Files$", "$(PROGRAMFILES)"));
            fileInitial = fLastDirectory;
         }
         dirInitial = fileInitial.getAbsolutePath();

         if (fSelectDirectory)
            b = fileChooser.chooseDirectory("Select Directory", dirInitial);
         else
            b = fileChooser.chooseFile("Select File", dirInitial);

         if (b)
         {
            dirSelected = fileChooser.getSelectedFile();
            // Directory mode remembers the parent so the next chooser opens beside the chosen
            // folder; file mode remembers the chosen file itself.
            if (fSelectDirectory)
            {
               fLastDirectory = dirSelected.getParentFile();
            }
            else
               fLastDirectory = dirSelected;
            s = dirSelected.getAbsolutePath();
         }
         else
            s = null;
         return s;
      }

      @Override
      public void valueChanged(ListSelectionEvent e)
      {
         // Called from the constructor with null and on each selection change. With 3 rows, index
         // 0 disables Up and enables Down; with 1 row both are disabled. Add is never disabled.
         boolean selected = null != getSelectedValue();
         fRemoveAction.setEnabled(selected);
         fReplaceAction.setEnabled(selected);
         if (selected)
         {
            // move up/down actions
            int size = getListModel().getSize();
            int index = fList.getSelectedIndex();
            if (index == 0)
               fMoveUpAction.setEnabled(false);
            else
               fMoveUpAction.setEnabled(true);
            if (index == size-1)
               fMoveDownAction.setEnabled(false);
            else
               fMoveDownAction.setEnabled(true);
         }
         else
         {
            fMoveUpAction.setEnabled(false);
            fMoveDownAction.setEnabled(false);
         }
      }

      /////////////////////////
      // S U B C L A S S E S
      /////////////////////////
      private class TextEditor extends JDialog
      {
         private JTextArea fText;
         private JButton fOK;
         private JButton fCancel;
         /**
          * Stays null until OK gets a parsed list, so execute reports cancel otherwise.
          */
         private List fResult;

         public TextEditor(JDialog owner, String includePathsText)
         {
            super(owner, "", true);
            super.setTitle("Edit Includepath List");
            setupControls(includePathsText);
            setLocationRelativeTo(owner);
         }

         private void setupControls(String text)
         {
            getContentPane().setLayout(new BorderLayout(5, 5));

            fText = new JTextArea(text);
            JScrollPane pane = new JScrollPane(fText);

            fOK = new JButton();
            fCancel = new JButton();

            fOK.setAction(new AbstractAction("OK")
            {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                  actionOK();
               }
            });
            fCancel.setAction(new AbstractAction("Cancel")
            {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                  actionCancel();
               }
            });

            JPanel button1Panel = new JPanel(new BorderLayout(0, 4));
            button1Panel.add(fOK, BorderLayout.NORTH);
            button1Panel.add(fCancel, BorderLayout.CENTER);

            JPanel centerPanel = new JPanel(new BorderLayout(0, 2));
            centerPanel.add(pane, BorderLayout.CENTER);

            JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
            contentPanel.add(button1Panel, BorderLayout.NORTH);

            getContentPane().add(centerPanel, BorderLayout.CENTER);
            getContentPane().add(contentPanel, BorderLayout.EAST);

            centerPanel.setBorder(new EmptyBorder(8, 4, 4, 4));
            contentPanel.setBorder(new EmptyBorder(8, 0, 8, 4));

            pack();
            setSize(480, 350);
         }

         /** Shows the modal editor and returns true, if the user accepted
          *  his edits via the OK button. You can retrieve the edited value
          *  via getList() in this case */
         boolean execute()
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  TextEditor.this.setResizable(false);
               }
            });
            setVisible(true);
            dispose();
            return fResult != null;
         }

         List getList()
         {
            return fResult;
         }

         private void actionOK()
         {
            String text = fText.getText().trim();
            // CompilerOptions returns either a parsed List or an error String. On a String the
            // message is shown and the dialog stays open for correction; any other result closes
            // it with fResult still null, which execute reports as cancel.
            Object result = CompilerOptions.getIncludeList(fPropertyObject.getProperties().asList(), fCompilerId, text);
            if (result instanceof List)
               fResult = (List) result;
            else if (result instanceof String)
            {
               JOptionPane.showMessageDialog(this, (String) result, "Edit Includepath List", JOptionPane.ERROR_MESSAGE);
               return;
            }
            setVisible(false);
         }

         private void actionCancel()
         {
            fResult = null;
            setVisible(false);
         }
      }
   }
}
