/*
 * Wraps a name as a chip for the chipview library and returns it from getText, with an int type
 * that stays 0 when the one-argument constructor is used.
 */
package com.velveza.aifoto.beans;

import com.plumillonforge.android.chipview.Chip;

public class ItemChip implements Chip{

    private String mName;
    private int mType = 0;

    public ItemChip(String name){
        this.mName = name;
    }

    public ItemChip(String name, int type){
        this(name);
        mType = type;
    }

    @Override
    public String getText() {
        return mName;
    }

    public int getType(){
        return mType;
    }
}
