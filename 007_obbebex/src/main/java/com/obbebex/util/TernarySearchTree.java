package com.obbebex.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A <code>Map</code>-like structure for
 * {@link java.lang.String String} keyed values.  A <code>TernarySearchTree</code> is trie-like with each
 * character of the key stored at each node of the tree beginning with the <i>root node</i>.  Each node
 * of the tree has three children:
 * <ol>
 * <li><i>LOKID</i> - the node that is next in sort order for the current character</li>
 * <li><i>EQKID</i> - next node for the next character in the search sequence</li>
 * <li><i>HIKID</i> - the node that is next in reverse sort order for the current character</li>
 * </ol>
 * In this way, it supports a more compact tree structure than a trie while retaining certain trie features
 * such as efficient prefix matching.
 * </p>
 */
public class TernarySearchTree {

    /**
     * Root node of the trie structure.
     */
    private TSTNode rootNode;
	
	
	/**
	 * A <code>Comparator</code> for <code>char</code>acters 
	 * if constructor with a given <code>Comparator</code> is used,
	 * else uses a {@link java.text.Collator Collator} instance by default 
	 */
    private final Comparator keyComparator;

    /** 
     * Constructs a <code>TernarySearchTree</code> with a default {@link java.text.Collator Collator}-based 
     * <code>Comparator</code> comparing the characters of each key.
     */	
    public TernarySearchTree() {
        // A null comparator selects the default Collator.
        this(null);
    }
	
    /** 
     * Constructs a <code>TernarySearchTree</code> with a given <code>Comparator</code> used
     * to compare keys.
     * @param comparator
     *   a <code>Comparator</code> used to compare keys.  
     */	
	public TernarySearchTree(Comparator comparator) {
        // The comparator receives single-character Strings, so a custom one must accept String
        // arguments.
        this.keyComparator = comparator != null ? comparator
                : Collator.getInstance();
    }
	
    /**
     * Returns the <code>Comparator</code> used to order the keys in this
     * tree.
     * 
     * @return the <code>Comparator</code> used to order the keys in this 
     * tree.
     */    
    public Comparator comparator() {
        return keyComparator;
    }
    
    /**
     * Returns the number of key-value mappings in this map.
     *
     * @return the number of key-value mappings in this map
     */
	public int size() {
	    // Counts by building a full key set on each call, so it takes time linear in the number of
	    // nodes.
	    return keySet().size();
	}

    /**
     * Removes all mappings from this tree.
     */	
	public void clear() {
        // Drops the whole tree at once; nodes are left to the garbage collector.
        rootNode = null;
	}
	
    /**
     * Returns <code>true</code> if this map contains no key-value mappings.
     *
     * @return <code>true</code> if this map contains no key-value mappings
     */
	public boolean isEmpty() {
	    // Relies on deletion removing the root once the last key is gone; a root that remains only
	    // as a help node would report non-empty.
	    return rootNode == null;
	}
	
    /**
     * Returns <code>true</code> if this map contains a mapping for the
     * specified key. 
     * 
     * <p>Note that this method differs from others and  
     * {@link java.util.SortedMap#containsKey(Object) SortedMap} contract
     * does require us to throw ClassCastException if a key is of inappropriate type.
     * For our case of <code>TernarySearchTree</code> this is a {@link java.lang.CharSequence CharSequence}.
     * 
     * Instead, we're just returning false if parameter is not of that type for simplicity.
     * 
     *
     * @param key
     * 		  object to lookup in the key set.
     * @return <code>true</code> if this map contains a mapping for the
     *         specified key
     */	
    public boolean containsKey(Object key) {
        // An empty key makes getEntry throw IllegalArgumentException rather than return false.
        return key instanceof CharSequence && getEntry((CharSequence) key) != null;
    }
	
