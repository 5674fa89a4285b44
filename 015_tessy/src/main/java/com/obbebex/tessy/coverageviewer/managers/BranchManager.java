/*
 * Stores BranchInformation objects in a map keyed by each branch's id, so adding a branch with an
 * existing id replaces the old one. The three addBranch forms all end in the map put; the two
 * overloads build the object first and return it. The list getters return fresh copies, in map
 * order or sorted by the shared comparator. getBranchHashMap hands out the live map.
 * getBranchesByConditionID scans every branch and returns null, not an empty list, when nothing
 * matches.
 */
package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.misc.BranchComparator;
import com.obbebex.tessy.coverageviewer.model.BranchInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Point;

public class BranchManager {
    /**
     * Keyed by BranchInformation.getId(); a later branch with the same id overwrites the earlier
     * one.
     */
    private HashMap<String, BranchInformation> hmBranches = new HashMap<String, BranchInformation>();
    private static BranchComparator branchComparator = new BranchComparator();
    
    public BranchManager() {
        hmBranches = new HashMap<String, BranchInformation>();
    }
    
    public void addBranch(BranchInformation branch) {
        hmBranches.put(branch.getId(), branch);
    }
    
    public BranchInformation addBranch(String id, String conditionID, Point pStart, Point pEnd, Connection.BranchType type) {
        BranchInformation info = new BranchInformation(id, conditionID, pStart, pEnd, type);
        addBranch(info);
        return info;        
    }
    
    public BranchInformation addBranch(String id, String conditionID, String caseID, Point pStart, Point pEnd, Connection.BranchType type) {
        BranchInformation info = new BranchInformation(id, conditionID, caseID, pStart, pEnd, type);
        addBranch(info);
        return info;        
    }
    
    /**
     * A new list in HashMap iteration order, so the order is not stable; use getSortedBranches
     * when order matters.
     */
    public List<BranchInformation> getBranches() {
        return new ArrayList<BranchInformation>(hmBranches.values());
    }
    
    public List<BranchInformation> getSortedBranches() {
        List<BranchInformation> resultList = new ArrayList<BranchInformation>(hmBranches.values());
        Collections.sort(resultList, branchComparator);
        return resultList;
    }
    
    /**
     * Returns the live map, so callers that change it change the manager's contents.
     */
    public HashMap<String, BranchInformation> getBranchHashMap() {
        return hmBranches;
    }
    
    public BranchInformation getBranch(String id) {
        return hmBranches.get(id);
    }
    
    public void removeAllBranches()
    {
        hmBranches.clear();
    }

    /**
     * Linear scan comparing the integer form of each branch's condition id, e.g. 7 matches a
     * branch whose condition id parses to 7.
     */
    public List<BranchInformation> getBranchesByConditionID(int conditionID) {
        Collection<BranchInformation> branches = hmBranches.values();

        List<BranchInformation> returnList = new ArrayList<BranchInformation>();
        for (BranchInformation branch : branches) {
            if (branch.getConditionIDAsInt() == conditionID) {
                returnList.add(branch);
            }
        }

        if (returnList.size() > 0) {
            return returnList;
        }
        // Null signals no match, so callers must null-check, as ConnectionManager.linkConnections
        // does.
        return null;
    }
}
