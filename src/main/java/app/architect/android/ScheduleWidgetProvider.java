/*
 * A BaseWidgetProvider whose only own code reports the kind "schedule".
 */
package app.architect.android;

public class ScheduleWidgetProvider extends BaseWidgetProvider {
    @Override String kind() { return "schedule"; }
}