    /**
     * Associates the specified value with the specified key in this map. 
     * If the map previously contained a mapping for this key, the old
     * value is replaced.
     *
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     *
     * @return the previous value associated with <tt>key</tt>, or
     *         <tt>null</tt> if there was no mapping for <tt>key</tt>. 
     *         (A <tt>null</tt> return can also indicate that the map
     *         previously associated <tt>null</tt> with <tt>key</tt>.)
     */
	public Object put(CharSequence key, Object value) {
        // Creates the whole path for the key if needed; a null or empty key throws
        // IllegalArgumentException.
        TSTNode newNode = getOrCreateNode(key, true);
        // A freshly created or deleted node is a help node, whose getValue would throw, so it
        // counts as having no previous value.
        Object oldValue = newNode.isHelpNode() ? null : newNode.getValue();
        newNode.setValue(value);
        return oldValue;
	}
	
    /**
     * Copies all of the mappings from the specified map to this map.
     *
     * @param  puts mappings to be stored in this map
     */	
	public void putAll(Map puts) {
	    // Keys of the given map must be CharSequences, otherwise the cast in next fails.
	    for (Iterator<CharSequence> iter = puts.keySet().iterator(); iter.hasNext();) {
	      CharSequence key = iter.next();
	      put(key, puts.get(key));
	    }	
	}
	
    /**
     * Returns the value to which this map maps the specified key.
     * Returns <tt>null</tt> if the map contains no mapping for this key.
     *
     * @param key key whose associated value is to be returned
     *
     * @return the value to which this map maps the specified key, or 
     *         <tt>null</tt> if the map contains no mapping for the key
     */	
	public Object get(CharSequence key) {
	    TSTNode node = getEntry(key);
	    if (node==null)
	        return null;
	    // Null here means either a missing key or a key explicitly mapped to null.
	    return node.getValue();
	}
	
   /**
    * Removes the mapping for this key from this TST if present.
    *
    * @param  key key whose mapping is to be removed from the map
    * @return the previous value associated with this key, or
    *         <tt>null</tt> if there was no mapping for this key.
    *         (A <tt>null</tt> return can also indicate that the map
    *         previously associated <tt>null</tt> with <tt>key</tt>.)
    */
	public Object remove(CharSequence key) {
        TSTNode node = getEntry(key);
	    
        if (node == null)
	        return null;
	    Object value = node.getValue();
        // Marks the node as a help node, then prunes ancestors that no longer lead to any key.
        deleteNode(node);
	    return value;
	}

    /**
     * Returns a {@link java.util.Set Set} view of the keys contained
     * in this tree.  
     * @return 
     *   a <tt>Set</tt> view of the keys contained in this tree
     */
	public Set keySet() {
	    return keySet(null);
	}
	
    /**
     * Returns a {@link java.util.Set Set} view of the keys beginning with a given key.
     * A subset of all the keys in this tree, sorted in ascending order, is
     * returned in the set.  
     * @param key the prefix to match
     * @return 
     *   a <code>Set</code> view of the keys beginning with a given key
     */
	public Set keySet(CharSequence key) {
	    // Views are snapshots filled now; later tree changes do not show up in them.
	    Set set = new KeySet();
	    fillSetView(set, key);
	    return set;
	}

    /**
     * Returns a {@link java.util.Collection Collection} view of the values contained
     * in this tree.  
     * @return 
     *   a <code>Collection</code> view of the values contained in this tree
     */	
    public Collection values() {
        return values(null);
    }
	
    /**
     * Returns a {@link java.util.Collection Collection} view of the values beginning with a given key.
     * @param key the prefix to match
     * @return 
     *   a <code>Collection</code> view of the values where key matches a given prefix
     */
	public Collection values(CharSequence key) {
        Collection valuSet = new ValueSet();
        fillSetView(valuSet, key);
        return valuSet;
	}	
	
    /**
     * Returns a {@link java.util.Set Set} view of the mappings contained in this map.
     * Each element in the returned set is a <code>TSTNode</code>.
     *
     * @return a set view of the mappings contained in this map
     */
	
	public Set entrySet() {
	    return entrySet(null);
	}

	
    /**
     * Returns a {@link java.util.Set Set} view of the mappings containing the given prefix.
     *
     * @param key the prefix to match
     * @return
     *    a set view of the mappings with given prefix where key matches a given prefix
     */	
	public Set entrySet(CharSequence key) {
	    Set entrySet = new EntrySet();
	    fillSetView(entrySet, key);
	    return entrySet;
	}
	
