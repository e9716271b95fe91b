/*
 * Holds one action category of a course, its id, name and list of actions, and travels between
 * screens as a Serializable extra.
 */
package com.tellatra.fitness.coach.entry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The actions of one category in a course. Serializable, so everything it holds must be too.
 */
public class Course implements Serializable {

    private String actionTypeId = "", actionTypeName = "";
    /**
     * Ids and names start as empty strings and the list as an empty list, so a new Course has no
     * nulls; the getter hands out the live list, which callers change in place.
     */
    private ArrayList<Action> actionList = new ArrayList<>();

    public String getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(String actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    public String getActionTypeName() {
        return actionTypeName;
    }

    public void setActionTypeName(String actionTypeName) {
        this.actionTypeName = actionTypeName;
    }

    public ArrayList<Action> getActionList() {
        return actionList;
    }

    /**
     * Stores the given list itself, so later changes to that list show up here.
     */
    public void setActionList(ArrayList<Action> actionList) {
        this.actionList = actionList;
    }
}
