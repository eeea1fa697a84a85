/*
 * Records uncaught crashes to files and later offers to email them. init replaces the default
 * uncaught-exception handler, keeps the previous one and snapshots package and device build
 * details. On a crash, uncaughtException builds a text report (date, details, stack trace, each
 * cause's trace), writes it as a .stacktrace file in the app's private files folder, and passes
 * the throwable on to the previous handler. On a later run, checkAndSendEmail finds those files
 * and asks the user either to mail up to six of them (deleting all) or to delete them. init must
 * run first, since it sets appContext and FilePath, which both paths use.
 */
package afzkl.development.mVideoPlayer;

import afzkl.development.libmedia.R;
import afzkl.development.mVideoPlayer.classes.ReadWrite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Random;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler  {
	 
    /**
     * Created on the first getInstance call and reused afterwards, so GlobalApplication and other
     * callers share the collected details.
     */
    private static GlobalExceptionHandler S_mInstance = null;
    /**
     * Captured in init; uncaughtException forwards every crash to it after saving the report, so
     * the platform's normal crash behaviour still follows.
     */
    private Thread.UncaughtExceptionHandler defHandler; // original handler
    /**
     * Filled by collectInformation; all are assigned after the package lookup in one try block, so
     * they stay null (Time stays 0) if that lookup throws.
     */
    String PackageName, VersionName, FilePath, Type, AndroidVersion;
    String PhoneModel,ID, Board, Brand, Device, Display, FingerPrint, Host, Model, Product, Tags, User;
    long Time;
    private Context appContext;
 
    public GlobalExceptionHandler() { super(); }
 
    static public GlobalExceptionHandler getInstance()
    {
        if (S_mInstance == null)
        {
            S_mInstance = new GlobalExceptionHandler();
        }
        return S_mInstance;
    }
 
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Report sections are appended in a fixed order: header with date, device details, main
        // stack trace, then the cause traces.
        final StringBuilder Report = new StringBuilder();
        final Date CurDate = new Date();
 
        Report.append("Error Report Collected On: " + CurDate.toString() + "\n\n");
        Report.append("Information:\n");
        Report.append("==============\n\n");
        Report.append(this.createInformationString());
        Report.append("\n\n");
 
        Report.append("Stack : \n");
        Report.append("======= \n");
        // One StringWriter is reused for the main trace and for every cause below.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        Report.append(stacktrace);
        Report.append("\n");
 
        Report.append("Cause : \n");
        Report.append("======= \n");
 
        // Walk the chain of causes
        Throwable cause = e.getCause();
        while(cause != null)
        {
            ((StringWriter) result).getBuffer().setLength(0);
            cause.printStackTrace(printWriter);
            Report.append(result.toString());
            cause = cause.getCause();
        }
        printWriter.close();
        Report.append("****  End of current Report ***");
        // The file is written before forwarding because the previous handler may end the process.
        this.saveAsFile(Report.toString());
    	defHandler.uncaughtException(t, e);
    }
 
    // initialize the exception handler and retrieve the default handler
	public void init(Context context)
    {
        // The current default must be read before replacing it, or the previous handler would be
        // lost.
        defHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.collectInformation(context);
        // saveAsFile uses this context to open the report file.
        this.appContext = context;
    }

	public long getAvailableInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    // Available blocks times block size gives bytes; for example 1000 blocks of 4096 bytes
	    // gives 4,096,000. Both values are held as long, so the product is a long.
	    return availableBlocks * blockSize;
	}

	public long getTotalInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long totalBlocks = stat.getBlockCount();
	    // Same calculation using the total block count instead of the free one.
	    return totalBlocks * blockSize;
	}
 
    private void collectInformation(Context context)
    {
    	
        // Get Version Name and Package
        PackageManager pm = context.getPackageManager();
        try {
        	
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),0);
            this.VersionName = pi.versionName;
            this.PackageName = pi.packageName;
            // openFileOutput writes into this folder, which is why getErrorFileList lists FilePath
            // to find saved reports.
            this.FilePath = context.getFilesDir().getAbsolutePath();
            this.PhoneModel = android.os.Build.MODEL;
            this.AndroidVersion = android.os.Build.VERSION.RELEASE;
            this.Board = android.os.Build.BOARD;
            this.Brand = android.os.Build.BRAND;
            this.Device = android.os.Build.DEVICE;
            this.Display = android.os.Build.DISPLAY;
            this.FingerPrint = android.os.Build.FINGERPRINT;
            this.Host = android.os.Build.HOST;
            this.ID = android.os.Build.ID;
            this.Model = android.os.Build.MODEL;
            this.Product = android.os.Build.PRODUCT;
            this.Tags = android.os.Build.TAGS;
            this.Time = android.os.Build.TIME;
            this.Type = android.os.Build.TYPE;
            this.User = android.os.Build.USER;
        } catch (PackageManager.NameNotFoundException e) {
           e.printStackTrace();
        }
    }
 
    public String createInformationString()
    {
        // One "label: value" line per collected field; the memory sizes are measured when this
        // runs, which during a crash is the crash time.
        String ReturnVal = "";
        ReturnVal += "Version: " + this.VersionName + "\n";
        ReturnVal += "Package: " + this.PackageName + "\n";
        ReturnVal += "FilePath: " + this.FilePath + "\n";
        ReturnVal += "Phone Model: " + this.PhoneModel + "\n";
        ReturnVal += "Android Version: " + this.AndroidVersion + "\n";
        ReturnVal += "Board: " + this.Board + "\n";
        ReturnVal += "Brand: " + this.Brand + "\n";
        ReturnVal += "Device: " + this.Device + "\n";
        ReturnVal += "Display: " + this.Display + "\n";
        ReturnVal += "Finger Print: " + this.FingerPrint + "\n";
        ReturnVal += "Host: " + this.Host + "\n";
        ReturnVal += "ID: " + this.ID + "\n";
        ReturnVal += "Model: " + this.Model + "\n";
        ReturnVal += "Product: " + this.Product + "\n";
        ReturnVal += "Tags: " + this.Tags + "\n";
        ReturnVal += "Time: " + this.Time + "\n";
        ReturnVal += "Type: " + this.Type + "\n";
        ReturnVal += "User: " + this.User + "\n";
        ReturnVal += "Total Internal memory: " + getTotalInternalMemorySize() + "\n";
        ReturnVal += "Available Internal memory: " + getAvailableInternalMemorySize() + "\n";
        
        return ReturnVal;
    }
    
    /**
     * This method shoot an Errorreport to the developers email
     */
    private void sendErrorMail(Context _context, String ErrorContent) {
    	
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	String subject = "mVideoPlayer " + VersionName + " - Crash Report";
    	String body = ErrorContent + "\n\n";
    	
    	sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
    	sendIntent.putExtra(Intent.EXTRA_TEXT, body);
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	// The message/rfc822 type asks for apps that handle email messages; the chooser lets the
    	// user pick one.
    	sendIntent.setType("message/rfc822");
         
    	_context.startActivity(Intent.createChooser(sendIntent, "Title:"));
    }
    
    private void saveAsFile(String ErrorContent) {
        try {
                Random generator = new Random();
                // The number ranges from 0 to 99998; if two crashes draw the same number, the
                // later report replaces the earlier file.
                int random = generator.nextInt(99999);
                String FileName = "stack-" + random + ".stacktrace";
                FileOutputStream trace = appContext.openFileOutput(FileName, Context.MODE_PRIVATE);
                try {
                    trace.write(ErrorContent.getBytes());
                } finally {
                    trace.close();
                }
        } catch(IOException ioe) {
        	
        }
    }
 
    private String[] getErrorFileList() {
        // Uses the files folder recorded in collectInformation; mkdir creates it if it is missing.
        File dir = new File(FilePath + "/");
        // Try to create the files folder if it doesn't exist
        dir.mkdir();
        // Filter for ".stacktrace" files
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };
        // Returns bare file names, not paths; the result can be null if the folder cannot be
        // listed.
        return dir.list(filter);
    }
    private boolean isThereAnErrorFile() {
        String[] ErrorList = getErrorFileList();
        
        // A null list and an empty list both count as no saved reports.
        if((ErrorList != null) && (ErrorList.length > 0)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Looks if there are any Saved Error Files to Send
     * @param _context
     */
    public void checkAndSendEmail(final Context _context) {
        // No dialog is shown when there are no report files.
        if(isThereAnErrorFile()) {
        	
            // Reads the saved trace files
            final ReadWrite rw = new ReadWrite();
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
    		
    		builder.setTitle(R.string.CrashReporterClass_Dialog_Title);
    		
    		builder.setMessage(R.string.CrashReporterClass_Dialog_Message);
    		
    		builder.setPositiveButton(R.string.Global_Button_Yes, new DialogInterface.OnClickListener() {
    			
    			// OnClickListener On Positive :
    			
    			public void onClick(DialogInterface dialog, int which) {
                    try {
                    	
    					final StringBuilder wholeText = new StringBuilder();
    					
    					// curIndex counts the files seen; the test "<= 5" lets indices 0 to 5
    					// through, so the first six files in listing order go into the mail and
    					// later ones are deleted unread.
    					int curIndex = 0;
	                    for(String curString : getErrorFileList())
	                    {
	                       if(curIndex <= 5)
	                       {
	                            wholeText.append("New Trace Collected:\n");
	                            wholeText.append("=====================\n");
	                            wholeText.append(rw.ReadFromData(_context, curString));
	                        }
	                        // DELETE FILES !!!!
	                        File curFile = new File(FilePath + "/" + curString);
	                        // Every listed file is deleted, whether or not it was included, so the
	                        // same reports are not offered again on the next check.
	                        curFile.delete();
	                        curIndex++;
	                    }
	
	                    // Sent once, after the loop; if reading a file throws, the loop stops, no
	                    // mail is sent and the files not yet reached stay on disk.
	                    sendErrorMail(_context, wholeText.toString());
                    } catch(Exception e) {
                    	e.printStackTrace();
                    }
    			}
    		});
    		
    		builder.setNegativeButton(R.string.Global_Button_Cancel, new DialogInterface.OnClickListener() {
    			
    			// OnClickListener On Negative :

				@Override
				public void onClick(DialogInterface dialog, int which) {

                    // Cancel discards all saved reports instead of keeping them for the next
                    // check.
                    deleteErrorDumps(_context);
				}
    		});
    		
    		builder.show();
        }
    }
    
    /**
     *  Lets remove the Saved Error Files
     */
    public void deleteErrorDumps(Context _context) {
    	
        try {
            
        	// The check also keeps the loop from iterating a null listing.
        	if(isThereAnErrorFile()) {
                for(String curString : getErrorFileList()) {
                   // DELETE FILES !!!!
                	
	                File curFile = new File(FilePath + "/" + curString);
	                curFile.delete();
                }
            }
            
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