	/**
	 * Null or empty prefix collects every entry; otherwise the prefix node itself counts when it
	 * holds a value, followed by all keys below it.
	 */
	private void fillSetView(Collection viewdelegate, CharSequence key) {
        if (key == null || key.length() == 0) {
            matchPrefixRecursion(viewdelegate, rootNode);
            return;
        }
        // Uses search mode, so an unknown prefix leaves the tree unchanged and the view empty.
        TSTNode startNode = getOrCreateNode(key, false);
        if (startNode == null)
            return;
        if (!startNode.isHelpNode()) {
            viewdelegate.add(startNode);
        }
        // go down the middle tree to find other possible keys
        matchPrefixRecursion(viewdelegate, startNode.relatives[TSTNode.EQKID]);
	}	
	
    /**
     * Collects all non-help nodes below the given node in key order.
     */
	private void matchPrefixRecursion(Collection collection, final TSTNode currentNode) {

        if (currentNode == null)
            return;
        // Low, this node, equal, high order yields keys in ascending comparator order, preserved
        // by the insertion-ordered set.
        matchPrefixRecursion(collection, currentNode.relatives[TSTNode.LOKID]);
        if (!currentNode.isHelpNode()) {
            collection.add(currentNode);
        }
        matchPrefixRecursion(collection, currentNode.relatives[TSTNode.EQKID]);
        matchPrefixRecursion(collection, currentNode.relatives[TSTNode.HIKID]);
	}	
	
    /**
     * Returns a list of keys that match the specified prefix.
     *
     * @param prefix the prefix to match
     * @return List of keys that match the prefix
     */	
	public List matchPrefix(String prefix) {
	    // Keys come out as Strings in ascending order.
	    return matchPrefix(prefix, true);
	}	
	
    /**
     * Returns a list of keys that match the specified prefix.
     *
     * @param prefix the prefix to match
     * @param includeNullValues 
     *          whether to include values currently mapped to null. 
     * @return List of keys that match the prefix.
     */
	public List matchPrefix(CharSequence prefix, boolean includeNullValues) {
        List collection = new ArrayList();
        
        if (prefix == null || prefix.length() == 0) {
            matchPrefixRecursion(rootNode, collection, includeNullValues);
            return collection;
        }
        TSTNode startNode = getOrCreateNode(prefix, false);
        if (startNode == null)
            return collection;
        // Null values are only listed when includeNullValues is set; help nodes are never listed.
        if (!startNode.isHelpNode()
            && (startNode.getValue() != null || includeNullValues)) {
            collection.add(startNode.getKey());
        }
        // go down the middle tree to find other possible keys
        matchPrefixRecursion(startNode.relatives[TSTNode.EQKID], collection, includeNullValues);
        return collection;
	}
	
    /**
     * Recursive worker method to perform a prefix query.
     * @param currentNode current node
     * @param collection Collection to store results
     * @param includeNulls whether to include values currently mapped to null.
     */
	private void matchPrefixRecursion(final TSTNode currentNode, final Collection collection, boolean includeNulls) {

		if (currentNode == null)
			return;
        // process left subtree
		matchPrefixRecursion(currentNode.relatives[TSTNode.LOKID], collection, includeNulls);

        // if this node completes a key, add it to the collection
		if (!currentNode.isHelpNode()
			&& (currentNode.getValue() != null || includeNulls)) {
		    collection.add(currentNode.getKey());
		}

        // process equal subtree
		matchPrefixRecursion(currentNode.relatives[TSTNode.EQKID], collection, includeNulls);

        // process right subtree
		matchPrefixRecursion(currentNode.relatives[TSTNode.HIKID], collection, includeNulls);
	}


    
    
   
    /**
     * Factory method to create nodes in the TST.  Subclasses can override
     * it to create any subclass of TSTNode they require.
     * @param splitchar The character at this node
     * @param parent The parent node of this node
     * @return The new node
     */ 
    protected TSTNode createTSTNode(char splitchar,TSTNode parent) {
    	// Nodes start as help nodes; they hold a value only after setValue.
    	return new TSTNode(splitchar,parent);
    }	
    
    
    
