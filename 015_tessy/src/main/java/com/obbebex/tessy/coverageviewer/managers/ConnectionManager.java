/*
 * Holds the flow-chart connections of the shown function and maps branch coverage from test steps
 * onto them. linkConnections must run once connections and branches are loaded. It gives each
 * connection the id of its matching branch and links predecessors and successors that meet at the
 * same chart element. highlightPath then goes through the chosen test steps. It adds reach counts
 * and marks covered connections by walking these links through switches, breaks, gotos, continues
 * and returns. hmBranches is scratch state shared by highlightPath, highlightFollowUps and
 * checkSwitchFallThrough, and it holds only the current step's branch references.
 * connectionClicked shows a connection's branch source range in the code view.
 */
package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.chartlayout.FlowBlock;
import com.obbebex.tessy.coverageviewer.chartlayout.GotoBlock;
import com.obbebex.tessy.coverageviewer.chartlayout.Junction;
import com.obbebex.tessy.coverageviewer.chartlayout.JunctionReference;
import com.obbebex.tessy.coverageviewer.chartlayout.LoopBlock;
import com.obbebex.tessy.coverageviewer.chartlayout.SwitchBlock;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.CaseSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.GotoSymbol;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.TerminalSymbol;
import com.obbebex.tessy.coverageviewer.controller.CodeViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.model.BranchInformation;
import com.obbebex.tessy.coverageviewer.model.code.Teststep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Point;

public class ConnectionManager {
    private MasterController masterController;
    /**
     * Kept in insertion order; getInitialConnection, findLabelConnection, findOutgoingConnection
     * and getConnectionWithSourceJunction all return the first match in this order.
     */
    private List<Connection> connections;
    /**
     * Branch references of the test step being processed, keyed by the raw id in decimal string
     * form; highlightPath clears it before and after each step, so it is empty outside that
     * method.
     */
    private HashMap<String, Teststep.BranchReference> hmBranches;
    
    public ConnectionManager(MasterController masterController) {
        this.masterController = masterController;
        connections = new ArrayList<Connection>();
        hmBranches = new HashMap<String, Teststep.BranchReference>();
    }
    
    public void addConnection(Connection connection) {
        this.connections.add(connection);
    }
    
    public List<Connection> getConnections() {
        return connections;
    }
    
    /**
     * Full visual reset: the selection manager is refilled with only the connections that got a
     * branch id in linkConnections, and every connection loses its selected and covered flags,
     * label and count.
     */
    public void clearHighlights()
    {
        masterController.getConnectionSelectionManager().clearElements();
        for (Connection con : connections) {            
            if (con.getConnectionID() != null) {
                masterController.getConnectionSelectionManager().addElement(con);                            
            }            
            con.setSelected(false);
            con.setCovered(false);            
            con.setLabelText("");
            con.setReachCount(0);
        }          
    }
    
    /**
     * Lighter reset used when no steps are chosen: labels, counts and the branch-reach state are
     * cleared, but covered and selected flags and the selection manager are left as they are.
     */
    public void resetConnectionHighlight() {
        for (Connection con : connections) {          
            con.setLabelText("");
            con.resetBranchReachInited();
            con.setReachCount(0);
        }
    }
    
    /**
     * The connection is disposed before it leaves the list.
     */
    public void removeConnection(Connection connection) {
        connection.dispose();
        connections.remove(connection);
    }
    
    public void removeAllConnections() {
        for (Connection connection : connections) {
            connection.dispose();            
        }
        connections.clear();
        masterController.getConnectionSelectionManager().clearElements();
    }
    
