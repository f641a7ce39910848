/*
 * Describes one entry in a long-press menu: an int action id, its label and an icon resource id.
 * Because there is no constructor, both ints start at 0 and the text at null until the setters
 * run.
 */
package com.velveza.aifoto.beans;

public class ItemLongPressMenu {
    private int mActionId;
    private String mActionText;
    private int mActionIconId;

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int mActionId) {
        this.mActionId = mActionId;
    }

    public String getActionText() {
        return mActionText;
    }

    public void setActionText(String mActionText) {
        this.mActionText = mActionText;
    }

    public int getActionIconId() {
        return mActionIconId;
    }

    public void setActionIconId(int mActionIconId) {
        this.mActionIconId = mActionIconId;
    }


}
