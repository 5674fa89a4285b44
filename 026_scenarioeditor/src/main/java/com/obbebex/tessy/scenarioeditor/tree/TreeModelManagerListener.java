package com.obbebex.tessy.scenarioeditor.tree;

/**
* Interface for TreeModelManagerListeners.
* 
*/
public interface TreeModelManagerListener {

  /** value has changed.
  * @param category catergory of the entry
  * @param entry entry their value is chaned
  */
  void valueChanged(Category category, TableTreeEntry entry);

  /**
   * name has changed.
   * @param category category who's name has changed
   */
  void nameChanged(Category category);

  /** entry is removed.
  * @param category changed category
  * @param entry entry
  */
  void entryRemoved(Category category, TableTreeEntry entry);

  /** entry is added.
  * @param category changed category
  * @param entry entry
  */
  void entryAdded(Category category, TableTreeEntry entry);

  /** category is removed.
  * @param category changed category
  */
  void categoryRemoved(Category category);

  /** category is added.
  * @param category changed category
  */
  void categoryAdded(Category category);

}