    /**
     * Returns the node corresponding to a key. If it doesn't exist, then in
     * "creation" mode will create a new node for the key and return it, 
     * or if in "search" mode, will simply return null
     */
    private TSTNode getOrCreateNode(CharSequence key, boolean create) {
        
        // An empty key has no character to place, so it is rejected.
        if(key == null || key.length() == 0) {
            throw new IllegalArgumentException("key is null or of zero length");
        }
        
        if (create && rootNode==null) {
            // The first insert seeds the root with the key's first character before the descent
            // below.
            rootNode = createTSTNode(key.charAt(0),null);
        }
        
        String sKeyChar;
        String sSplitChar;        
        
        int charIndex = 0;
        TSTNode currentNode = rootNode;
        
        while(true) {
            
            if (currentNode==null)
                return null;
            
            // Characters are compared as one-character Strings so a Collator can order them.
            sKeyChar = String.valueOf(key.charAt(charIndex));
            sSplitChar = String.valueOf(currentNode.splitchar);
            
            final int charComp = keyComparator.compare( sKeyChar, sSplitChar );
            
            int childIndex;
            if (charComp == 0) {
                charIndex++;
                // The key ends on the node whose character matched the last key character; for
                // "ab" that is the node for 'b' reached via EQKID.
                if (charIndex == key.length()) {
                    return currentNode;
                }
                childIndex = TSTNode.EQKID;
            }
            else if (charComp < 0) { 
                childIndex = TSTNode.LOKID;
            }
            else {
                childIndex = TSTNode.HIKID;
            }
            
            if (create) {
                if (currentNode.relatives[childIndex]!=null) {
                    
                    // Rebalancing: when inserting to the high side of a node whose only child is a
                    // high leaf, and the new character is beyond that leaf, the leaf is rotated up
                    // to avoid a one-sided chain.
                    if (charComp > 0 && currentNode.relatives[TSTNode.LOKID] == null && currentNode.relatives[TSTNode.HIKID] != null
                        && currentNode.relatives[TSTNode.HIKID].relatives[TSTNode.LOKID] == null
                        && currentNode.relatives[TSTNode.HIKID].relatives[TSTNode.HIKID] == null) {
                        
                        sKeyChar = String.valueOf(key.charAt(charIndex));
                        sSplitChar = String.valueOf( currentNode.relatives[TSTNode.HIKID].splitchar);
                        if (keyComparator.compare( sKeyChar, sSplitChar ) > 0) {
                            
                            swapNodeWithParent(currentNode, 
                                TSTNode.HIKID, 
                                TSTNode.LOKID);                           
                            
                            // After the rotation currentNode sits below its former child, so the
                            // search restarts from the new parent with the same charIndex.
                            currentNode = currentNode.relatives[TSTNode.PARENT];
                            //still needs to be inserted, move to parent
                            continue;
                        }
                    }
                    else if(charComp < 0 && currentNode.relatives[TSTNode.HIKID] == null && currentNode.relatives[TSTNode.LOKID] != null
                        && currentNode.relatives[TSTNode.LOKID].relatives[TSTNode.LOKID] == null
                        && currentNode.relatives[TSTNode.LOKID].relatives[TSTNode.HIKID] == null) {
                        
                        sKeyChar = String.valueOf(key.charAt(charIndex));
                        sSplitChar = String.valueOf( currentNode.relatives[TSTNode.LOKID].splitchar);
                        if (keyComparator.compare( sKeyChar, sSplitChar ) < 0) {
                            
                            swapNodeWithParent(currentNode, 
                                TSTNode.LOKID, 
                                TSTNode.HIKID);                          
                            
                            
                            currentNode = currentNode.relatives[TSTNode.PARENT];
                            //still needs to be inserted, move to parent
                            continue;
                        }
                    }                    
                }      
                
                // Creates only the next node; each loop pass adds at most one node, so a new key
                // of n characters beyond the tree gets n nodes.
                if (currentNode.relatives[childIndex]==null) {
                    TSTNode newNode = createTSTNode(key.charAt(charIndex),currentNode);
                    currentNode.relatives[childIndex] = newNode;
                }
            }

            currentNode = currentNode.relatives[childIndex];
        }
        
    }
    
