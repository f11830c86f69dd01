package net.brinovan.stacks.central.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.brinovan.stacks.central.client.loader.DsLoaderLogger;
import net.brinovan.stacks.central.client.loader.LoaderComms;

/**
 * Downloads a new loader APK and installs it, silently through a root shell when possible,
 * otherwise through the system installer UI. It also removes old v1 players and probes for root.
 */
public class SelfUpgrader {
	private Context context;
	private LoaderCore loader;


	public SelfUpgrader(Context context, LoaderCore loader) {
		this.context = context;
		this.loader = loader;
	}

	public void upgrade(String url, LoaderComms comms, boolean isRoot) {
		try {
			String apkName = url.substring(url.lastIndexOf("/") + 1);
			File tempFile = new File(context.getFilesDir(), apkName);
			String tempFilePath = tempFile.getAbsolutePath();
			
			loader.showToast("Downloading " + apkName);
			loader.getLoaderLogger().i("Downloading " + apkName + " from "
						+ url + " to " + tempFilePath);
			comms.download(new URL(url), tempFile, loader.getKeyId(), loader.getKey(), null);
			// The file sits in private app storage and is made world-readable so the package
			// installer, a separate process, can read it.
			makeFilePublic(tempFile);

			loader.getLoaderLogger().i("Downloaded " + apkName + " size=" + tempFile.length() + " bytes");

			if (isRoot) {
				try {
					upgradeRoot(tempFilePath);
				} catch (Exception e) {
					loader.getLoaderLogger().e("Failed to perform root upgrade", e);
					// A failed root install drops to the standard installer below rather than
					// aborting the upgrade.
					isRoot = false;
				}
			}

			if (!isRoot) {
				upgradeStandard(url, "file://" + tempFilePath);
			}
		} catch (Exception e) {
			loader.showToast("Failed to upgrade: " + e.getMessage());
			loader.getLoaderLogger().e("Failed to perform upgrade", e);
		}
	}

	private void upgradeStandard(String url, String file) {
		if (Build.VERSION.SDK_INT >= 24) {
			loader.showToast("Please manually install ds-loader.apk.");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		} else {
			Intent intent;
			// ACTION_INSTALL_PACKAGE and EXTRA_ALLOW_REPLACE exist from API 14. Older releases
			// open the APK with ACTION_VIEW.
			if (Build.VERSION.SDK_INT >= 14) {
				intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
			} else
				intent = new Intent(Intent.ACTION_VIEW);

			// NEW_TASK is needed because the context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(Uri.parse(file), "application/vnd.android.package-archive");
			loader.showToast("Please approve upgrade.");
			context.startActivity(intent);
		}
	}

	/**
	 * Runs the install twice, once plainly and once with LD_LIBRARY_PATH preset, each in its own
	 * su shell. An IOException from the first skips the second.
	 */
	private void upgradeRoot(String tempFilePath) throws InterruptedException, IOException {
		loader.getLoaderLogger().w("Upgrading (ROOT)");
		tryUpgrade("", tempFilePath, Runtime.getRuntime().exec("su"));
		tryUpgrade("LD_LIBRARY_PATH=/vendor/lib:/system/lib ", tempFilePath, Runtime.getRuntime().exec("su"));
	}

	/**
	 * Install and relaunch go through one shell, so LoaderActivity is still started after pm
	 * install replaces the running package.
	 */
	private void tryUpgrade(String env, String tempFilePath, Process p) throws IOException, InterruptedException {
		DataOutputStream os = new DataOutputStream(p.getOutputStream());
		
		String installCommand = env + "pm install -r " + shellQuote(tempFilePath) + "\n";
		loader.getLoaderLogger().i("Shell command: " + installCommand);
		os.writeBytes(installCommand + "\n");

		String startCommand = env + "am start -n " + context.getPackageName() +
			"/net.brinovan.stacks.central.android.LoaderActivity";
		loader.getLoaderLogger().i("Shell command: " + startCommand);
		os.writeBytes(startCommand + "\n");

		final String exitCommand = "exit";
		loader.getLoaderLogger().i("Shell command: " + exitCommand);
		os.writeBytes(exitCommand + "\n");
		os.flush();

		proxyOutput(p.getInputStream(), "sysout");
		proxyOutput(p.getErrorStream(), "syserr");

		int waitFor = p.waitFor();
		loader.getLoaderLogger().i("Shell returned code " + waitFor);
	}

