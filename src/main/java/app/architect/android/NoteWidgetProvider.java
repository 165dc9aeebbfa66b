package app.architect.android;

/** The note widget provider (kind "note"). */
public class NoteWidgetProvider extends BaseWidgetProvider {
  /**
   * Always "note", the kind named in the class comment.
   */
  @Override String kind() { return "note"; }
}
