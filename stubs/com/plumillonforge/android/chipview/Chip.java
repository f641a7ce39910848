package com.plumillonforge.android.chipview;

/** Stand-in for ChipView's Chip (library not served): one chip's text. */
public interface Chip {
    String getText();
}
