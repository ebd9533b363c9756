/*
 * Declares an empty type, used as the type of PremadeControl's tag field.
 */
package app.core.premade;

public class PremadeTag {
}
