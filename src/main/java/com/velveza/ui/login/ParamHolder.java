/*
 * Keeps login state in static fields shared across the whole process: two selected servers, a
 * target class and a stack of titles. Callers set them through the setters and read the titles
 * back in reverse order.
 */
package com.velveza.ui.login;

import com.velveza.library.login.Server;

import java.util.Stack;

public class ParamHolder {
    public static Server selServer = null;
    public static Server mAiFotoSelServer = null;
    public static Class mTargetClass = null;
    public static Stack<String> mTitleStack = new Stack<>();

    public static void setServer(Server server) {
        selServer = server;
    }

    public static void setAiFotoServer(Server server) {
        mAiFotoSelServer = server;
    }

    public static void setTargetClass(Class targetClass) { mTargetClass = targetClass; }

    public static void putStack(String title) {
        mTitleStack.push(title);
    }

    /**
     * Pops the newest title, so each pushed title is returned only once. An empty stack returns
     * null instead of throwing.
     */
    public static String getTitle() {
        if (!mTitleStack.isEmpty()) {
            return mTitleStack.pop();
        } else {
            return null;
        }
    }

}