    /**
     * Quadratic in the number of connections: each connection is matched against the branches,
     * then compared with every connection to find predecessors.
     */
    public void linkConnections() {
        for (Connection connection : connections) {            
            // When no branch has this condition id, the connection keeps whatever id it already
            // had, normally none.
            List<BranchInformation> branches = masterController.getBranchManager().getBranchesByConditionID(connection.getConditionID());
            if (branches != null) {
                // CASE connections must also agree on the case id, since one switch condition has
                // a branch per case.
                if (connection.getBranchType() == Connection.BranchType.CASE) {
                    for (BranchInformation branch : branches) {
                        if (connection.getConditionID() == branch.getConditionIDAsInt()) {
                            // If several branches match, the last one seen in map order sets the
                            // id.
                            if (connection.getBranchType() == branch.getBranchType() && connection.getCaseID() == branch.getCaseIDAsInt()) {
                                connection.setConnectionID(branch.getId());
                            }
                        }                                    
                    }
                } else {
                    for (BranchInformation branch : branches) {
                        if (connection.getConditionID() == branch.getConditionIDAsInt()) {
                            // A NOT_REACHED connection also accepts a LOOP_BODY branch with the
                            // same condition id.
                            if (connection.getBranchType() == branch.getBranchType() || (connection.getBranchType() == Connection.BranchType.NOT_REACHED && branch.getBranchType() == Connection.BranchType.LOOP_BODY)) {
                                connection.setConnectionID(branch.getId());
                            }
                        }                                    
                    }
                }
            }
            
            ChartElement startSymbol = null;
            ChartElement spread_elem = null;
            
            // Every connection whose target junction belongs to this connection's source element
            // is a predecessor; the link is set in both directions.
            startSymbol = Helper.getOwnerFromJunction(connection.getSourceJunction());
                                
            if (startSymbol == null) {            
                System.out.println("Could not get source elem");
            }
            for (Connection tmp : connections) {                
                spread_elem = Helper.getOwnerFromJunction(tmp.getTargetJunction());
                
                if (spread_elem == null) {            
                    System.out.println("Could not get target elem");
                }
                
                if (startSymbol == spread_elem) {                                                                       
                    connection.setPrevConnection(tmp);
                    tmp.setNextConnection(connection);
                }
            }            
        }
      
    }
        
    /**
     * For each step, highlightPath adds the step's function call count to the initial connection,
     * then looks at each connection in turn. A connection whose branch reference is in the step
     * and is not a fall-through gets that reference's count. It is walked back to its switch if it
     * is a case or no-default edge, and then followed forward. Example: two steps that each call
     * the function 3 times leave a count of 6 on the initial connection.
     */
    public void highlightPath(String[] step_titles) {
        // With no steps, only counts and labels are reset, and the earlier covered marks stay.
        if (step_titles.length == 0) {                        
            resetConnectionHighlight();
            return;
        }
        clearHighlights();
        List<BranchInformation> branches = masterController.getBranchManager().getBranches();        
        BranchInformation branchArray[] = branches.toArray(new BranchInformation[branches.size()]);
                
        hmBranches.clear();
        
        // Makes sure the forward walk from the initial connection runs once per call, at the first
        // step where the function was called.
        boolean firstFallthrough = true;
        
        Connection startConnection = getInitialConnection();
        
        for (int i = 0; i < step_titles.length; i++) {
            Teststep step = TeststepManager.getInstance().getTeststep(step_titles[i]);

            int idList[] = step.getRawIDList();

            // Raw id j is paired with the branch at index j; when an id repeats within a step, the
            // first reference is kept.
            for (int j = 0; j < idList.length; j++) {
                String temp = Integer.toString(idList[j]);
                if (!hmBranches.containsKey(temp)) {
                    hmBranches.put(temp, step.getBranchAtIndex(j));
                }
            }
            Teststep.FunctionReference function = step.getFunctionByID(masterController.getFunctionID());
            if (function != null && startConnection != null) {
                startConnection.addReachCount(function.getCount());
            }

            for (Connection con : connections) {
                String temp = con.getConnectionID();

                // Connections without a branch id find no reference, because the keys are always
                // decimal strings.
                Teststep.BranchReference ref = hmBranches.get(temp);
                
                // This runs inside the connection loop, but only before the first connection of
                // the first step with a positive call count is examined.
                if (firstFallthrough && function != null && function.getCount() > 0) {                     
                    // case from starting connection
                    highlightFollowUps(startConnection, false);
                    firstFallthrough = false;
                }                
                
                // Fall-through references add no count and start no walk here; they only matter
                // through hmBranches in the switch checks.
                if (ref != null && !ref.isFallThrough()) {                                       
                    // Switch connections take no count from their reference.
                    if (con.getBranchType() != Connection.BranchType.SWITCH) {
                        con.addReachCount(ref.getCount());
                    }
                    if (con.getBranchType() == Connection.BranchType.CASE ||
                        con.getBranchType() == Connection.BranchType.NO_DEF) {
                        highlightBackToSwitch(con);
                    }
                    // An initial switch connection is followed only when checkSwitchFallThrough
                    // finds one of the step's references resolving to its own branch id.
                    if (!con.isInitalSwitch()) {
                        highlightFollowUps(con, false);
                    } else {                                                
                        if (checkSwitchFallThrough(con, hmBranches.values())) {
                            highlightFollowUps(con, false);
                        }
                    }
                }                
            }
            // Cleared so the next step's references do not mix with this one's.
            hmBranches.clear();
        }
    }    
    
