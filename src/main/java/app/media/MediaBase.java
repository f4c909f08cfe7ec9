/*
 * Declares an empty abstract base type with no fields or methods.
 */
package app.media;

public abstract class MediaBase {
}
