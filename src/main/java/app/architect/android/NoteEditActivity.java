package app.architect.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * The note widget's edit dialog. Edits are saved locally through WidgetStore.putNoteEdit and the
 * widgets are repainted at once; the push to the server runs on a background thread when the
 * PressRelay credentials are present. A note marked "cut" is opened in the main app instead.
 */
public class NoteEditActivity extends Activity {

  /** The PendingIntent that opens this dialog for one widget - the action and request code are
   *  derived from the widget id so two note widgets each get their own PendingIntent rather
   *  than PendingIntent-dedup-ing into one another. */
  static PendingIntent intent(Context context, int widgetId) {
    Intent intent = new Intent(context, NoteEditActivity.class);
    intent.setAction("app.architect.android.NOTE_EDIT." + widgetId);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Widget 12 gets request code 700012 and action "app.architect.android.NOTE_EDIT.12".
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing match, and FLAG_IMMUTABLE stops the
    // holder from filling them in.
    return PendingIntent.getActivity(context, widgetId + 700000,
        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private String noteId;
  private String base;
  private EditText title, body;

  @Override
  protected void onCreate(Bundle saved) {
    // The theme follows the system night mode and has to be set before super.onCreate and
    // setContentView, or the dialog window won't use it.
    boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    setTheme(night
        ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
        : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
    super.onCreate(saved);
    Intent launch = getIntent();
    // A missing intent or extra falls through as INVALID_APPWIDGET_ID, and the lookup below
    // decides what that yields.
    int id = launch == null ? AppWidgetManager.INVALID_APPWIDGET_ID
        : launch.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    JSONObject cached = WidgetStore.content(getApplicationContext(), id);
    JSONObject note = cached == null ? null : cached.optJSONObject("note");
    // With no cached content or no "note" object, the dialog closes without showing anything.
    if (note == null) {
      finish();
      return;
    }
    noteId = note.optString("id");
    // The body as opened, kept as the fallback base for save().
    base = note.optString("body", "");
    if (note.optBoolean("cut", false)) {
      // A "cut" note isn't edited here: hand it to the main app as a note: url.
      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra(ReminderStore.EXTRA_URL, "note:" + noteId);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
      return;
    }
    // Tapping outside the dialog doesn't dismiss it; only the "cancel"/"save" buttons below
    // close it (wired to finish()/save()).
    setFinishOnTouchOutside(false);
    float density = getResources().getDisplayMetrics().density;
    // 20dp of side padding, e.g. 40px at density 2.0.
    int pad = Math.round(20 * density);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(pad, Math.round(16 * density), pad, Math.round(8 * density));
    title = new EditText(this);
    // Fixed ids let the framework restore typed text after recreation, which happens after the
    // setText calls here.
    title.setId(0x0A7E0001);
    title.setHint(R.string.widget_title_hint);
    title.setText(note.optString("title", ""));
    title.setSingleLine(true);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    column.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    body = new EditText(this);
    body.setId(0x0A7E0002);
    body.setHint(R.string.widget_note_hint);
    body.setText(base);
    body.setGravity(Gravity.TOP | Gravity.START);
    body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    // The body grows from 6 to 14 lines, then scrolls.
    body.setMinLines(6);
    body.setMaxLines(14);
    body.setVerticalScrollBarEnabled(true);
    body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    column.addView(body, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.END);
    Button cancel = new Button(this, null, android.R.attr.borderlessButtonStyle);
    cancel.setText(R.string.widget_cancel);
    cancel.setOnClickListener(v -> finish());
    Button save = new Button(this, null, android.R.attr.borderlessButtonStyle);
    save.setText(R.string.widget_save);
    save.setOnClickListener(v -> save());
    actions.addView(cancel);
    actions.addView(save);
    column.addView(actions, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(column);
    // Size the dialog to roughly 94% of the screen width (capped at 560dp) and show the IME.
    if (getWindow() != null) {
      int screenWidth = getResources().getDisplayMetrics().widthPixels;
      // On a 1080px screen at density 2.625, min(1015.2, 1470) gives 1015px. Wide screens stop at
      // 560dp.
      int desired = Math.round(Math.min(screenWidth * 0.94f, 560 * density));
      getWindow().setLayout(desired, ViewGroup.LayoutParams.WRAP_CONTENT);
      getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    // Focus goes to the body with the cursor at the end, so typing appends to the note.
    body.requestFocus();
    body.setSelection(body.getText().length());
  }

  private void save() {
    Context app = getApplicationContext();
    String newTitle = title.getText().toString();
    String newBody = body.getText().toString();
    // Save locally and repaint first - never make the UI wait on the push.
    long editedAt = WidgetStore.putNoteEdit(app, noteId, newTitle, newBody, base);
    WidgetRender.renderAll(app);
    // Best-effort immediate sync on a background thread; the edit is marked sent only when the
    // relay confirms it.
    String noteIdForThread = noteId;
    // Push the base recorded with the stored edit, falling back to the base this dialog opened with.
    JSONObject recordedEdit = WidgetStore.noteEdit(app, noteId);
    String baseForPush = recordedEdit == null ? base : recordedEdit.optString("base", base);
    // The thread captures only the application context and locals, not this activity, so it can
    // outlive finish() below.
    new Thread(() -> {
      if (PressRelay.ready(app) && PressRelay.sendNoteEdit(
        app, noteIdForThread, newTitle, newBody, baseForPush, editedAt)) {
        WidgetStore.markNoteEditSent(app, noteIdForThread, editedAt);
      }
      // This runs whether the push succeeded, failed or was skipped for missing credentials.
      WidgetPlugin.wake(false);
    }).start();
    // The dialog closes at once. It doesn't wait for the push.
    finish();
  }
}
