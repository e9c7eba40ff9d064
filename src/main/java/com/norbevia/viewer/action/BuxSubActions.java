package com.norbevia.viewer.action;

import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * This class handles the list of subactions for BUX viewer actions.
 * 
 */
public class BuxSubActions
{
    /**
     * Sub-actions are kept in the order they were added or listed in the serialized string.
     */
    private ArrayList<BuxSubAction> actions = new ArrayList<BuxSubAction>();

    /**
     * Add a subaction to the list.
     * 
     * @param subAction
     */
    public void add(BuxSubAction subAction)
    {
        actions.add(subAction);
    }

    /**
     * Remove a subaction from the list.
     * 
     * @return Subaction removed from the list.
     */
    public BuxSubAction remove(int index)
    {
        // Removing shifts every later sub-action down by one index.
        return actions.remove(index);
    }

    /**
     * Get a subaction at a particular index.
     * 
     * @param index
     * @return Subaction.
     */
    public BuxSubAction get(int index)
    {
        return actions.get(index);
    }

    /**
     * Get the size of the subactions list.
     * 
     * @return Size of the subaction list.
     */
    public int size()
    {
        return actions.size();
    }

    /**
     * Replaces the list with subactions created from serializedString, a comma
     * delimited list of subaction class names in square brackets. Each class
     * must be in the com.norbevia.viewer.action package and have a constructor
     * taking an INorbeviaViewerState and a NorbeviaViewerServiceFactory.
     * 
     * Expected Format is "[SubAction1,SubAction2,SubAction3]" Example
     * "[BuxQueryReportViewSubAction,BuxQueryReportSpecSubAction,BuxRunReportSubAction]"
     * 
     * @param serializedString
     * @param state
     * @param factory
     * @throws ClassNotFoundException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws IllegalArgumentException
     * @throws NoSuchMethodException
     * @throws SecurityException
     */
    public void fromString(String serializedString, INorbeviaViewerState state,
            NorbeviaViewerServiceFactory factory)
            throws ClassNotFoundException, SecurityException,
            NoSuchMethodException, IllegalArgumentException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException
    {
        // Cleared first, so if an exception is thrown below, the list holds only the sub-actions
        // built before the failure.
        actions.clear();

        // Drops the first and last characters as the brackets: "[A, B]" becomes "A, B". A string
        // shorter than two characters throws here.
        serializedString = serializedString.substring(1, serializedString
                .length() - 1);
        // Each name is trimmed after the split, so the ", " separators from toString work. "[]"
        // yields one empty name, and loading that class fails.
        String[] remainingActions = serializedString.split(",");
        for (int index = 0; index < remainingActions.length; index++)
        {
            String className = remainingActions[index].trim();

            // Names are resolved only inside this package.
            String classNameExt = "com.norbevia.viewer.action." + className;
            Class subActionClass = Class.forName(classNameExt);

            Constructor con = subActionClass.getConstructor(
                    INorbeviaViewerState.class, NorbeviaViewerServiceFactory.class);
            // A class that is not a BuxSubAction throws ClassCastException here.
            actions.add((BuxSubAction) con.newInstance(state, factory));
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return actions.toString();
    }
}