	/**
	 * Wraps the argument in single quotes and rewrites each embedded quote as '\'' so the shell
	 * sees one literal word, e.g. a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	private void proxyOutput(InputStream in, String prefix) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		String line = rd.readLine();
		while (line != null) {
			loader.getLoaderLogger().i("Shell " + prefix + ": " + line);
			line = rd.readLine();
		}
	}

	/**
	 * Finds packages named "net.brinovan.android.basic.*", disables them, kills their processes,
	 * then deletes their APKs and data dirs through one root script. Throws if listing packages
	 * fails.
	 */
	public void uninstallOldApps() throws Exception {
		DsLoaderLogger l = loader.getLoaderLogger();
		l.d("Searching for TargetR v1 installations...");
		List<String> lines = runCommandAndReadOutput("pm list packages -f");

		List<File> v1PlayerApks = new LinkedList<File>();
		List<String> v1PlayerPackages = new LinkedList<String>();

		for (Iterator<String> itr = lines.iterator(); itr.hasNext();) {
			String line = itr.next();
			// Each line has the form package:<apk path>=<package name>, e.g.
			// "package:/data/app/a.apk=a.b.c".
			String[] info1 = line.split(":");
			String[] info2 = info1[1].split("=");

			if (info2[1].startsWith("net.brinovan.android.basic.")) {
				v1PlayerApks.add(new File(info2[0]));
				v1PlayerPackages.add(info2[1]);
			}
		}

		if (v1PlayerPackages.size() == 0) {
			l.d("No TargetR v1 players found.");
			return;
		} else {
			l.i("TargetR v1 player packages: " + v1PlayerPackages);
			l.i("TargetR v1 player apks: " + v1PlayerApks);
		}
		
		try {
			l.i("Disabling v1 players...");

			for (Iterator<String> i = v1PlayerPackages.iterator(); i.hasNext();) {
				String pack = i.next();
				PackageManager packageManager = context.getPackageManager();
				packageManager.setApplicationEnabledSetting(
					pack, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
				int ase = packageManager.getApplicationEnabledSetting(pack);
				loader.getLoaderLogger().d(pack + " applicationEnabledSetting=" +
					ase);
			}
		} catch (Exception e) {
			loader.getLoaderLogger().e("Failed to disable v1 players.", e);
		}
		
		try {
			l.i("Killing active v1 players...");
			killAll("net.brinovan.android.basic.");
		} catch (Exception e) {
			loader.getLoaderLogger().e("Failed to kill active v1 players.", e);
		}
		
		// Build the script
		StringBuilder sc = new StringBuilder();
		// /system is made writable so APKs under it can be removed. The script's last step sets it
		// back to read-only.
		sc.append("mount -o rw,remount /system; \n");

		// Fix access to the dir, keeping its mode to restore
		if (v1PlayerApks.size() > 0) {
			// Only the first APK's parent directory is opened and later restored to dirMode. APKs
			// in other directories rely on their directory already being writable.
			sc.append("dirMode=$(stat -c %a " + v1PlayerApks.get(0).getParentFile().getAbsolutePath() + "); \n");
			sc.append("chmod 777 " + v1PlayerApks.get(0).getParentFile().getAbsolutePath() + "; \n");
		}

		// Cleanup the old apk files
		for (Iterator<File> i = v1PlayerApks.iterator(); i.hasNext(); ) {
			File apk = i.next();
			sc.append("chmod 777 " + apk.getAbsolutePath() + "; \n");
			sc.append("rm " + apk.getAbsolutePath() + "; \n");
		}

		// Restore access to the dir
		if (v1PlayerApks.size() > 0) {
			sc.append("chmod $dirMode " + v1PlayerApks.get(0).getParentFile().getAbsolutePath() + "; \n");
		}
		
		// Clean the dir
		for (Iterator<String> i = v1PlayerPackages.iterator(); i.hasNext();) {
			String packageName = i.next();
			File f = new File("/data/data/" + packageName);
			sc.append("chmod 777 " + f.getAbsolutePath() + "; \n");
			sc.append("rm -r " + f.getAbsolutePath() + "; \n");
		}
		
		sc.append("mount -o ro,remount /system; \n");
		sc.append("exit\n");

		// Each line ends in "; \n" so the shell runs the steps one by one. The trailing exit
		// closes stdout so readOutput returns.
		l.d("Executing cleanup script:\r\n" + sc.toString());
		Process p = Runtime.getRuntime().exec("su");
		DataOutputStream os = new DataOutputStream(p.getOutputStream());
		os.writeBytes(sc.toString());
		os.flush();

		readOutput(p);
		l.i("Shell command execution finished with code " + p.waitFor());
		
		// Check that the files removed
		for (Iterator<File> i = v1PlayerApks.iterator(); i.hasNext(); ) {
			File file = i.next();
			if (file.exists()) {
				l.w("Failed to remove " + file.getAbsolutePath());
				
			} else {
				l.w("Removed " + file.getAbsolutePath());
			}
		}
		
		// Check that the files removed
		for (Iterator<String> i = v1PlayerPackages.iterator(); i.hasNext(); ) {
			String packageName = i.next();
			File file = new File("/data/data/" + packageName);
			if (file.exists()) {
				l.w("Failed to remove " + file.getAbsolutePath());
				
			} else {
				l.w("Removed " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Kills, through su, every process listed by ps whose name starts with packageChunk.
	 */
	private void killAll(String packageChunk) throws IOException {
		List<String> lines = runCommandAndReadOutput("ps");
		
		for (Iterator<String> itr = lines.iterator(); itr.hasNext();) {
			String line = itr.next();
			// Fields are split on whitespace; index 1 is the PID and index 8 the process name.
			String[] info = line.split("\\s+");
			if (info.length < 9) {
				continue; // the column header has no state column
			}
			String pid = info[1];
			String command = info[8];
			
			if (command.startsWith(packageChunk)) {
				runCommandAndReadOutput("su kill " + pid);
			}
		}
	}

	/**
	 * exec(String) splits cmd on whitespace without a shell, so quotes, pipes or redirects in cmd
	 * are not interpreted.
	 */
	private List<String> runCommandAndReadOutput(String cmd) throws IOException {
		loader.getLoaderLogger().d("Executing command: " + cmd);
		return readOutput(Runtime.getRuntime().exec(cmd));
	}

	/**
	 * Collects stdout lines until the process closes the stream. stderr is not read.
	 */
	private static List<String> readOutput(Process p) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = rd.readLine();

		List<String> lines = new LinkedList<String>();
		
		while (line != null) {
			lines.add(line);
			line = rd.readLine();
		}
		
		return lines;
	}

	public boolean isDeviceRooted() {
		loader.getLoaderLogger().i("Checking to see if device is rooted.");
		boolean rooted = checkRootMethod0();
		loader.getLoaderLogger().i("Rooted=" + rooted);
		return rooted;
	}
	
	/**
	 * Root counts as present only if a su shell actually created /data/root-test.tmp. A second su
	 * shell removes the file. Any exception, including a missing su binary, gives false.
	 */
	private static boolean checkRootMethod0() {
		Process p = null;
		Process p2 = null;
		boolean isRooted = false;
		try {
			p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());

			final String touchCommand = "touch " + "/data/root-test.tmp";
			os.writeBytes(touchCommand + "\n");

			final String chmodCommand = "chmod 777 " + "/data/root-test.tmp";
			os.writeBytes(chmodCommand + "\n");
			
			final String exit = "exit";
			os.writeBytes(exit + "\n");
			os.flush();

			readOutput(p);
			
			isRooted = new File("/data/root-test.tmp").exists();

			p2 = Runtime.getRuntime().exec("su");
			DataOutputStream os2 = new DataOutputStream(p2.getOutputStream());

			final String removeCommand = "rm " + "/data/root-test.tmp";
			os2.writeBytes(removeCommand + "\n");
			
			final String exit2 = "exit";
			os2.writeBytes(exit2 + "\n");
			os2.flush();
			
			readOutput(p2);
		} catch (Throwable e) {
			isRooted = false;
		} finally {
			// Either process may still be null when an earlier step threw. The empty catch absorbs
			// that.
			try { p.destroy(); } catch (Throwable th) {}
			try { p2.destroy(); } catch (Throwable th) {}
		}

		return isRooted;
	}

	/**
	 * Check for test-keys in build tags
	 */
	private static boolean checkRootMethod1() {
		String buildTags = Build.TAGS;
		return buildTags != null && buildTags.contains("test-keys");
	}

	/**
	 * Check for common files present on rooted devices
	 */
	private static boolean checkRootMethod2() {
		final String[] paths = { 
				"/system/app/Superuser.apk",
				"/sbin/su",
				"/system/bin/su",
				"/system/xbin/su",
				"/data/local/xbin/su",
				"/data/local/bin/su",
				"/system/sd/xbin/su",
				"/system/bin/failsafe/su",
				"/data/local/su"
		};

		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}

		return false;
	}

	/**
	 * Check if the phone have 'su'
	 */
	private static boolean checkRootMethod3() {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String readLine = in.readLine();
			if (readLine != null)
				return true;

			return false;
		} catch (Throwable e) {
			return false;
		} finally {
			try { p.destroy(); } catch (Throwable th) {}
		}
	}

	/**
	 * File.setReadable exists only from API 9, so older releases run chmod as a separate process.
	 */
	protected void makeFilePublic(File file) {
		if (Build.VERSION.SDK_INT >= 9) {
			makeFilePublicGingerBread(file);

		} else {
			try {
				Runtime.getRuntime().exec("chmod 777 " + file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@TargetApi(9)
	private void makeFilePublicGingerBread(File file) {
		// ownerOnly=false grants read to every user, not only the owner.
		file.setReadable(true, false);
	}
}
