/*
 * Orders branches ascending by their ids read as integers; a non-numeric id makes parseInt throw.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.model.BranchInformation;

import java.util.Comparator;

public class BranchComparator implements Comparator<BranchInformation> {
  public int compare(BranchInformation o1, BranchInformation o2) {
    return Integer.parseInt(o1.getId())-Integer.parseInt( o2.getId());
  }
}
