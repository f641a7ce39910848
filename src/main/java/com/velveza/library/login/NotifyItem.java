package com.velveza.library.login;

/** A notification entry of library.login.Global's notifyList. */
public class NotifyItem {
}
