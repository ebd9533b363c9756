/*
 * Declares an empty public base class with no fields or methods.
 */
package app.core.ui.base;

public class BaseComponent {
}
