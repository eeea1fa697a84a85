/*
 * Serves both as the provider of a home-screen shortcut and as that shortcut's target. A launch
 * with ACTION_CREATE_SHORTCUT returns a shortcut intent that points back at this same activity.
 * Any other launch reads the last played row from VideoTable and starts VideoPlayerActivity
 * resuming it. Either way the activity finishes inside onCreate without showing a screen.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.ArrayList;

public class LastPlayedShortcutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();

		// The shortcut built in setupShortcut uses ACTION_MAIN, so tapping it later lands in the
		// else branch.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action))
		{
			setupShortcut();
		}
		else
		{
			resumeLastVideo(this);
		}

		// Called on both paths, so the activity never stays on screen.
		finish();
	}

	/**
	 * Returns true only when a row was found and the player was started. Otherwise it shows a
	 * toast and returns false.
	 */
	public static boolean resumeLastVideo(Context context)
	{
		boolean success = false;

		VideoTable table = VideoTable.getInstance(context
				.getApplicationContext());
		Cursor cursor = table.getLastPlayed();

		// A null cursor and an empty cursor are treated the same way, as nothing to resume.
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			// The player takes a list of paths even for one video; is_playlist false marks it as a
			// single item.
			ArrayList<String> pathList = new ArrayList<String>();
			pathList.add(cursor
					.getString(cursor
							.getColumnIndex("path")));

			Intent play = new Intent(context, VideoPlayerActivity.class);
			play.putExtra("is_playlist", false);
			play.putExtra("resume_from", cursor.getInt(cursor
					.getColumnIndex("resume_position")));
			play.putExtra("video_paths", pathList);
			context.startActivity(play);
			
			// Both branches close the cursor and the table before returning.
			cursor.close();
			table.close();
			success = true;
		}
		else
		{
			Toast.makeText(context, R.string.LastPlayedShortcutActivity_NoVideoToResume, Toast.LENGTH_LONG).show();
			if (cursor != null) cursor.close();
			table.close();
		}

		return success;
	}

	private void setupShortcut()
	{
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, this.getClass().getName());

		// Then, set up the container intent (the response to the caller)
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.LastPlayedShortcutActivity_ResumeLastVideo));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
				this, R.drawable.ic_resume_playback);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		setResult(RESULT_OK, intent);

	}

}
