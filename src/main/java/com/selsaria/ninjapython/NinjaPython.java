/*
 * Bridges a B4A app to a native embedded Python interpreter, whose native methods are bound when
 * the class loads. Initialize installs the Python standard library into the app's internal files
 * directory and then passes that directory to the native init. Installation copies two zip assets,
 * the stdlib and a lib-dynload archive chosen by the CPU family that native code reports. It
 * extracts both and deletes the zip copies, and it is skipped when both extracted folders already
 * exist. Reset repeats only the init step.
 */
package com.selsaria.ninjapython;

import android.content.res.AssetManager;

import anywheresoftware.b4a.BA;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// *********** DOCUMENTATION ***********
@BA.Version(1.03f) 
@BA.ShortName("NinjaPython") 
@BA.Author("Example Labs")
// ***********  PUBLIC FUNCS ***********
public class NinjaPython {
	
	//
	// Version
	//	
	public String AboutLib = "NinjaPython 1.03 by Example Labs.\r\nCompilation timestamp: [31/10/2017 @ 21:29:53]";
	
	//
	// Load native library
	//
	static {
		// Runs once when the class is first loaded, so every native method is bound before any
		// instance exists.
		System.loadLibrary("NinjaPython");
	}
	
	//
	// Internal flash-mem path of AndroidApps
	//
	private String internalDir = BA.applicationContext.getFilesDir().getAbsolutePath();
	
	//
	// Init. Python
	//
	private native int init(String stdlibDir);
	
	//
	// Detect CPU Arch
	//
	private native String getCpuFamily();
	
	//
	// Add path to $sys.path
	//
	public native int AddImportPath(String Path);
	
	//
	// Run Python statement  
	//
	public native String Execute(String PyCode);	
	
	//
	// Enable or disable status messages
	//
	public native void LogStatusMessages(boolean Enabled);
	
	//
	// Prints all processed input
	//
	public native void LogInput(boolean Enabled);	
	
	//
	// Prints all produced output
	//
	public native void LogOutput(boolean Enabled);
	
	//
	// Reset Python-interpreter 
	//
	public void Reset() {
		// Calls init without install, so the Lib and lib-dynload folders from an earlier
		// Initialize must already be on disk.
		init(internalDir);
	}
	
	// 
	// Destroy python upon exit 
	//
	public native void Finalize();

    //
    // Initiate Python      
    //
    public void Initialize() throws IOException  {
    	
    	// Must come first because init is handed the directory that install fills.
    	install();  // Install Py-2 
       
    	init(internalDir);
    }
    
    private void install() throws IOException {
    	
        // For example, a CPU family of "ARM" selects the asset "lib-dynload.arm.zip".
        String python_dynloadAsset  = 
    		"lib-dynload." + getCpuFamily().toLowerCase() + ".zip"; 		

        String stdlibZpath    = internalDir + "/" + "python2.7.zip";
        String libdynloadZpath = internalDir + "/" + "lib-dynload.zip";   

        File PythonLibDir    = new File(internalDir + "/" + "Lib");
        File DynLoadLibDir   = new File(internalDir + "/" + "lib-dynload");
        
        // Both paths must exist as directories; if either is missing, both archives are copied and
        // extracted again over whatever is there.
        if (PythonLibDir.exists() && 
        	PythonLibDir.isDirectory() &&
        	DynLoadLibDir.exists() && 
        	DynLoadLibDir.isDirectory()) {
        	
        	BA.Log("[NinjaPython] Python 2.7.9 installation found in: " + internalDir);
        
        } else {
    
            copyAssetFile("python2.7.zip", stdlibZpath);
            copyAssetFile(python_dynloadAsset, libdynloadZpath);
            
            // Stdlib entries are placed under Lib, while lib-dynload entries go straight into
            // internalDir, so the skip check only finds lib-dynload if that archive's entry paths
            // carry the folder name.
            unzip(stdlibZpath, internalDir + "/" + "Lib");
            unzip(libdynloadZpath, internalDir);
            
    		// The zips are temporary copies; the delete results are not checked.
    		new File(stdlibZpath).delete();
    		new File(libdynloadZpath).delete();
    		
    		BA.Log("[NinjaPython] Python 2.7.9 was successfuly installed in: " + internalDir);
        }
    }

    private void copyAssetFile(String assetName, String outPath) 
    			throws IOException {
    	
        AssetManager assetManager = 
        		BA.applicationContext.getAssets();
    	
        try (InputStream in = assetManager.open(assetName);
        		OutputStream out = new FileOutputStream(outPath)) {
        
            final byte[] buf = new byte[1024];

            int read;
            // Stops at end of stream, where read returns -1.
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        }
    }

    private void unzip(String zipFile, String targetLocation) 
    			throws IOException {

        File fileDir = new File(targetLocation);
        
        if (!fileDir.exists()) {
        	fileDir.mkdir();
        }

        try (ZipInputStream zipstream = 
        		new ZipInputStream(new FileInputStream(zipFile))) {
        
            ZipEntry ze = zipstream.getNextEntry();

            while (ze != null) {
        	
                String entryName = ze.getName();
                String filePath = 
                	targetLocation + File.separator + entryName;
            
                // File entries are written by extractFile, which creates no parent folders, so
                // their directories must already exist or appear as earlier directory entries.
                if (!ze.isDirectory()) {
            	
                    extractFile(zipstream, filePath);      
            
                } else {  
            	
                    File dir = new File(filePath);
                    dir.mkdir();
                } 

                // Finishes the current entry and advances; getNextEntry returns null after the
                // last one, ending the loop.
                zipstream.closeEntry();
                ze = zipstream.getNextEntry();
            }
        }
    }
    
    private void extractFile(ZipInputStream zipstream, 
    		String filePath) throws IOException{
    	
        try (BufferedOutputStream bufout = 
        		new BufferedOutputStream(new FileOutputStream(filePath))) {
        
            byte[] bytesIn = new byte[2048];
        
            int read = 0;
            // Here -1 marks the end of the current entry, not of the archive, so each call writes
            // exactly one entry's bytes.
            while ((read = zipstream.read(bytesIn)) != -1) {
                bufout.write(bytesIn, 0, read);
            }
        }
    }
	
	//
	// Recursively delete a directory tree
	//
	private static void delete(File file) throws IOException {

		// Depth-first: children are removed before their parent, and any failed delete aborts with
		// an IOException, so file must be a directory.
		for (File child : file.listFiles()) {
			if (child.isDirectory())
				delete(child);
			else if (!child.delete())
				throw new IOException();
		}

		if (!file.delete())
			throw new IOException();
	}  
}
