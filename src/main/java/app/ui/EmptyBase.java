/*
 * Declares an empty abstract type with no members or behavior.
 */
package app.ui;

public abstract class EmptyBase {
}
