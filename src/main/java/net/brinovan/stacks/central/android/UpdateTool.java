package net.brinovan.stacks.central.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.brinovan.stacks.central.client.loader.PayloadSecurity;

/**
 * Downloads an update zip, checks its signature when a key is set, extracts it into the cache
 * directory and runs update.sh from it.
 */
public class UpdateTool {
	
	private LoaderCore core;
	
	public UpdateTool(LoaderCore core) {
		this.core = core;
	}

	public void updateAsync(final String url) {
		toast("Starting custom update...");
		// Start the update in a new thread after a short delay.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Wait for one second.
				try {
					// An interrupt only cuts this wait short; the update still runs.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				
				// Run the update.
				update(url);	
			}
		}).start();
	}
	
	@SuppressLint("WorldReadableFiles")
	private void update(String url){
		InputStream is = null;
		OutputStream os = null;
		
		try {
			String filenameWithExtension = url.substring(url.lastIndexOf("/") + 1);
			
		    // Open a connection to the specified page
			toast("Downloading " + url);
		    URL updatePackage = new URL(url);
		    URLConnection con = updatePackage.openConnection();
		    // Signed like every other download when the loader has a key.
		    boolean signed = core.getKeyId() > -1 && core.getKey() != null;
		    if (signed) {
		    	con.setRequestProperty("X-Key-ID", String.valueOf(core.getKeyId()));
		    }
		    
		    is = con.getInputStream();
		    
		    // Download the file to the local cache directory.
		    File directory = new File(core.getContext().getCacheDir(), "update");
			directory.mkdirs();

			File zipFile = new File(directory, filenameWithExtension);
			os = new FileOutputStream(zipFile);
			
			byte[] b = new byte[1024];
		    int length = is.read(b);
		    while(length > 0) {
		    	os.write(b, 0, length);
		    	length = is.read(b);
		    }
		    is.close();
		    os.close();
		    // This runs after both streams are closed, so the file on disk holds the whole body.
		    if (signed && !PayloadSecurity.verifySignatureBase64(core.getKey(), zipFile, con.getHeaderField("X-Signature"))) {
		    	throw new SecurityException("Failed to verify signature!");
		    }
		    
		    toast("Extracting " + zipFile);
		    List<File> unzippedFiles = extract(zipFile, directory);
		    
		    // Check update shell script exists.
		    File scriptFile = new File(directory, "update.sh");
		    // File.equals compares paths, so only an entry named exactly "update.sh" at the zip
		    // root matches.
		    if(!unzippedFiles.contains(scriptFile)) {
		    	toast("Update Failed! Failed to find update.sh in zip.");
		    	return;
		    }
		    
		    // Only an exception falls back to the standard user; a nonzero exit code is just
		    // reported.
		    try{
		    	// Run the update.
		    	runShellScript(scriptFile, directory, true);
		    }catch(Exception e){
		    	toast("Failed to run update.sh as ROOT. Running as standard user...");
		    	runShellScript(scriptFile, directory, false);
		    }
		    
		    // Cleanup files.
		    toast("Cleaning up...");
		    // Only extracted files are deleted; the directories created for them stay.
		    for(File file : unzippedFiles) {
		    	Log.i("UpdateTool", "Deleting: " + file);
		    	file.delete();
		    }
		    zipFile.delete();
		    
		}catch(FileNotFoundException e){
			toast("Update package not found at: " + e.getMessage());
    		Log.e("UpdateTool", "Update package not found", e);
		} catch (Exception e) {
			toast("Failed to perform update using: " + e.getMessage());
    		Log.e("UpdateTool", "Failed to perform update", e);
		} finally {
			// os or is may still be null here if the failure came first; the empty catches absorb
			// that.
			try{
				os.close();
			}catch(Exception e){}
			try{
				is.close();
			}catch(Exception e){}
		}

	}
	
	/**
	 * Run the specified shell script file.
	 * @param scriptFile sh file.
	 * @param directory to run from.
	 * @param asRoot whether to run the script through su.
	 */
	private void runShellScript(File scriptFile, File directory, boolean asRoot) throws IOException, InterruptedException{
		   Process process;
		   
		   // Run the shell script.
		   if(asRoot){
			    // Commands go to su's stdin. The final exit ends the root shell, so its output
			    // streams close and proxyOutput returns.
			    process = Runtime.getRuntime().exec("su");
			    DataOutputStream stdin =
				   new DataOutputStream(process.getOutputStream());
			    
			    // Change directory, run the script and exit the root shell.
			    String command;
			    command = "cd " + directory.getAbsolutePath();
			    Log.i("InstallTool", "Shell command: " + command);
			    stdin.writeBytes(command + "\n");
			    command = "sh " + scriptFile.getName();
			    Log.i("InstallTool", "Shell command: " + command);
			    stdin.writeBytes(command + "\n");
			    command = "exit";
			    Log.i("InstallTool", "Shell command: " + command);
			    stdin.writeBytes(command + "\n");
			    stdin.flush();
		    }else{
		    	process = Runtime.getRuntime().exec("sh " + scriptFile.getAbsolutePath(), null, directory);
		    }
   	    
		    // Standard output is read to its end before the error stream is read.
		    proxyOutput(process.getInputStream(), "UpdateTool-SysOut");
		    proxyOutput(process.getErrorStream(), "UpdateTool-SysErr");
		    // Wait for the script to finish.
		    int result = process.waitFor();
		    toast("Update exit code was: " + result);
	}
	
	/**
	 * Proxy output from the specified stream to logcat until the stream closes.
	 * @param input Input stream to read from.
	 * @param tag tag to log to.
	 * @throws IOException
	 */
	private void proxyOutput(InputStream input, final String tag) throws IOException{
		// Log the shell output.
	    BufferedReader br = new BufferedReader(new InputStreamReader(input));
	    String line = br.readLine();
	    while(line != null) {
		   Log.i(tag, line);
		   line = br.readLine();
	    }
	}
	
	/**
	 * Extracts a zip file to the specified directory.
	 * @param file The file bundle to extract.
	 * @param destination the directory to extract to.
	 */
	private List<File> extract(File file, File destination) throws IOException {
		List<File> files = new LinkedList<File>();
		
		// Ignore other file types.
		if(!file.getName().endsWith(".zip")) {
			return files;
		}
		
		String destinationPath = destination.getCanonicalPath();
		// The trailing separator keeps sibling paths out. With destination /cache/update, an entry
		// "../update2/x" resolves to /cache/update2/x, which would otherwise pass the prefix
		// check.
		if(!destinationPath.endsWith(File.separator)) {
			destinationPath = destinationPath + File.separator;
		}
		
		ZipFile zipFile = new ZipFile(file);
		try {
			Enumeration<? extends ZipEntry> enu = zipFile.entries();
			while (enu.hasMoreElements()) {
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				ZipEntry zipEntry = enu.nextElement();
				if(!zipEntry.isDirectory()){
					// Perform the unzip.
					File unzippedFile = new File(destination, zipEntry.getName());
					if(!unzippedFile.getCanonicalPath().startsWith(destinationPath)) {
						throw new IOException("Zip entry outside of destination directory: " + zipEntry.getName());
					}
					Log.i("UpdateTool", "Unzipping: "  + zipEntry.getName());
					unzippedFile.getParentFile().mkdirs();
					try {
						bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
						byte[] buffer = new byte[2048];
						// Write this file to specified folder.
						fos = new FileOutputStream(unzippedFile);
						int length = bis.read(buffer);
						
						while (length > 0) {
							fos.write(buffer, 0, length);
							length = bis.read(buffer);
						}
					}finally{
						try{
							// Cleanup streams.
							bis.close();
						}catch(Exception e){}
						try{
							fos.close();
						}catch(Exception e){}
						// Apply the date.
						long updatedAt = zipEntry.getTime();
						// getTime returns -1 when the entry has no time.
						if(updatedAt != -1) {
							unzippedFile.setLastModified(updatedAt);
						}
						
						makeFilePublic(unzippedFile);
						files.add(unzippedFile);
					}
				}
			}
		} finally {
			try{
				zipFile.close();
			}catch(Exception e){}
		}
		
		return files;
	}
	
	private void makeFilePublic(File file) {
		// File.setReadable exists from API 9; older devices fall back to chmod.
		if(Build.VERSION.SDK_INT >= 9){
			makeFilePublicGingerBread(file);
		}else{
			try {
				Runtime.getRuntime().exec("chmod 777 " + file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@TargetApi(9)
	private void makeFilePublicGingerBread(File file){
		// ownerOnly false grants read to all users, not just the owner.
		file.setReadable(true, false);
	}
	
	private void toast(String msg){
		Log.i("UpdateTool", msg);
		core.showToast(msg);
	}
}