    /**
     * Lifts the child at newChildIndex into currentNode's place and hangs currentNode on its
     * currentNodeNewSide; only valid when that child is a leaf, as checked by the caller.
     */
    private void swapNodeWithParent(TSTNode currentNode, 
        final int newChildIndex, final int currentNodeNewSide) {
        
            TSTNode oldParent = currentNode.relatives[TSTNode.PARENT];
            TSTNode newInsertKid = currentNode.relatives[newChildIndex];
            // Saves the slot currentNode held in its parent so the lifted child takes exactly that
            // slot.
            int currentNodeLastSide = unlink(currentNode); //try to keep direction
            
            unlink(newInsertKid);
            
            //connect old parent with new kid
            if (currentNode == rootNode) {
                // The root has no parent slot, so the lifted child becomes the new root with a
                // null parent.
                rootNode = newInsertKid;
            }
            else {
                oldParent.relatives[currentNodeLastSide] = newInsertKid;
                newInsertKid.relatives[TSTNode.PARENT] =  oldParent;
            }
            
            newInsertKid.relatives[currentNodeNewSide] =  currentNode;
            currentNode.relatives[TSTNode.PARENT] =  newInsertKid;
    }
    
    /**
     * Returns which child slot of parent holds kid, or -1 when parent is null or kid is not its
     * child.
     */
    private int getSlotInParent(TSTNode parent, TSTNode kid) {
        if (parent==null)
            return -1;
        else if (parent.relatives[TSTNode.HIKID]==kid)
            return TSTNode.HIKID;
        else if (parent.relatives[TSTNode.LOKID]==kid)
            return TSTNode.LOKID;
        else if (parent.relatives[TSTNode.EQKID]==kid)
            return TSTNode.EQKID;
        else
            return -1;
    }
	
    /**
     * Puts kid into the given slot of parent, or makes it the root when parent is null.
     */
    private void replaceInParent(TSTNode parent, int slot, TSTNode kid) {
        if (parent == null)
            rootNode = kid;
        else
            parent.relatives[slot] = kid;
    }

    /**
     * Disconnects the node from its parent.
     * @param currentNode The current node
     * @return The slot the node occupied in its parent, or -1 if it had none
     */ 
	private int unlink(TSTNode currentNode) {
		TSTNode parent = currentNode.relatives[TSTNode.PARENT];
		int slot = getSlotInParent(parent, currentNode);
		
		//disconnect from parent
		currentNode.relatives[TSTNode.PARENT] = null;
		
		//disconnect parent from kid (so left for garbage collector)
		if (slot >= 0) {
			// Clears the parent's reference as well, so the node is fully detached.
			parent.relatives[slot] = null;
		} 
		else if (currentNode == rootNode) {
			// the root has no parent slot to clear
		}
		
		return slot;
	}	
	
    /**
     * Returns the node corresponding to this key, the node with value set and
     * not just a node in the middle of the tree.
     * @param key The key for which to search
     * @return The node corresponding to the string key, or null
     */    
    private TSTNode getEntry(CharSequence key) {
        // Search mode never creates nodes, so lookups leave the tree shape unchanged.
        TSTNode entryNode = getOrCreateNode(key, false);
        if (entryNode!=null && !entryNode.isHelpNode())
        	return entryNode;
        else
        	return null;
    }
	
    /**
     * Removes the value of the given node by marking it as a help node. Then
     * deletes its empty ancestors (if any) through the deleteNodeRecursion method.
     * @param node The node to delete
     */ 	
    private void deleteNode(TSTNode node) {
      if (node == null)
    	return;
      
      node.setHelpNode();
      
      do {
    	// Each pass removes at most one node and returns its parent, climbing until a node is
    	// still in use or the root is gone.
    	node = deleteNodeRecursion(node);  // if node is not null, recursion will continue to its parent
      } while (node != null);

    }
	
