package co.mobiwise.materialintro.shape;

/** Stand-in for MaterialIntroView's ShapeType (library not served): the hole's shape. */
public enum ShapeType {
    CIRCLE, RECTANGLE
}
