/*
 * Declares a public final class that holds no fields or methods.
 */
package app.architect.android;

public final class PushService$$ExternalSyntheticBackport0 {
}
