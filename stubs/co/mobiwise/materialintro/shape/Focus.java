package co.mobiwise.materialintro.shape;

/** Stand-in for MaterialIntroView's Focus (library not served): how much of the target the hole covers. */
public enum Focus {
    ALL, MINIMUM, NORMAL
}
