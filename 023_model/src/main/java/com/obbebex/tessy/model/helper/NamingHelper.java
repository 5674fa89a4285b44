/*
 * Builds display names for tree items from a base name and a numbering policy. It also finds the
 * first numbered variant that no item in a collection, or among a parent's children, already uses.
 * Names are compared exactly, so case matters. Numbering starts at 1, and 1 never appears in the
 * result.
 */
package com.obbebex.tessy.model.helper;

import com.obbebex.tessy.model.common.api.TessyTreeItem;

import java.util.Collection;
import java.util.Iterator;

public class NamingHelper {

	
	/**
	 * A number of 1 or lower leaves the number out, and a higher number adds a space and the
	 * number. For example, with base "Test" and 3, DEFAULT gives "Test 3", COPY gives "Copy 3 of
	 * Test" and NEW gives "New Test 3".
	 */
	public enum NamingPolicy {
		DEFAULT {
			@Override
			protected String getName(String base, int number) {
				if (base == null) {
					throw new NullPointerException();
				}
				
				return String.format("%s%s", base, number <=	1 ?	"" : " " + number);
			}	
		},
		COPY {
			@Override
			protected String getName(String base, int number) {
				if (base == null) {
					throw new NullPointerException();
				}
				
				return String.format("Copy%s of %s", number <= 1 ? "" : " " + number, base);
			}
		},
		NEW {
			@Override
			protected String getName(String base, int number) {
				if (base == null) {
					throw new NullPointerException();
				}
				
				return String.format("New %s%s", base, number <= 1 ? "" : " " + number);
			}				
		};
		
		protected abstract String getName(String base, int number);
	}
	
	
	
	/**
	 * Returns the policy's unnumbered form, e.g. NEW with "Folder" gives "New Folder". A null base
	 * or policy throws NullPointerException, and an empty base throws IllegalArgumentException.
	 */
	public static String createName(String base, NamingPolicy policy) {
		if (base == null || policy == null) {
			throw new NullPointerException();
		}
		
		if (base.isEmpty()) {
			throw new IllegalArgumentException("Name must not be empty");
		}
		
		return policy.getName(base, 1);
	}
	
	
	
	public static String createUniqueName(String base, 
										  Collection<? extends TessyTreeItem> targetCollection,
										  NamingPolicy policy) {
		
		if (base == null || targetCollection == null) {
			throw new NullPointerException();
		}
		
		if (base.isEmpty()) {
			throw new IllegalArgumentException("Name must not be empty");
		}
		
		String name;
		// Tries 1, 2, 3, ... and returns the first name that no item carries. For example, with
		// "Test" and "Test 2" taken under DEFAULT, it returns "Test 3". An empty collection
		// returns the number-1 form at once.
		for(int c = 1;; c++) {
			name = policy.getName(base, c);
			
			if (!existsIn(name, targetCollection)) {
				return name;				
			}					
		}
	}
	
	
	public static String createUniqueName(String base, 
										  TessyTreeItem parent,
										  NamingPolicy policy) {
		
		if (base == null || parent == null) {
			throw new NullPointerException();
		}
		
		if (base.isEmpty()) {
			throw new IllegalArgumentException("Name must not be empty");
		}
		
		String name;
		// Runs the same search as the collection overload, over the parent's current children.
		Collection<? extends TessyTreeItem> targetCollection = parent.getChilds();
		for(int c = 1;; c++) {
			name = policy.getName(base, c);
			
			if (!existsIn(name, targetCollection)) {
				return name;				
			}					
		}
	}
	
	
	
	/**
	 * Scans the items one by one with String.equals, so "test" does not match "Test". An empty
	 * collection gives false.
	 */
	public static boolean existsIn(String name, Collection<? extends TessyTreeItem> targetCollection) {
		if (name == null || targetCollection == null) {
			throw new NullPointerException();
		}
		
		for(TessyTreeItem item: targetCollection) {
			if (item.getName().equals(name)) {
				return true;
			}
		}
		
		return false;
	}
}
