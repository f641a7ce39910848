package co.mobiwise.materialintro.shape;

/** Stand-in for MaterialIntroView's FocusGravity (library not served): where on the target the hole sits. */
public enum FocusGravity {
    LEFT, CENTER, RIGHT
}
