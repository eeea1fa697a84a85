package afzkl.development.mVideoPlayer.classes;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ReadWrite {
    public ReadWrite(){ }
    //Read text from a txt file
	
	public String ReadFromSD(String Path)throws IOException{
		// Every line, the last included, gets "\n", so the result always ends in a newline unless
		// the file is empty.
		StringBuilder contents = new StringBuilder();
		//declare a file reader and pass it the location of the file
		BufferedReader input =  new BufferedReader(new FileReader(new File(Path))); 
		String line = null; //define a string variable
		//Do a loop to read line by line
		try {
		while (( line = input.readLine()) != null){ //while there is content on the current line
		            contents.append(line); //add the line to the end of the buffer
		            contents.append("\n"); 
		        }
		} finally {
		try {
						input.close();
					} catch (IOException e) {
				
						e.printStackTrace();
					}
		}
		return contents.toString();
		
	}
	public boolean WriteToSD(String Path,String TextToWrite){
		// Any exception gives false after printing the stack trace; FileWriter replaces existing
		// content.
		boolean success=true;
		try
		{
		   File file=new File(Path);
		   FileWriter fileW=new FileWriter(file); 
		   BufferedWriter out = new BufferedWriter(fileW);  
		   try {
		   out.write(TextToWrite); 
		   } finally {
		   out.close(); //close the writer stream 
		   }
		}
		catch (Exception e) 
			{  
				success=false;//set the success variable to false
		   e.printStackTrace(); //prints the exception on LogCat 
			} 
		return success;		
	}
	public String ReadFromData(Context context,String fileName)
	{
		//the string that will hold the text
		String data="";
		//define an input stream that will open the file and stream to char buffer
		FileInputStream fIn=null;
		InputStreamReader isr=null;
		//we declare a char buffer that we will use to stream to using the input stream
		char []inputBuffer=new char[5000];
		try
		{
			fIn=context.openFileInput(fileName);
			
			isr=new InputStreamReader(fIn);
			
			// Reads through the 5000-char buffer until the end of the file.
			StringBuilder read = new StringBuilder();
			int count;
			while ((count = isr.read(inputBuffer)) != -1) read.append(inputBuffer, 0, count);
			data=read.toString();
		}
		catch(Exception e){e.printStackTrace();}
		finally
		{
			try 
			{
				// Both stay null when the file can't be opened, e.g. before it is first written.
				if (isr != null) isr.close();
				if (fIn != null) fIn.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// trim() strips the surrounding whitespace of the content; a file that can't be read
		// gives "".
		return data.trim();
		
	}
	public boolean WriteToData(Context context,String fileName,String TextToWrite)
	{
		boolean success=true;
		//the OutputStream that will write to the file
		OutputStreamWriter isw=null;
		FileOutputStream fOut=null;
		
		try
		{
			//open file in private mode
			fOut=context.openFileOutput(fileName,Context.MODE_PRIVATE);
			//we define an writer that will write to the output stream using a write method
			isw=new OutputStreamWriter(fOut);
			//write method
			isw.write(TextToWrite);
			
			isw.flush();
			
		}
		catch(Exception e){success=false;}
		finally
		{
			try 
			{
				isw.close();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}
	
     
  }