	/**
	 * Deletes empty nodes recursively with node's neighbors following the max depth rule.
	 */
    private TSTNode deleteNodeRecursion(TSTNode currentNode) {

        if (currentNode == null)
            return null;
        
        // A node stays when it still ends a key or leads on to longer keys through EQKID.
        if (currentNode.relatives[TSTNode.EQKID] != null || (!currentNode.isHelpNode())) {
          return null; // node is still in use
        }

        TSTNode parent         = currentNode.relatives[TSTNode.PARENT];
        boolean lftNode     = currentNode.relatives[TSTNode.LOKID] == null;
        boolean hghNode     = currentNode.relatives[TSTNode.HIKID] == null;
        int parentSlot      = 0;
        
        if (parent != null || !(lftNode && hghNode)) {
            parentSlot = getSlotInParent(parent, currentNode);
            
            if (lftNode && hghNode)
                unlink(currentNode);
            else if (lftNode) {
                // With only a high child, that child moves up into the removed node's slot in its
                // parent.
                replaceInParent(parent, parentSlot, currentNode.relatives[TSTNode.HIKID]); // HIKID replaces current in parent
                currentNode.relatives[TSTNode.HIKID].relatives[TSTNode.PARENT] = parent;
                
                //disconnect currentNode<->parent
                currentNode.relatives[TSTNode.PARENT] = null;
            }
            else if(hghNode) {
                replaceInParent(parent, parentSlot, currentNode.relatives[TSTNode.LOKID]); // LOKID replaces current in parent
                currentNode.relatives[TSTNode.LOKID].relatives[TSTNode.PARENT] = parent;
                
                //disconnect currentNode<->parent
                currentNode.relatives[TSTNode.PARENT] = null;                
            }
            else {
                assert lftNode == false && hghNode == false;
                
                //both lft and HIKID subtrees are non-null
                //it's not OK to replace current node with either LO or HIKID 
                //to avoid 'fragmentation'
                
                //select the longest sub-tree between lft and HIKID subtrees 
                //(Max-depth rule)
                //in other words returns the current node's most left/right descendant
                
                TSTNode swtchBranch;
                // With both children present, the deepest in-order neighbour in the longer side
                // replaces the node, keeping the search order intact.
                int switchSlot = 0;
                int lftHeight = 0;
                int hghHeight = 0;
                
                TSTNode lftBranch = currentNode.relatives[TSTNode.LOKID];
                // The rightmost node of the low subtree is the largest character below this node.
                while (lftBranch.relatives[TSTNode.HIKID] != null) {
                    lftBranch = lftBranch.relatives[TSTNode.HIKID];
                    lftHeight++;
                }
                
                TSTNode hghBranch = currentNode.relatives[TSTNode.HIKID];
                // The leftmost node of the high subtree is the smallest character above this node.
                while (hghBranch.relatives[TSTNode.LOKID] != null) {
                    hghBranch = hghBranch.relatives[TSTNode.LOKID];
                    hghHeight++;
                }
                
                if (hghHeight == lftHeight) {
                 //equal height, say flip coin :)
                    if (Math.random() < 0.5)
                        hghHeight++;
                    else
                        lftHeight++;
                }

                
              if (hghHeight > lftHeight) {
                // replace current by the left most descendant of its HIKID subtree
                switchSlot = TSTNode.LOKID;
                swtchBranch = hghBranch;
              }
              else {
                // replace current by the right most descendant of its LOKID subtree
                switchSlot = TSTNode.HIKID;
                swtchBranch = lftBranch;
              }
              
              // A leftmost or rightmost node always has this slot empty, so attaching the other
              // subtree here loses nothing.
              assert swtchBranch.relatives[switchSlot] == null;
              // The replacement leaves its old place, where its own other child moves up, and
              // takes over both subtrees of the removed node.
              int otherSlot = switchSlot == TSTNode.LOKID ? TSTNode.HIKID : TSTNode.LOKID;
              TSTNode branchRoot = currentNode.relatives[otherSlot];
              if (swtchBranch != branchRoot) {
                  TSTNode branchParent = swtchBranch.relatives[TSTNode.PARENT];
                  branchParent.relatives[switchSlot] = swtchBranch.relatives[otherSlot];
                  if (swtchBranch.relatives[otherSlot] != null)
                      swtchBranch.relatives[otherSlot].relatives[TSTNode.PARENT] = branchParent;
                  swtchBranch.relatives[otherSlot] = branchRoot;
                  branchRoot.relatives[TSTNode.PARENT] = swtchBranch;
              }
              swtchBranch.relatives[switchSlot] = currentNode.relatives[switchSlot];
              swtchBranch.relatives[switchSlot].relatives[TSTNode.PARENT] = swtchBranch;
              
              replaceInParent(parent, parentSlot, swtchBranch);  // Replace current node by selected leaf / branch
              swtchBranch.relatives[TSTNode.PARENT] = parent;  
              
              //disconnect currentNode from its children
              currentNode.relatives[TSTNode.LOKID] = null;
              currentNode.relatives[TSTNode.HIKID] = null;    
               
            }
 
          // The parent may itself have become an unused help node, so the caller checks it next.
          return parent; // Continue with parent
        }
        else {
            // A help node at the root with no EQKID is unused, so the tree becomes empty.
            rootNode = null;
            
            return null;
        }
    }	
    
    
    
    
	/**
	 * Debug output of the whole tree, one node per line, indented by depth.
	 */
	public final void printTree() {
        if (rootNode == null) {
            System.out.println("tree is empty");
        }
        else {
            System.out.println("Here's the entire tree structure:");
            printNodeRecursion(rootNode, "","Root");
            System.out.println("");
        }
	}	
    
    
    
