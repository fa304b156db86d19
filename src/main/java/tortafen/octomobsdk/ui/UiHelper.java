/*
 * A final class in the ui package that declares no fields or methods.
 */
package tortafen.octomobsdk.ui;

public final class UiHelper {
}
