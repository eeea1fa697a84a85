/*
 * Downloads one URL into a directory on its own thread and reports through a horizontal progress
 * dialog and toasts. The file is named from the URL or from the Content-Disposition header. The
 * constructor checks the directory through prepare, but start() does not check canDownload(), so
 * callers must check it first; the thread can be started only once. The download thread reaches
 * the UI only by posting to mHandler, sharing ContentLength, Progress and cancelDownload with
 * those posts. unRegistrer and registrer detach the dialog and attach a new one to another
 * context, reopening it if it was showing.
 */
package afzkl.development.mVideoPlayer.classes;

import afzkl.development.libmedia.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile {
	private ProgressDialog mProgress;
	private URL fileUrl;
	private File downloadDir;
	private String defaultFileName;
	private String defaultFileExt;
	private Context mContext;
	private Context mApplicationContext;
	private int ContentLength = 0;
	private int Progress = 0;
	private boolean canDownload = false;
	private boolean progressIsShowing = false;
	private boolean cancelDownload = false;
	/**
	 * Runs once, through start(), and asks for the dialog before it connects.
	 */
	private Thread download = new Thread(new Runnable() {
		public void run() {
			showProgressDialog();
			String outDir = downloadDir.getPath() + "/";
			InputStream input = null;
			OutputStream output = null;
			try {
				URLConnection connection = fileUrl.openConnection();
				input = connection.getInputStream();

				String outFile;

				String contentDisposition = null;
				// http reply header fields
				ContentLength = connection.getContentLength();
				String fileUrlString = fileUrl.toString();

				if (fileUrlString.matches("^http:\\/\\/.*?\\/.*?\\.\\w{1,8}$")) {
					if (fileUrlString.endsWith("/"))
						fileUrlString = fileUrlString.substring(0,
								fileUrlString.length() - 1);

					int webFileNameIdx = fileUrlString.lastIndexOf("/");
					int extIdx = fileUrlString.lastIndexOf(".");
					outFile = fileUrlString.substring(webFileNameIdx + 1,
							extIdx);
					String webFileExt = fileUrlString.substring(extIdx);
					outFile += webFileExt;
				} else {
					contentDisposition = connection
							.getHeaderField("Content-Disposition");
					// The name is the text between the first and last double quote:
					// filename="sub.srt" gives sub.srt. getName() drops any directory part so the
					// file stays in outDir. Fewer than two quotes, an empty name, "." or ".." fall
					// back to the defaults.
					if (contentDisposition != null && contentDisposition.indexOf("\"") < contentDisposition.lastIndexOf("\"")) {
						int nameStart = contentDisposition.indexOf("\"") + 1;
						int nameEnd = contentDisposition.lastIndexOf("\"");
						outFile = new File(contentDisposition.substring(nameStart,
								nameEnd)).getName();
						if (outFile.length() == 0 || outFile.equals(".")
								|| outFile.equals("..")) {
							outFile = defaultFileName + defaultFileExt;
						}
					} else {
						outFile = defaultFileName + defaultFileExt;
					}
				}

				output = new BufferedOutputStream(new FileOutputStream(outDir
						+ outFile));
				// Progress is posted only on every third read. With full 1024-byte reads, updates
				// go out at 3072, 6144 and so on, and bytes read after the last update are never
				// posted.
				int total = 0, count, cycles = 0;
				byte data[] = new byte[1024];
				// cancelDownload is tested after each read, so once Cancel is pressed the chunk
				// just read is not written and the loop ends.
				while (((count = input.read(data)) != -1) && !cancelDownload) {
					output.write(data, 0, count);
					total += count;
					if (cycles == 2) {
						Progress = total;
						updateProgressDialog();
						cycles = 0;
					} else {
						cycles++;
					}
				}
				if (cancelDownload) {
					showToast(mApplicationContext
							.getString(R.string.DownloadFileClass_Information_DownloadAborted));
				} else {
					showToast(mApplicationContext
							.getString(R.string.DownloadFileClass_Information_DownloadComplete)
							+ ":\n" + outDir + outFile);
				}
			} catch (IOException IOex) {
				// An opened connection with no output file means the file could not be created.
				showToast(mApplicationContext
						.getString(input != null && output == null ? R.string.DownloadFileClass_Error_InvalidPathWrite : R.string.Global_Error_NoNetworkConnection));
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					input.close();
					output.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Sits outside the inner try, so the dialog is hidden after success, failure or
				// cancel.
				dismissProgressDialog();
			}
		}
	});

	/**
	 * Kept as a single shared instance so unRegistrer can remove pending updates. It sets the max
	 * again each time because the show post may run before ContentLength is read. getContentLength
	 * gives -1 when the length is unknown.
	 */
	private Runnable mUpdate = new Runnable() {
		public void run() {
			mProgress.setMax(ContentLength);
			mProgress.setProgress(Progress);
		}
	};

	/**
	 * Created when the object is built, so it posts to the looper of the constructing thread,
	 * which must have one. Dialogs and toasts run on that thread.
	 */
	private Handler mHandler = new Handler();

	public DownloadFile(URL FileUrl, File DownloadDir,
			String DefaultFileName, String DefaultFileExt, Context Context) {
		fileUrl = FileUrl;
		downloadDir = DownloadDir;
		defaultFileName = DefaultFileName;
		defaultFileExt = DefaultFileExt;
		mContext = Context;
		// Must be set before registrer runs, because registrer reads its strings through the
		// application context.
		mApplicationContext = mContext.getApplicationContext();
		registrer(mContext);
		prepare();
	}

	/**
	 * A missing URL or directory leaves canDownload false, with no toast. A path that is not an
	 * existing directory is swapped for the subtitles folder on external storage. That folder is
	 * then created if needed and must be writable.
	 */
	private void prepare() {
		if (fileUrl == null || fileUrl.toString().length() == 0
				|| downloadDir == null || downloadDir.toString().length() == 0) {
			canDownload = false;
		} else {
			if (!downloadDir.isDirectory()) {
				downloadDir = new File(Environment.getExternalStorageDirectory()
						.toString() + "/download/subtitles");
				showToast(mApplicationContext
						.getString(
								R.string.DownloadFileClass_Error_InvalidPathChanged,
								downloadDir.toString()));
			}
			if (!downloadDir.exists() && !downloadDir.mkdirs()) {
				canDownload = false;
				showToast(mApplicationContext
						.getString(R.string.DownloadFileClass_Error_InvalidPathCreateDirs));
			} else if (!downloadDir.canWrite()) {
				canDownload = false;
				showToast(mApplicationContext
						.getString(R.string.DownloadFileClass_Error_InvalidPathWrite));
			} else {
				canDownload = true;
			}
		}
	}

	public void start() {
		download.start();
	}

	public boolean canDownload() {
		return canDownload;
	}

	/**
	 * Does nothing while unregistered, so the download goes on without a dialog.
	 */
	private void showProgressDialog() {
		if (mProgress != null) {
			mHandler.post(new Runnable() {
				public void run() {
					// unRegistrer may have run since this was posted.
					if (mProgress != null) {
						mProgress.setMax(ContentLength);
						mProgress.setProgress(0);
						mProgress.show();
						progressIsShowing = true;
					}
				}
			});
		}
	}

	private void updateProgressDialog() {
		if (mProgress != null) {
			mHandler.post(mUpdate);
		}
	}

	public void dismissProgressDialog() {
		if (mProgress != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mProgress != null) {
						mProgress.dismiss();
						progressIsShowing = false;
					}
				}
			});
		}
	}

	private void showToast(final String Message) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mApplicationContext, Message, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Dismisses the dialog directly rather than through dismissProgressDialog, so
	 * progressIsShowing keeps its value and the next registrer can reopen the dialog. Show and
	 * dismiss posts still pending find mProgress null and do nothing.
	 */
	public void unRegistrer() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		mHandler.removeCallbacks(mUpdate);
		mContext = null;
	}

	/**
	 * Builds a new dialog on the given context on each call. Hide only dismisses the dialog while
	 * the download goes on; Cancel also sets the flag the copy loop checks.
	 */
	public void registrer(Context Context) {
		mContext = Context;
		mProgress = new ProgressDialog(mContext);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setTitle(mApplicationContext
				.getString(R.string.DownloadFileClass_Dialog_Title_Downloading));
		mProgress.setButton(
				mApplicationContext.getString(R.string.Global_Button_Hide),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismissProgressDialog();
					}
				});
		mProgress.setButton2(
				mApplicationContext.getString(R.string.Global_Button_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelDownload = true;
						dismissProgressDialog();
					}
				});
		if (progressIsShowing)
			showProgressDialog();
	}
}
