/*
 * Runs an AppleScript snippet, first through a javax.script engine and otherwise through the
 * osascript command. The engine path is tried only while the VoiceManager counter is below 5. Each
 * time the engine cannot be found the counter rises, so after five misses every call goes straight
 * to the process.
 */
package app.apple;

import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import app.util.ProcessOutputReader;

public class AppleScriptRunner 
{

    public static boolean run(String script)
    {
    	// An exception from eval returns false without raising the counter, so only a missing
    	// engine counts toward the limit of 5.
    	if (VoiceManager.getInstance().getCount() < 5) // only allow this to fail 5 times. After that use directly as executable.
    	{
	    	boolean result = runWithEngine(script);
	    	if (result) return true;
    	}
    	// Reached after any engine failure or once the limit is hit; false comes back only if the
    	// process cannot be launched.
    	boolean processResult = runWithProcess(script);
    	if (processResult) return true;
    	return false;
    }
    
    private static boolean runWithEngine(String script)
    {
    	try 
    	{
	    	ScriptEngine engine = new ScriptEngineManager().getEngineByName("AppleScriptEngine");
	    	if (engine == null) 
	    	{
	    		VoiceManager.getInstance().incrementCount(); // increase count until we decide to attempt with OSASCRIPT process.
	    		
	    		return false;
	    	}
	    	System.out.println("Apple Script: " + script);
	        engine.eval(script);
	        return true;
    	}
    	catch (Exception ex) 
    	{
			System.out.println("Error running Apple Script: " + ex.getMessage());

    		return false;
    	}
    }

    private static boolean runWithProcess(String script)
    {
    	Runtime rt = Runtime.getRuntime();
        String[] commands = {"osascript", "-e", script};
    	
        Process proc = null;
        
		try 
		{
			proc = rt.exec(commands);
			ProcessOutputReader err = new ProcessOutputReader(proc.getErrorStream(), "ERROR", "Apple Script");
			ProcessOutputReader out = new ProcessOutputReader(proc.getInputStream(), "LOG  ", "Apple Script");
			
 			err.start();
			out.start();
			
	        // True means the osascript process started, not that the script succeeded, because its
	        // exit code is never checked.
	        return true;
		} 
		catch (IOException e) 
		{
			return false;
		}
    	
    }

}
