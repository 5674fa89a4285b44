package com.obbebex.tessy.views.plot.dnd.internal;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFScalar;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.views.plot.dnd.DragDropIDs;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Class VariablesStringParser.
 */
public class VariablesStringParser {

    /**
     * Gets the Variables from dnd string.
     *
     * @param paramString
     *            the dnd string (containing variable IDs and the Objects
     *            Passing
     * @param validIDs
     *            the valid ids for limiting variables to array or scalar
     * @return the variables from string or null if none were found
     */
    public static Map<IFObject, IFPass> getVariablesFromString(final String paramString, String ... validIDs) {
        // A TDE string has the form "<DataType>:<x>:<id>" and carries no type token, so it is
        // tried first and bypasses validIDs.
        Map<IFObject, IFPass> variables = getVariablesFromTDEString(paramString);
        if (variables != null) {
            return variables;
        }
        // split drops trailing empty tokens, so for a non-empty string tokens.length is always at
        // least 1.
        String[] tokens = paramString.split(DragDropIDs.SEPARATOR);

        if (tokens.length == 0) {
            return null;
        }

        // check type for compatibility
        String type = tokens[0];

        boolean isValidID = false;
        for (String id : validIDs) {
            if (type.equals(id)) {
                isValidID = true;
                break;
            }
        }
        if (!isValidID) {
            return null;
        }

        // Every second token holds an object id, optionally followed by
        // PASSING_SEPARATOR and the passing of the object
        List<Integer> objectsList = new LinkedList<>();
        Map<Integer, IFPass> passingMap = new HashMap<>();
        // The loop starts at 1 and steps by 2, so for "Scalar#12#15" only "12" is read and "15" is
        // skipped.
        for (int i = 1; i < tokens.length; i = i + 2) {
            try {
                String[] objectToPassingTokens = tokens[i].split(DragDropIDs.PASSING_SEPARATOR);
                // A non-numeric id is skipped by the catch below; a bad passing name is not
                // caught, because valueOf throws IllegalArgumentException.
                int id = Integer.parseInt(objectToPassingTokens[0]);
                objectsList.add(id);
                if (objectToPassingTokens.length == 2){
                 IFPass passing = IFPass.valueOf(objectToPassingTokens[1]);
                    if (passing != null) {
                        passingMap.put(id, passing);
                    }
                }
            }
            catch (NumberFormatException nfe) {
                // nothing to set
            }
        }

        if (objectsList.size() == 0) {
            return null;
        }
        variables = new HashMap<>();
        IFObject[] ifObjects = PlotFactory.getInstance().getVariablesFromIDs(objectsList);
        for (IFObject object : ifObjects) {
            // passingMap is keyed by the parsed id, so a lookup finds it only when getId() returns
            // that same value.
            IFPass passing = passingMap.get(object.getId());
            if (passing == null){
                passing = object.getPassing();
            }
            // The map is keyed by object, so a duplicate id yields a single entry.
            variables.put(object, passing);
        }
        return variables;
    }

    /**
     * Gets the variables from TDE string.
     *
     * @param paramString
     *            the param string
     * @return the variables from TDE string
     */
    private static Map<IFObject, IFPass> getVariablesFromTDEString(final String paramString) {

        String[] findinfTokens = paramString.split(":");

        // Exactly three colon-separated parts are needed; anything else is not a TDE string.
        if (findinfTokens.length != 3) {
            return null;
        }
        // The first token defines input or output
        DataType dataType = DataType.valueOf(findinfTokens[0]);
        if (dataType == null) {
            return null;
        }
        // Every DataType other than Input is treated as output.
        IFPass passing = dataType == DataType.Input ? IFPass.IN : IFPass.OUT;
        String treeviewKey = findinfTokens[2];
        // try to parse the treeviewKey value, which should be the ID of the
        // object
        int id = 0;
        try {
            id = Integer.parseInt(treeviewKey);
        }
        catch (NumberFormatException e) {
            return null;
        }
        List<Integer> tmpList = new ArrayList<Integer>(1);
        tmpList.add(id);
        IFObject[] ifObjects = PlotFactory.getInstance().getVariablesFromIDs(tmpList);
        if (ifObjects == null || ifObjects.length == 0) {
            return null;
        }
        Map<IFObject, IFPass> returnMap = new HashMap<>();
        // Only the first resolved object is used, matching the single id in the string.
        returnMap.put(ifObjects[0], passing);
        return returnMap;
    }

    /**
     * Checks if the data string is a scalar.
     *
     * @param paramString
     *            the param string
     * @return true, if is scalar
     */
    public static boolean isScalar(String paramString) {
        Map<IFObject, IFPass> variables = getVariablesFromTDEString(paramString);
        if (variables != null) {
            IFObject[] t = new IFObject[variables.size()];
            // The TDE string holds a single object, so element 0 decides the kind.
            return variables.keySet().toArray(t)[0] instanceof IFScalar;
        }
        String[] tokens = paramString.split(DragDropIDs.SEPARATOR);
        if (tokens.length == 0) {
            return false;
        }
        String isScalar = tokens[0];
        if (!isScalar.equals(DragDropIDs.SCALAR) && !isScalar.equals(DragDropIDs.SCALAR_INTERNAL)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Checks if the data is internal.
     *
     * @param paramString
     *            the param string
     * @return true, if this is coming from the plot table (internal)
     */
    public static boolean isInternal(String paramString) {
        Map<IFObject, IFPass> variables = getVariablesFromTDEString(paramString);
        if (variables != null) {
            // TDE strings never come from the plot table, so they are never internal.
            return false;
        }
        String[] tokens = paramString.split(DragDropIDs.SEPARATOR);
        if (tokens.length == 0) {
            return false;
        }
        String isArray = tokens[0];
        if (!isArray.equals(DragDropIDs.ARRAY_INTERNAL) && !isArray.equals(DragDropIDs.SCALAR_INTERNAL)) {
            return false;
        }
        else {
            return true;
        }
    }
}
