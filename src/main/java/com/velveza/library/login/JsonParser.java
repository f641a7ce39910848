/*
 * Declares a login result handler that takes a package name and a result string; its body performs
 * no work.
 */
package com.velveza.library.login;

public class JsonParser {
    public void login_result(String packageName ,String result){

    }
}
