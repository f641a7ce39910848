/*
 * Lists twelve font styles as enum constants, each pairing a weight with an optional italic
 * suffix.
 */
package com.velveza.aifoto.beans;

public class TypeFaces {
    public enum TYPEFACE{
        black,
        black_italic,
        bold,
        bold_italic,
        italic,
        light,
        light_italic,
        medium,
        medium_italic,
        regular,
        thin,
        thin_italic
    }
}