    public final void printTree(TSTNode startNode) {
        if (startNode == null) {
            System.out.println("tree is empty");
        }
        else {
            System.out.println("Here's the entire subtree structure:");
            printNodeRecursion(startNode, "","");
            System.out.println("");
        }        
    }
    
    /**
     * Prints each node before its low, equal and high subtrees, each tagged Lo, Eq or Hi.
     */
    private void printNodeRecursion(TSTNode node, String preffix, String indicator) {
        if (node == null) {
            return;
        }
        
        System.out.println(preffix+indicator+"Node |"+node+"|");
        preffix+="|  ";
        
        printNodeRecursion(node.relatives[TSTNode.LOKID], 
            preffix, "Lo");
        printNodeRecursion(node.relatives[TSTNode.EQKID], 
            preffix, "Eq");
        printNodeRecursion(node.relatives[TSTNode.HIKID], 
            preffix, "Hi");

    }    
    
    

/*
 * ========================================================================
 * Information Nodes
 * ========================================================================
 */



	/**
	 * A node of the tree, holding one character of a key and, if a key ends here, its value.
	 */
	protected static class TSTNode implements Map.Entry {
        
        /** 
         * Object marker used to store a "hole" node between key-value associations for a trie
         * implementation.
         *  
         * <p>Methods related to value manipulation throw an exception if the
         * node is marked as a "help node".</p>
         */
        private static final Object sharedHelpNodeMarker = new Object();        
        
		/** Array of four relatives - parent, low child, equal child, high child */
		protected final TSTNode[] relatives = new TSTNode[4];
		/** The parent node of this node */
		protected static final int PARENT = 0;
		/** The child of this node such that all based nodes are lower than this character */
		protected static final int LOKID = 1;
		/** The child of this node such that all based nodes are equal to this character */
		protected static final int EQKID = 2;
		/** The child of this node such that all based nodes are higher than this character */
		protected static final int HIKID = 3;
		/** The character in the trie represented by this node */ 
		protected final char splitchar;
		
		/** The object stored at the associated node, if this node value was set, 
		 *  or a special marker object if this was a "help node".
		 * 
		 */
		private Object value;
		
		/**
		 * Creates a new TSTNode.
		 * @param splitchar The character stored in this TSTNode
		 * @param parent The parent node of this TSTNode
		 */
		protected TSTNode(char splitchar, TSTNode parent) {
			// Node that exposes its key and value through Map.Entry; a help node has no value.
			super();
			this.splitchar=splitchar;
			this.relatives[PARENT] = parent;
			// New nodes are invisible help nodes until a value is set.
			setHelpNode();
		}

		
		public Object setValue(Object valueObj) {
			Object oldValue = this.value;
			// Setting any value, null included, turns a help node into a real entry.
			this.value = valueObj;
			return oldValue;
		}

