/*
 * Declares the guide kinds for the drawer, options and settings screens, plus badge positions that
 * each carry an int code read through getNumericType.
 */
package com.velveza.aifoto.beans;

public class EnumGuide {

    // guide
    public enum GUIDE_TYPE
    {
        DRAWER_SETTING,
        OPTIONS_OVERFLOW,
        OPTIONS_MEDIASOURCE,

        SETTING_INSTANTUPLOAD_TOGGLE,
        SETTING_INSTANTUPLOAD_MEDIASOURCE
    }


    // badge
    public enum BADGE_POS {
        TOP_RIGHT(9),
        CENTER(5);

        /**
         * Set once by the constructor and never changed, since no setter exists.
         */
        private int type;
        BADGE_POS(int i) {
            type = i;
        }

        public int getNumericType() {
            return type;
        }
    }
}
