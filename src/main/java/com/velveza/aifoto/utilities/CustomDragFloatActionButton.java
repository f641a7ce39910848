/*
 * Gives a drag-enabled floating action button the device's screen width, screen height and toolbar
 * height at construction time by passing all three to the parent's setupParam.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;

import com.velveza.ui.utilities.UITool;
import com.getbase.floatingactionbutton.DragFloatActionButton;

public class CustomDragFloatActionButton extends DragFloatActionButton {

  public CustomDragFloatActionButton(Context context) {
    super(context);

    int iWidth = UITool.getScreenWidth(context);
    int iHeight = UITool.getScreenHeight(context);
    int iToolbarHeight = UITool.getToolbarHeight(context);
    setupParam(iWidth, iHeight, iToolbarHeight);
  }
}
