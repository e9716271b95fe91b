/*
 * Holds one set of an action as strings: a value, a time value, a unit code, and a display label
 * built from them. The label is built the first time it is read and then kept.
 */
package com.tellatra.fitness.coach.entry;

import java.io.Serializable;

public class Group implements Serializable {
    private String value = "", timeValue = "";
    private String unitType = "0", group = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTimeValue() {
        return timeValue;
    }

    public void setTimeValue(String timeValue) {
        this.timeValue = timeValue;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    /**
     * Builds the label only while group is "", and the result is then cached. Later changes to
     * value, timeValue or unitType do not show until setGroup("") clears it. Example: value "20",
     * unitType "1", timeValue "3" gives "20千克*3".
     */
    public String getGroup() {
        if (group.equals("")) {
            // The default unit covers code "0" and any code not matched below.
            String unit = "个";
            if (unitType.equals("1")) {
                unit = "千克";
            } else if (unitType.equals("2")) {
                unit = "千米";
            } else if (unitType.equals("3")) {
                unit = "分钟";
            } else if (unitType.equals("4")) {
                unit = "千卡";
            }
            group = value + unit + "*" + timeValue;
        }
        return group;
    }

    /**
     * Setting a non-empty label stops getGroup from deriving its own.
     */
    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return "Group{" +
                "value='" + value + '\'' +
                ", timeValue='" + timeValue + '\'' +
                ", unitType='" + unitType + '\'' +
                ", group='" + group + '\'' +
                '}';
    }
}
