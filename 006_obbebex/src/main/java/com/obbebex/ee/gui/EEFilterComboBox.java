/*
 * Combo box that chooses which filter the environment tree applies. Index 0 means no filter, and
 * indexes 1 to 3 map to fDefaultFilter[0] to fDefaultFilter[2]; addFileFilter appends a fifth
 * "File" entry backed by fDefaultFilter[3]. Once that fifth entry exists, the action listener
 * either rebuilds the File filter from the configuration (index 4) or adds the model's
 * configuration section and enables the tree's configuration file. It then hands the chosen filter
 * to the tree.
 */
package com.obbebex.ee.gui;

import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.ConfigurationFileFilter;
import com.obbebex.ee.model.DefaultTreeFilter;
import com.obbebex.ee.model.EnvironmentTreeModel;
import com.obbebex.ee.model.TreeFilter;
import com.obbebex.ee.property.PropertyObject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.tree.DefaultMutableTreeNode;

public class EEFilterComboBox extends JComboBox {
   /**
    * Slot i holds the filter for combo item i + 1; slot 3 is filled only by addFileFilter or by
    * the listener.
    */
   private TreeFilter[]   fDefaultFilter;
   private ActionListener fListener;
   
   public EEFilterComboBox() {
      createFilter();
      
      addItem("Show All");
      addItem("Hide Disabled");
      addItem("Hide Inactive Environments");
      addItem("Hide Disabled And Inactive");
      
      addActionListener(fListener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
         int            index = getSelectedIndex();
         TreeFilter     filter = null;
         EETree         tree = EEApplication.getFrame().getTree();
         
         if (index > 0) {
            // For example, "Hide Inactive Environments" (index 2) picks fDefaultFilter[1], and
            // "Show All" (index 0) leaves filter null, which removes filtering.
            filter = fDefaultFilter[index-1];
         }
          
         // Five items is the state after addFileFilter has added "File".
         if (getItemCount() == 5) {
            EnvironmentTreeModel   model = (EnvironmentTreeModel) tree.getModel();
            
            if (index == 4) {
               // Each time "File" is chosen, a new ConfigurationFileFilter is built from the
               // environments in the configuration's FILE section and stored back in slot 3.
               fDefaultFilter[3] = filter = new ConfigurationFileFilter(Configuration.getSharedInstance().getEnvironments(Configuration.Section.FILE));
            } else {
               model.addConfigurationSection();
               tree.enableConfigurationFile();
            }
         }
         
         tree.setFilter(filter);
      }
      });
   }
   
   public void addFileFilter(TreeFilter filter) {
      // setSelectedIndex fires the action listener, which with five items replaces this filter
      // with a new ConfigurationFileFilter.
      fDefaultFilter[3] = filter;
      addItem("File");
      setSelectedIndex(4);     // File will always be last
   }

   /**
    * Preferred, minimum and maximum sizes are all a fixed 180x20, so layouts can neither stretch
    * nor shrink the box.
    */
   public Dimension getPreferredSize() { return new Dimension(180, 20); }
   public Dimension getMaximumSize() { return getPreferredSize(); }
   public Dimension getMinimumSize() { return getPreferredSize(); }

   /**
    * Each filter first applies DefaultTreeFilter's shared instance. It then hides nodes whose
    * PropertyObject is disabled, inactive, or either, and keeps every other node.
    */
   private void createFilter() {
      fDefaultFilter = new TreeFilter[4];
      
      // Hide Disabled
      fDefaultFilter[0] = new TreeFilter() {
            public boolean isFiltered(Object object) {
              // Hide disabled environments or templates or settings
              if (DefaultTreeFilter.getSharedInstance().isFiltered(object))
                 return true;
              
              if (object instanceof DefaultMutableTreeNode) {
                   Object userObject = ((DefaultMutableTreeNode) object).getUserObject();
                   
                   if (userObject instanceof PropertyObject)
                       return !((PropertyObject) userObject).getEnabled();
              }
                
              return false;
            }
        };
  
      // Hide Inactive Environments
      fDefaultFilter[1] = new TreeFilter() {
            public boolean isFiltered(Object object) {
               // Hide inactive environments or templates or settings
               if (DefaultTreeFilter.getSharedInstance().isFiltered(object))
              	   return true;
              
               if (object instanceof DefaultMutableTreeNode) {
                   Object userObject = ((DefaultMutableTreeNode) object).getUserObject();
                   
                   if (userObject instanceof PropertyObject)
                       return !((PropertyObject) userObject).getActive();
               }
                
              return false;
            }
          };
  
      // Hide Disabled and Inactive
      fDefaultFilter[2] = new TreeFilter() {
            public boolean isFiltered(Object object) {
               // Hide disabled or inactive environments
               if (DefaultTreeFilter.getSharedInstance().isFiltered(object))
            	   return true;
              
               if (object instanceof DefaultMutableTreeNode) {
                   Object userObject = ((DefaultMutableTreeNode) object).getUserObject();
                   
                   if (userObject instanceof PropertyObject)
                       return (!((PropertyObject) userObject).getEnabled() || !((PropertyObject) userObject).getActive());
               }
               
             return false;
            }
        };
   }

}
