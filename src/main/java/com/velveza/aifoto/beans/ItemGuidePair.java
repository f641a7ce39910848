/*
 * Pairs a guide version number with a guide type name and a flag for whether the guide matches a
 * new function. The constructor routes all three values through the setters, so any check placed
 * in a setter also applies at construction.
 */
package com.velveza.aifoto.beans;

public class ItemGuidePair {
    // Versions
    private int guideVersion;
    // Types of guide
    private String guideType;
    // Match new function
    private boolean isNewFunction;

    public ItemGuidePair(int guideVersion, String guideType, boolean isNewFunction) {
        setGuideVersion(guideVersion);
        setGuideType(guideType);
        setNewFunction(isNewFunction);
    }

    public boolean isNewFunction() {
        return isNewFunction;
    }

    /**
     * Named setNewFunction while the field is isNewFunction, matching the bean pattern for the
     * boolean getter isNewFunction().
     */
    public void setNewFunction(boolean newFunction) {
        isNewFunction = newFunction;
    }

    public int getGuideVersion() {
        return guideVersion;
    }

    public void setGuideVersion(int guideVersion) {
        this.guideVersion = guideVersion;
    }

    public String getGuideType() {
        return guideType;
    }

    public void setGuideType(String guideType) {
        this.guideType = guideType;
    }
}
