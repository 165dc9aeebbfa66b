/*
 * Names the "actions" kind, which the base provider stores for widgets still without one.
 */
package app.architect.android;

public class ActionWidgetProvider extends BaseWidgetProvider {
    @Override String kind() { return "actions"; }
}
