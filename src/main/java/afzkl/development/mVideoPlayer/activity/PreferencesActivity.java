/*
 * Settings screen built from R.xml.preferences. onCreate looks up the clickable preferences by key
 * and routes their clicks to onPreferenceClick. That method does one of three things: it edits the
 * default SharedPreferences directly through a dialog (colour pickers, ad-free key, app picker,
 * font list), it runs a database or cache action at once, or it starts a browser activity for a
 * result. onActivityResult then stores the returned path under the key that matches the request
 * code. The change listener is registered only between onResume and onPause, and it reacts only to
 * list layout keys.
 */
package afzkl.development.mVideoPlayer.activity;

import afzkl.development.libmedia.R;
import afzkl.development.libsubtitle.font.Font;
import afzkl.development.libsubtitle.font.FontAdapter;
import afzkl.development.libsubtitle.font.FontUtils;
import afzkl.development.mVideoPlayer.GlobalApplication;
import afzkl.development.mVideoPlayer.classes.AdFreeKeys;
import afzkl.development.mVideoPlayer.database.DatabaseHelper;
import afzkl.development.mVideoPlayer.dialog.AppPickerDialog;
import afzkl.development.mVideoPlayer.dialog.ColorPickerDialog;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class PreferencesActivity extends PreferenceActivity implements
		OnPreferenceClickListener, OnSharedPreferenceChangeListener
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult's switch, so
	 * each must be distinct.
	 */
	private final static int RESULT_VIDEO_DIRECTORIES = 4;
	private final static int RESULT_SUBTITLE_DOWNLOAD_PATH = 5;
	private final static int RESULT_FONT_FOLDER = 6;

	/**
	 * Created in onCreate and used only by the remove and wipe actions in onPreferenceClick.
	 */
	DatabaseHelper db;

	/**
	 * Each field is filled in onCreate by findPreference. onPreferenceClick identifies a click by
	 * comparing the clicked key with each field's getKey.
	 */
	Preference SubtitleFontColor;
	Preference WidgetsFontColor;
	Preference SubtitleBorderColor;
	Preference RemoveDatabase;
	Preference WipeVideoDataTable;
	Preference WipePlaylistTable;
	Preference VideoDirectories;
	Preference SubtitleDownloadPath;
	Preference SubtitleFont;
	Preference SubtitleFontFolder;
	Preference AdFreeKey;
	Preference EmptyThumbCache;
	Preference EmptyPosterCache;
	Preference mOpenWithApp;

	ListPreference VideoListStyle;
	ListPreference CharacterEncoding;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate and before any content is added, so the window uses this pixel
		// format from the start.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		db = new DatabaseHelper(this);
		// findPreference returns null for a key absent from the XML. The
		// setOnPreferenceClickListener calls below would then throw a NullPointerException, so
		// these keys must exist in R.xml.preferences.
		VideoDirectories = findPreference("video_directories");
		SubtitleFontColor = findPreference("subtitle_color_v2");
		WidgetsFontColor = findPreference("widgets_color_v2");
		SubtitleBorderColor = findPreference("subtitle_border_color");
		SubtitleFont = findPreference("subtitle_font");
		SubtitleFontFolder = findPreference("subtitle_font_folder");
		SubtitleDownloadPath = findPreference("download_path");
		RemoveDatabase = findPreference("remove_database");
		WipeVideoDataTable = findPreference("wipe_video_data");
		WipePlaylistTable = findPreference("wipe_playlist");
		mOpenWithApp = findPreference("unsupported_open_with");
		AdFreeKey = findPreference("adfree_key");
		EmptyThumbCache = findPreference("empty_thumb_cache");
		EmptyPosterCache = findPreference("empty_poster_cache");

		// These two are cast but get no click listener. Their values are edited by the standard
		// list dialog, and list_style changes are caught in onSharedPreferenceChanged.
		CharacterEncoding = (ListPreference) findPreference("subtitle_encoding");
		VideoListStyle = (ListPreference) findPreference("list_style");

		VideoDirectories.setOnPreferenceClickListener(this);
		SubtitleFontColor.setOnPreferenceClickListener(this);
		WidgetsFontColor.setOnPreferenceClickListener(this);
		SubtitleBorderColor.setOnPreferenceClickListener(this);
		SubtitleDownloadPath.setOnPreferenceClickListener(this);
		SubtitleFont.setOnPreferenceClickListener(this);
		SubtitleFontFolder.setOnPreferenceClickListener(this);
		RemoveDatabase.setOnPreferenceClickListener(this);
		WipeVideoDataTable.setOnPreferenceClickListener(this);
		WipePlaylistTable.setOnPreferenceClickListener(this);
		EmptyThumbCache.setOnPreferenceClickListener(this);
		EmptyPosterCache.setOnPreferenceClickListener(this);
		AdFreeKey.setOnPreferenceClickListener(this);
		mOpenWithApp.setOnPreferenceClickListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When no path is stored, the summary shows the default: the external storage root plus
		// /download/subtitles. onActivityResult replaces the summary after a new folder is picked.
		String path = prefs.getString("download_path", Environment.getExternalStorageDirectory() + "/download/subtitles");
		SubtitleDownloadPath.setSummary(path);
		
		// The pro version needs no ad-free key
		if (((GlobalApplication) getApplication()).isProVersion())
		{
			AdFreeKey.setEnabled(false);
		}
		else
		{
			AdFreeKey.setEnabled(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so the restart toast appears
		// only while this screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Keys are tested in order and the first match handles the click. If nothing matches,
		// false is returned so the preference's default click handling goes ahead.
		String key = preference.getKey();
		boolean isDealtWith = false;

		if (key.equals(VideoDirectories.getKey()))
		{
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The stored directory string, or the external storage root when none is stored, goes
			// to the browser in the paths extra. The browser returns the edited string in the same
			// extra name.
			String paths = settings.getString("video_directories",
					Environment.getExternalStorageDirectory()
							.getAbsolutePath());

			Intent openDirectoryBrowser = new Intent(this,
					VideoDirectoriesActivity.class);
			openDirectoryBrowser.putExtra("paths", paths);
			startActivityForResult(openDirectoryBrowser,
					RESULT_VIDEO_DIRECTORIES);
			isDealtWith = true;
		}
		else if (key.equals(SubtitleFontColor.getKey()))
		{
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// White is the starting colour when nothing is stored. OK commits the picker's colour
			// at once, and Cancel leaves the preference unchanged.
			int currentColor = prefs.getInt("subtitle_color_v2", Color.WHITE);

			final ColorPickerDialog dialog = new ColorPickerDialog(this,
					currentColor);
			dialog.setAlphaSliderVisible(true);
			dialog.setTitle(R.string.ColorPickerDialog_Title);
			dialog.setButton(getString(R.string.Global_Button_Ok),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("subtitle_color_v2",
									dialog.getColor());
							editor.commit();

						}
					});

			dialog.setButton2(getString(R.string.Global_Button_Cancel),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Do nothing
						}
					});

			dialog.show();
			isDealtWith = true;
		}
		else if (key.equals(WidgetsFontColor.getKey()))
		{
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Same flow as the subtitle colour, under the widgets_color_v2 key.
			int currentColor = prefs.getInt("widgets_color_v2", Color.WHITE);

			final ColorPickerDialog dialog = new ColorPickerDialog(this,
					currentColor);
			dialog.setAlphaSliderVisible(true);
			dialog.setTitle(R.string.ColorPickerDialog_Title);
			dialog.setButton(getString(R.string.Global_Button_Ok),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("widgets_color_v2",
									dialog.getColor());
							editor.commit();

						}
					});

			dialog.setButton2(getString(R.string.Global_Button_Cancel),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Do nothing
						}
					});

			dialog.show();
			isDealtWith = true;
		}
		else if (key.equals(SubtitleBorderColor.getKey()))
		{
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Border colour defaults to black rather than white, with the same OK and Cancel
			// handling.
			int currentColor = prefs.getInt("subtitle_border_color",
					Color.BLACK);

			final ColorPickerDialog dialog = new ColorPickerDialog(this,
					currentColor);
			dialog.setAlphaSliderVisible(true);
			dialog.setTitle(R.string.ColorPickerDialog_Title);
			dialog.setButton(getString(R.string.Global_Button_Ok),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("subtitle_border_color",
									dialog.getColor());
							editor.commit();

						}
					});

			dialog.setButton2(getString(R.string.Global_Button_Cancel),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Do nothing
						}
					});

			dialog.show();
			isDealtWith = true;
		}
		else if (key.equals(SubtitleDownloadPath.getKey()))
		{
			Intent i = new Intent(this,
					FileBrowserActivity.class);
			// No extras are passed, so the browser opens at its own default folder. The chosen
			// folder comes back in the path extra.
			startActivityForResult(i, RESULT_SUBTITLE_DOWNLOAD_PATH);
			isDealtWith = true;
		}
		else if (key.equals(RemoveDatabase.getKey()))
		{
			// Runs as soon as the preference is clicked, with no confirmation dialog; only a toast
			// follows.
			db.deleteDatabase();
			Toast.makeText(this, R.string.PreferencesActivity_DatabaseRemoved,
					Toast.LENGTH_SHORT).show();
			isDealtWith = true;
		}
		else if (key.equals(WipeVideoDataTable.getKey()))
		{
			// Each wipe drops one table by name: table_videos here, table_playlists below.
			db.dropTable("table_videos");
			Toast.makeText(this,
					R.string.PreferencesActivity_VideoDataTableWiped,
					Toast.LENGTH_SHORT).show();
			isDealtWith = true;
		}
		else if (key.equals(WipePlaylistTable.getKey()))
		{
			db.dropTable("table_playlists");
			Toast.makeText(this, R.string.PreferencesActivity_PlaylistTableWiped,
					Toast.LENGTH_SHORT).show();
			isDealtWith = true;
		}
		else if (key.equals(AdFreeKey.getKey()))
		{
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			final Editor editor = settings.edit();

			LayoutInflater li = getLayoutInflater();
			View layout = li.inflate(R.layout.dialog_adfree,
					(ViewGroup) findViewById(R.id.AdfreeDialog_Root));
			final EditText enterCode = (EditText) layout
					.findViewById(R.id.AdfreeDialog_EnterCode);
			final TextView validText = (TextView) layout
					.findViewById(R.id.AdfreeDialog_ValidCode);
			// The field is filled with the stored key, or left empty when none is stored, before
			// the validity label is first set.
			enterCode.setText(settings.getString("adfree_key", ""));

			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			alert_box.setView(layout);
			alert_box.setTitle(R.string.AdfreeDialog_Title);

			// The initial label reflects the stored key. The TextWatcher below then re-checks the
			// whole text after every edit and switches the label text and colour between green and
			// red.
			if (AdFreeKeys.keyAccepted(enterCode.getText().toString()))
			{
				validText.setText(R.string.AdfreeDialog_ValidKey);
				validText.setTextColor(this.getResources().getColor(R.color.green));
			}
			else
			{
				validText.setText(R.string.AdfreeDialog_InvalidKey);
				validText.setTextColor(this.getResources().getColor(R.color.red));
			}

			enterCode.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count)
				{
					if (AdFreeKeys
							.keyAccepted(enterCode.getText().toString()))
					{
						validText.setText(R.string.AdfreeDialog_ValidKey);
						validText.setTextColor(PreferencesActivity.this
								.getResources().getColor(R.color.green));
					}
					else
					{
						validText.setText(R.string.AdfreeDialog_InvalidKey);
						validText.setTextColor(PreferencesActivity.this
								.getResources().getColor(R.color.red));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});

			alert_box.setPositiveButton(R.string.Global_Button_Ok,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Whatever was typed is saved, whether or not keyAccepted approves it.
							// The validity check only drives the label.
							editor.putString("adfree_key", enterCode.getText()
									.toString());
							editor.commit();
							dialog.dismiss();
						}
					});
			alert_box.setNegativeButton(R.string.Global_Button_Cancel, null);
			alert_box.show();
			isDealtWith = true;
		}
		else if (key.equals(EmptyThumbCache.getKey()))
		{
			File cacheDir = DataFolderUtils.getExternalFilesDirectory(this,
					DataFolderUtils.TYPE_THUMBNAILS);
			try
			{
				// cleanDirectory deletes the contents but keeps the folder. Any exception, for
				// example a missing folder, is only printed, and the click still counts as
				// handled.
				FileUtils.cleanDirectory(cacheDir);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			isDealtWith = true;
		}
		else if (key.equals(EmptyPosterCache.getKey()))
		{
			File cacheDir = DataFolderUtils.getExternalFilesDirectory(this,
					DataFolderUtils.TYPE_POSTERS);
			try
			{
				FileUtils.cleanDirectory(cacheDir);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			isDealtWith = true;
		}
		else if (key.equals(mOpenWithApp.getKey()))
		{
			final SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			final Editor editor = settings.edit();
			
			// Open app picker
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://"), "video/*");
			final AppPickerDialog appPicker = new AppPickerDialog(this, i);
			
			appPicker.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id)
				{
					Intent chosenIntent = appPicker.getIntentForPosition(position);
					
					// Only the package of the chosen app is stored, under unsupported_open_with.
					editor.putString("unsupported_open_with", chosenIntent.getPackage());
					editor.commit();
					appPicker.dismiss();
				}
			});
			
			appPicker.setButton(this.getString(R.string.Global_Button_Reset), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Reset stores null, which clears the chosen app.
					editor.putString("unsupported_open_with", null);
					editor.commit();
				}
			});
			
			appPicker.setButton2(this.getString(R.string.Global_Button_Cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			
			appPicker.show();
			
			isDealtWith = true;
		}
		else if (key.equals(SubtitleFont.getKey()))
		{
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// The string "-" is the default when no font folder has been chosen. It is passed
			// unchanged to FontUtils.getFontList.
			String fontFolder = prefs
					.getString("subtitle_font_folder", "-");
			
			final ArrayList<Font> fonts = FontUtils.getFontList(this, fontFolder);
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			
			// Setting Dialog Title
			alertDialog.setTitle(R.string.PreferencesActivity_Title_SubtitleFont);
			
			FontAdapter adapter = new FontAdapter(this, fonts);
			alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int selection) { 
		        	// Save selected font
		        	Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		    		// The selection index points into the same fonts list that the adapter
		    		// displays. The font's name is stored, not its index.
		    		prefsEdit.putString("subtitle_font", fonts.get(selection).getName());
		    		prefsEdit.commit();
		        }
		    });
			
			alertDialog.create().show();
			isDealtWith = true;
		}
		else if (key.equals(SubtitleFontFolder.getKey()))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The stored folder goes to the browser as home_dir only when a file exists at that
			// path. With the "-" default or a removed folder, the browser starts at its own
			// default.
			String lastPath = prefs.getString("subtitle_font_folder", "-");
			
			Intent i = new Intent(this, FileBrowserActivity.class);
			i.putExtra("mode", FileBrowserActivity.SELECTION_MODE_FOLDER);
			if (new File(lastPath).exists())
			{
				i.putExtra("home_dir", lastPath);
			}
			startActivityForResult(i, RESULT_FONT_FOLDER);
			isDealtWith = true;
		}
		
		
		return isDealtWith;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// An editor is made for every result, but it is committed only when the result is
		// RESULT_OK. A cancelled browser changes nothing.
		SharedPreferences customSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = customSharedPreference.edit();

		switch (requestCode)
		{
		case RESULT_VIDEO_DIRECTORIES:
			if (resultCode == RESULT_OK)
			{
				editor.putString("video_directories",
						data.getStringExtra("paths"));
				editor.commit();
			}
			break;

		case RESULT_SUBTITLE_DOWNLOAD_PATH:
			if (resultCode == RESULT_OK)
			{
				editor.putString("download_path",
						data.getStringExtra("path"));
				editor.commit();
				// Updates the summary so the screen shows the new download_path without being
				// reopened.
				SubtitleDownloadPath.setSummary(data.getStringExtra("path"));
			}
			break;
			
		case RESULT_FONT_FOLDER:
			if (resultCode == RESULT_OK)
			{
				editor.putString("subtitle_font_folder",
						data.getStringExtra("path"));
				editor.commit();
			}
			break;

		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		// Only list_style and video_list_theme trigger the notice that a restart is needed.
		// Changes to any other key are ignored here.
		if (key.equals("list_style") || key.equals("video_list_theme"))
		{
			Toast.makeText(this, R.string.Global_Information_RestartApp, Toast.LENGTH_LONG).show();
		}
	}
}