    /**
     * Marks the connection and its predecessors covered, each time moving to the first predecessor
     * of type UNSPECIFIED or SWITCH. It stops after marking the initial switch or when no such
     * predecessor exists. Example: CASE ← UNSPECIFIED ← initial SWITCH marks three connections.
     */
    private void highlightBackToSwitch(Connection connection) {
        while (connection != null) {
            connection.setCovered(true);
            if (connection.isInitalSwitch()) {
                break;
            }
            
            Connection nextConnection = null;
            List<Connection> nextList = connection.getPrevConnections();
            for (Connection nextConnec : nextList) {
                if (nextConnec
                        .getBranchType() == Connection.BranchType.UNSPECIFIED || nextConnec
                        .getBranchType() == Connection.BranchType.SWITCH) {
                    nextConnection = nextConnec;
                    break;
                }
            }                        
            connection = nextConnection;
        }
    }

    /**
     * Walks forward and marks each connection covered. It stops at a return or continue, jumps to
     * the block exit on break, and jumps to the label's connection on goto, raising its count by
     * one. It moves on through a single successor only when that successor is UNSPECIFIED. Every
     * caller here passes false for conditionIsTrue.
     */
    private void highlightFollowUps(Connection connection, boolean conditionIsTrue) {        
        while (connection != null) {            
            // An initial switch with no matching reference in the step jumps to its block's exit;
            // if no exit is found, the walk stays on the switch connection.
            if (connection.isInitalSwitch()) {
                if (!checkSwitchFallThrough(connection, hmBranches.values())) {
                    Connection breakConnection = getBlockExitConnection(connection);
                    if (breakConnection != null) {
                        connection = breakConnection;
                    }
                }
            }
            connection.setCovered(true);
            if (endsInReturn(connection)) {
                return;
            }
            // A break may yield a null exit, which ends the loop at the while check.
            if (endsInBreak(connection)) {
                connection = getBlockExitConnection(connection);
                continue;
            }
            int labelID = endsInGoto(connection);
            if (labelID != -1) {
                connection = findLabelConnection(labelID);
                connection.increaseReachCount();
                continue;
            }
            
            if (endsInContinue(connection)) {
                break;
            }
            List<Connection> nextList = connection.getNextConnections();
            // A single successor with a branch type is moved to but not marked here; the loop
            // breaks below and leaves it to its own reference.
            if (nextList.size() == 1) {
                connection = nextList.get(0);
                if (connection
                        .getBranchType() == Connection.BranchType.UNSPECIFIED) {
                    continue;
                }
            } else {
                // With several successors, the UNSPECIFIED one is followed only when no CASE
                // successor's id is among the step's references, and only when its own id is not
                // among them either.
                if (!conditionIsTrue) {
                    Connection nextConnection = null;
                    boolean caseMissing = true;
                    for (Connection nextConnec : nextList) {
                        String temp = nextConnec.getConnectionID();
                        
                        // A CASE successor present in the step means the switch took a case, so
                        // the default path is not followed.
                        if (nextConnec.getBranchType() == Connection.BranchType.CASE && hmBranches.containsKey(temp)) {
                            caseMissing = false;
                            continue;
                        } else if (nextConnec.getBranchType() == Connection.BranchType.UNSPECIFIED) {
                            nextConnection = nextConnec;
                        }
                    }
                    if (nextConnection != null && caseMissing) {
                        if (!hmBranches.containsKey(nextConnection.getConnectionID())) {
                            connection = nextConnection;
                            continue;
                        }
                    }
                }
            }
            break;
        }
    }
    