        public Object getValue() {
            // Callers must check isHelpNode first; reading a help node's value throws.
            if (isHelpNode())
        	    throw new UnsupportedOperationException("Invisible help node has no value"); 
            return this.value;
        }		
		
        /**
         * Returns the key used to reach this node
         */
        public Object getKey() {
            final StringBuffer buf = new StringBuffer();
            buf.setLength(0);
            buf.append(splitchar);
            TSTNode currentNode;
            TSTNode lastNode;
            
            currentNode = relatives[TSTNode.PARENT];
            lastNode = this;
            
            // Only parents reached through EQKID contribute a character; LOKID and HIKID steps
            // stay on the same key position.
            while (currentNode!=null) {
            
                if (currentNode.relatives[TSTNode.EQKID] == lastNode)
                    buf.append(currentNode.splitchar);
                lastNode = currentNode;
                currentNode = currentNode.relatives[TSTNode.PARENT];
            }
            
            // Characters were collected from the leaf upward, so reversing restores key order.
            buf.reverse();
            return buf.toString();
        }		
		
        /**
         * {@inheritDoc}
         */
        public String toString() {
            // Help nodes print without a value, since getValue would throw for them.
            return getKey()+(isHelpNode() ? "<helpnode>" : "=" + getValue());
        }		
		
	    /**
	     * @return true if this node was marked as a "help node".
	     * @see #sharedHelpNodeMarker
	     */
	    protected final boolean isHelpNode() {
	    	// Identity comparison against the shared marker, so no stored value, null included,
	    	// can be mistaken for a help node.
	    	return value == sharedHelpNodeMarker;
	    }

        protected final void setHelpNode() {
            value = sharedHelpNodeMarker;
        }		
		
		
	}// TSTNode



   
/*
 * ========================================================================
 * Iterator classes implementation
 * ========================================================================
 */



	
	private static class EntryIterator implements Iterator {

	    Iterator iteratordelegate;
	    
        public EntryIterator(Iterator iteratordelegate) {
            super();
            
            if (null==  iteratordelegate) {
                throw new  java.lang.NullPointerException("delegate is null");
            }
            this.iteratordelegate = iteratordelegate;
            
        }
        
        public Object next() {
            return iteratordelegate.next();
        }		
        
    	public boolean hasNext() {
    		return iteratordelegate.hasNext();
    	}
    	
    	public void remove() {
    		 iteratordelegate.remove();
    	}
		
	}
    
    /**
     * Iterates entry nodes but returns each node's key String.
     */
    private static class KeyIterator extends EntryIterator   {

        public KeyIterator(Iterator iterator) {
            super(iterator);
        }

        public Object next() {
            return ((Map.Entry) super.next()).getKey();
        }
        
    }
    
    /**
     * Iterates entry nodes but returns each node's value, which may be null.
     */
    private static class ValueIterator extends EntryIterator   {

        public ValueIterator(Iterator iterator) {
            super(iterator);
        }

        public Object next() {
            return ((Map.Entry) super.next()).getValue();
        }
        
    }    
    
    
    /*
 * ========================================================================
 * Collection views classes implementation
 * ========================================================================
 */


	/**
	 * A set of tree nodes whose iterator yields the entries themselves.
	 */
	private static class EntrySet extends LinkedHashSet 
	{
 
		/**
		 * LinkedHashSet keeps insertion order, which is the sorted traversal order of the tree.
		 */
		public Iterator iterator() {
			return new EntryIterator(super.iterator());
		}

	}
	
	
    private static class KeySet extends EntrySet 
	{ 
        public Iterator iterator() {
            return new KeyIterator(super.iterator());
        } 
	}
    
    private static class ValueSet extends EntrySet 
    { 
        public Iterator iterator() {
            return new ValueIterator(super.iterator());
        } 
    }    
    

    
}
