/*
 * Holds a name, value, hint and integer type as plain fields with getters and setters, with no
 * logic and no defaults beyond null and zero.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

public class StatusItem {
    private String name;
    private String value;
    private String hint;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