    /**
     * True when any reference resolves through BranchManager to a branch whose id equals the
     * connection's id; false for a connection without an id or for no references.
     */
    private boolean checkSwitchFallThrough(Connection startConnect, Collection<Teststep.BranchReference> refValues) {
        boolean result = false;
        for (Teststep.BranchReference reference : refValues) {
            BranchInformation refcon = masterController.getBranchManager().getBranch(reference.getID());
            if (startConnect.getConnectionID() != null && refcon != null && startConnect.getConnectionID().equals(refcon.getId())) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * A connection ends in a return when its target junction belongs to a TerminalSymbol.
     */
    private boolean endsInReturn(Connection connection) {
        ChartElement element = Helper.getOwnerFromJunction(connection.getTargetJunction());
        if (element instanceof TerminalSymbol) {
            return true;
        }
        return false;
    }
    
    /**
     * Break, goto and continue are all GotoSymbol targets told apart by the first label string, so
     * the label array must have at least one entry.
     */
    private boolean endsInBreak(Connection connection) {
        ChartElement element = Helper.getOwnerFromJunction(connection.getTargetJunction());
        if (element instanceof GotoSymbol) {
            String labelValues[] = ((GotoSymbol) element).getLabelText();            
            if (labelValues[0].equals("break")) {
                return true;
            }
        }
        return false;
    }
    
    private int endsInGoto(Connection connection)
    {
        ChartElement element = Helper.getOwnerFromJunction(connection.getTargetJunction());
        if (element instanceof GotoSymbol) {
            String labelValues[] = ((GotoSymbol) element).getLabelText();            
            if (labelValues[0].equals("goto")) {
                // The label id comes from the GotoSymbol's parent GotoBlock model; -1 is used to
                // mean "not a goto".
                GotoBlock gotoBlock = (GotoBlock) ((GotoSymbol) element).getParentElement();
                return gotoBlock.getModel().getLabelID();
            }
        }
        return -1;
    }
    
    private boolean endsInContinue(Connection connection) {
        ChartElement element = Helper.getOwnerFromJunction(connection.getTargetJunction());
        if (element instanceof GotoSymbol) {
            String labelValues[] = ((GotoSymbol) element).getLabelText();            
            if (labelValues[0].equals("continue")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * First connection carrying the label id, or null when none does.
     */
    private Connection findLabelConnection(int labelID) {
        for (Connection connection : connections) {
            if (connection.getLabelID() == labelID) {
                return connection;
            }
        }
        return null;
    }
        
    /**
     * Finds the nearest enclosing loop or switch block, then the first non-loop-body,
     * non-NOT_REACHED connection leaving the element behind its outgoing junction. For a switch,
     * that connection is returned. For a loop, its first UNSPECIFIED successor is returned, or
     * null when there is none.
     */
    private Connection getBlockExitConnection(Connection connection) {
        FlowBlock parent = getLoopSwitchBlock(connection.getParent());
        Connection nextConnection = findOutgoingConnection(parent.getOutgoingJunctionReference());
        
        if (parent instanceof LoopBlock) {
            List<Connection> nextList = nextConnection.getNextConnections();
            for (Connection nextC : nextList) {
                if (nextC.getBranchType() == Connection.BranchType.UNSPECIFIED) {
                    return nextC;
                }
            }
            return null;
        }
        return nextConnection;
    }
    
    private Connection findOutgoingConnection(JunctionReference reference) {
        ChartElement target = Helper.getOwnerFromJunction(reference);
        for (Connection connection: connections) {
            if (target == Helper.getOwnerFromJunction(connection.getSourceJunction())) {
                if (connection.getBranchType() != Connection.BranchType.LOOP_BODY &&
                    connection.getBranchType() != Connection.BranchType.NOT_REACHED) {
                    return connection;
                }
            }
        }
        return null;
    }
    
    /**
     * Climbs parent elements recursively, so the starting element needs a LoopBlock or SwitchBlock
     * among its ancestors.
     */
    private FlowBlock getLoopSwitchBlock(ChartElement flowElement) {
        if (flowElement instanceof LoopBlock ||
            flowElement instanceof SwitchBlock) {
            return (FlowBlock)flowElement;
        }
        return getLoopSwitchBlock(flowElement.getParentElement());
    }
    
    /**
     * Null when no connection is flagged initial; highlightPath then adds no function count, and
     * the forward walk from it does nothing.
     */
    private Connection getInitialConnection() {
        for (Connection connection : connections) {
            if (connection.isInitial()) {
                return connection;
            }
        }
        return null;
    }
    
    /**
     * Uses the links from linkConnections when present and returns that list as is; otherwise it
     * recomputes predecessors by matching elements without storing them.
     */
    public List<Connection> getPreviousConnections(Connection conn) {
        Connection spread_conn; 
        
        List<Connection> prevConn = new ArrayList<Connection>();
        
        if (conn.getPrevConnections().size() > 0) {
            return conn.getPrevConnections();
        }
        
        ChartElement startSymbol = Helper.getOwnerFromJunction(conn.getSourceJunction());
                            
        for (Connection tmp : connections) {                
            spread_conn = tmp;
            ChartElement spread_elem = Helper.getOwnerFromJunction(spread_conn.getTargetJunction());
                                    
            if (startSymbol == spread_elem) {                                                                                                       
                prevConn.add(spread_conn);
            }            
        }            
        return prevConn;
    }

    /**
     * Mirror of getPreviousConnections: successors are connections whose source element is this
     * connection's target element.
     */
    public List<Connection> getNextConnections(Connection conn) {
        Connection spread_conn; 
        
        List<Connection> prevConn = new ArrayList<Connection>();
        
        if (conn.getNextConnections().size() > 0) {
            return conn.getNextConnections();
        }
        
        ChartElement endSymbol = Helper.getOwnerFromJunction(conn.getTargetJunction());
                            
        for (Connection tmp : connections) {                
            spread_conn = tmp;
            ChartElement spread_elem = Helper.getOwnerFromJunction(spread_conn.getSourceJunction());
                                    
            if (spread_elem == endSymbol) {                                                                                                       
                prevConn.add(spread_conn);
            }            
        }            
        return prevConn;
    }
    
    /**
     * True when any predecessor is marked covered; this depends on a prior highlightPath run.
     */
    public boolean hasPrevConnectionBranchReached(Connection connection) {
        List<Connection> prevConnectionList = getPreviousConnections(connection);
        for (Connection tempCon : prevConnectionList) {
            if (tempCon.isCovered()) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean hasNextConnectionBranchReached(Connection connection) {
        List<Connection> nextConnectionList = getNextConnections(connection);
        for (Connection tempCon : nextConnectionList) {
            if (tempCon.isCovered()) {
                return true;
            }
        }        
        return false;                
    }
    
    /**
     * Clears the old selection and records this connection as the selected one. If its id resolves
     * to a branch, it marks the connection selected, sends the branch's source range to the code
     * view and selects a CaseSymbol at its source. With no branch, only the cleared state remains.
     */
    public void connectionClicked(Connection connection) {
        Point pStart;
        Point pEnd;
        removeSelections();
        
        masterController.getConnectionSelectionManager().setActualSelected(connection);
        
        String connectionID = connection.getConnectionID();
        BranchInformation branch = masterController.getBranchManager().getBranch(connectionID);
        
        if (branch != null) {
            connection.setSelected(true);

            if (branch.getBranchType() != Connection.BranchType.NO_DEF) {            
                pStart = branch.getPStart();
                pEnd = branch.getPEnd();
            } else {
                // A no-default branch has no range of its own, so a one-column range ending at its
                // end point is used. Example: end (12,40) gives start (11,40); the copy keeps the
                // branch's point unchanged.
                Point pEndSource = branch.getPEnd();
                pStart = new Point(pEndSource.x,pEndSource.y);
                pStart.x--;
                pEnd = branch.getPEnd();
            }

            CodeViewController.getInstance().updateSelection(pStart, pEnd);
            
            ChartElement ce = Helper.getOwnerFromJunction(connection.getSourceJunction());
            if (ce instanceof CaseSymbol) {
                ((CaseSymbol)ce).setSelected(true);
            }
        }
        
    }
    
    /**
     * Clears the selected flag on every connection and the code view selection; CaseSymbol
     * selection is not touched here.
     */
    public void removeSelections() {
        for (Connection connection : connections) {
            connection.setSelected(false);
        }
        CodeViewController.getInstance().updateSelection(0, 0);
    }
    
    /**
     * Matches by object identity on the source junction and returns the first hit, or null.
     */
    public Connection getConnectionWithSourceJunction(Junction junc) {
        for (Connection con : connections) {
            if (con.getSourceJunction() == junc) {
                return con;
            }
        }
        
        return null;
    }
    
}
