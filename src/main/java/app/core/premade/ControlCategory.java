package app.core.premade;

/**
 * The premade control trees PremadeControls offers.
 */
public enum ControlCategory {
    EMPTY_BUTTON,
    BUTTONS,
    SLIDERS
}
