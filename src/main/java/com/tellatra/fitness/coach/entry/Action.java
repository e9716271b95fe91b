/*
 * Serializable holder for one exercise action: its id, its name, its type name, the list of Group
 * sets done for it, a unit code, a default value, and two boolean flags. Every field starts
 * non-null: strings are "" or "0", groupList is an empty list, and both flags are true. Code that
 * reads an Action built without setters therefore gets these defaults instead of null.
 */
package com.tellatra.fitness.coach.entry;

import java.io.Serializable;
import java.util.ArrayList;

public class Action implements Serializable {
    private String actionId = "", actionName = "", actionTypeName = "";
    /**
     * Group is Serializable too, so the ArrayList and its sets serialize along with the action.
     */
    private ArrayList<Group> groupList = new ArrayList<>();
    /**
     * Both are kept as strings. The unit codes listed here are the same ones Group.getGroup turns
     * into unit text.
     */
    private String unitType = "0", defaultValue = "0";//unitType 0-个 1-千克 2-千米 3-分钟 4-千卡
    private boolean isExpand = true;
    private boolean enable = true;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * Returns the live list rather than a copy, so a caller that adds or removes sets changes this
     * action.
     */
    public ArrayList<Group> getGroupList() {
        return groupList;
    }

    public void setGroupList(ArrayList<Group> groupList) {
        this.groupList = groupList;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public String getActionTypeName() {
        return actionTypeName;
    }

    public void setActionTypeName(String actionTypeName) {
        this.actionTypeName = actionTypeName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        // Each set in groupList is printed with Group.toString.
        return "Action{" +
                "actionId='" + actionId + '\'' +
                ", actionName='" + actionName + '\'' +
                ", actionTypeName='" + actionTypeName + '\'' +
                ", groupList=" + groupList +
                ", unitType='" + unitType + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", isExpand=" + isExpand +
                ", enable=" + enable +
                '}';
    }
}
