package com.obbebex.ite.ui.views.memento;

import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.service.Services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import java.util.Base64;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IMemento;

/**
 * Plugin memento that stores a TreeViewers state globally in the session.
 */
public abstract class TreeViewerMemento
{
   /**
    * Current Tessy project.
    */
   private Project project;

   /**
    * Map with viewer states.
    */
   private final TreeViewerStateMap viewerStates = new TreeViewerStateMap();

   /**
    * Loads the stored viewer states from the specified memento.
    * 
    * @param memento
    *           Memento to read from.
    */
   public final void load(IMemento memento)
   {
      if (memento == null) {
         return;
      }

      String string = memento.getString(getMementoId());
      if (string == null) {
         return;
      }

      TreeViewerStateMap statesFromSession = stringToMap(string);
      if (statesFromSession != null) {
         viewerStates.putAll(statesFromSession);
      }
   }



   /**
    * Writes the viewer states into the specified memento.
    * 
    * @param memento
    *           Memento to write to.
    */
   public final void save(IMemento memento)
   {
      if (memento == null) {
         return;
      }

      String string = mapToString(viewerStates);
      if (string != null) {
         memento.putString(getMementoId(), string);
      }
   }



   /**
    * Restores the stored state for given state ID.
    * 
    * @param viewer
    *           The viewer to receive the state if available.
    * @param stateId
    *           Unique identifying of the state.
    */
   public final void restoreState(TreeViewer viewer, Object stateId)
   {
      if (viewer == null) {
         return;
      }
      String id = getStateId(stateId);
      if (id == null) {
         return;
      }
      TreeViewerState state = getState(id);
      state.restore(viewer);
   }



   /**
    * Saves current state in the specified viewer to the specified stateId.
    * 
    * @param viewer
    *           Viewer to inspect.
    * @param stateId
    *           Key under which the state is stored.
    */
   public final void saveState(TreeViewer viewer, Object stateId)
   {
      if (viewer == null) {
         return;
      }
      String id = getStateId(stateId);
      if (id == null) {
         return;
      }
      TreeViewerState state = getState(id);
      state.save(viewer);
   }



   /**
    * Returns a TreeViewerState instance for the specified id. If no instance
    * for the specified id exists yet, a new instance is automatically created
    * and added to the map.
    * 
    * @param stateId
    *           Unique identifier of the state.
    * @return A TreeViewerStateinstance, never <code>null</code>.
    */
   private TreeViewerState getState(String stateId)
   {
      TreeViewerState state = viewerStates.get(stateId);
      if (state == null) {
         state = createTreeViewerState();
         viewerStates.put(stateId, state);
      }
      return state;
   }



   /**
    * Returns an unique id for this memento instance. They ID must be the same
    * for multiple ecplipse sessions.
    * 
    * @return An ID, never <code>null</code>.
    */
   private String getMementoId()
   {
      return getClass().getSimpleName();
   }



   /**
    * Returns an unique id for the state of user data that is displayed in a
    * TreeViewer. They ID must be the same for multiple ecplipse sessions.
    * 
    * For the same user data of the this method must return the same state ID.
    * 
    * @param data
    *           User data of tree elements.
    * @return An ID, or <code>null</code>.
    */
   private String getStateId(Object data)
   {
      if (data == null) {
         return null;
      }

      // Get an ID that represents given data.
      String id = getId(data);
      if (id == null) {
         return null;
      }

      Project currentProject = getProject();
      if (currentProject == null) {
         return null;
      }

      return String.format("%s:%s", currentProject.getName(), id);
   }



   private Project getProject()
   {
      if (project == null) {
         TessyService service = Services.require(TessyService.class);
         project = service.getProject();
      }
      return project;
   }



   /**
    * Deserializes a Base64 encoded state map.
    * 
    * @param string
    *           Base64 encoded serialized map.
    * @return The map, or <code>null</code>.
    */
   private TreeViewerStateMap stringToMap(String string)
   {
      ObjectInputStream ois = null;
      try {
         byte[] bytes = Base64.getDecoder().decode(string);
         ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
         Object serializedState = readObject(ois);
         Class<TreeViewerStateMap> stateClass = TreeViewerStateMap.class;
         if (stateClass.isInstance(serializedState)) {
            return stateClass.cast(serializedState);
         }
      }
      catch (Exception e) {
         // Storing and restoring the state must never crash the application.
         e.printStackTrace();
      }
      finally {
         if (ois != null) {
            try {
               ois.close();
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return null;
   }



   /**
    * Serializes the state map into a Base64 encoded string.
    * 
    * @param map
    *           Map to serialize.
    * @return The encoded string, or <code>null</code>.
    */
   private String mapToString(TreeViewerStateMap map)
   {
      ObjectOutputStream oos = null;
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         oos = new ObjectOutputStream(baos);
         oos.writeObject(map);
         byte[] bytes = baos.toByteArray();
         return Base64.getEncoder().encodeToString(bytes);
      }
      catch (IOException e) {
         // Storing and restoring the state must never crash the application.
         e.printStackTrace();
      }
      finally {
         if (oos != null) {
            try {
               oos.close();
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return null;
   }



   /**
    * @return The serialized object.
    */
   protected abstract Object readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException;



   /**
    * @return A concrete TreeViewState instance.
    */
   protected abstract TreeViewerState createTreeViewerState();



   /**
    * Returns an unique id that identifies the specified user data of the
    * TreeViewer.
    * 
    * @param data
    *           User data.
    * 
    * @return An ID, or <code>null</code>.
    */
   protected abstract String getId(Object data);
}
