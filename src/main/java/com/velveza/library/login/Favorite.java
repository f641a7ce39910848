package com.velveza.library.login;

/** Favourite servers of library.login.Global. */
public class Favorite {
}
