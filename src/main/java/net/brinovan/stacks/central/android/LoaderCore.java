/*
 * Runs a loader that shows a status screen inside an Activity or DreamService host and manages a
 * player on a background thread. onCreate builds the helpers, shows the screen, registers two
 * broadcast receivers and starts the management thread. That thread waits for a MAC address and
 * hides the system UI. It then loops once per second: it runs server comms on a configurable
 * period, loads the stored player when offline, and checks scheduled restart, reboot and exit
 * times. Commands such as restart, standby or upgrade set the static exitCommand and post finish
 * to the main thread, which ends the loop. The loop's tail then acts on that command and usually
 * kills the process. All view work is posted to a Handler created on the thread that calls
 * onCreate.
 */
package net.brinovan.stacks.central.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import net.brinovan.stacks.central.R;
import net.iharder.Base64;
import net.brinovan.stacks.central.client.loader.DsLoader;
import net.brinovan.stacks.central.client.loader.DsLoaderLogger;
import net.brinovan.stacks.central.client.loader.DsPlayerAbstraction;
import net.brinovan.stacks.central.client.loader.LoaderComms;
import net.brinovan.stacks.central.client.loader.Payload;

/** The loader core */
@SuppressWarnings("deprecation")
public class LoaderCore implements DsLoader {	
	/**
	 * Logged at start, shown on screen, returned by getLoaderVersion and sent in the User-Agent
	 * header.
	 */
	public static final String VERSION = "16.1";
	/**
	 * Milliseconds between comms rounds when the "commsPeriod" preference is absent, compared
	 * against elapsedRealtime.
	 */
	public static final int DEFAULT_COMMS_PERIOD =  60 * 1000;

	/**
	 * Longest time waitShutdown waits for an older management thread to end before the new loop
	 * goes on regardless.
	 */
	private static final int MAIN_THREAD_DESTROY_TIMEOUT = 20000;
	/**
	 * Measured from startTime in waitNetworkMacAddress: once the loop has waited this long, a
	 * random MAC is generated on each polling round.
	 */
	public static final int GENERATE_RANDOM_MAC_IF_NO_MAC_DELAY = 60000;
	/**
	 * After this many milliseconds without a MAC, WiFi is switched on if it is off, since the MAC
	 * lookup is given the WifiManager.
	 */
	public static final int TURN_ON_WIFI_IF_NO_MAC_DELAY = 30000;
	/**
	 * A network reset runs once consecutive failed comms rounds exceed this count. At the default
	 * 60 s period that is the 21st failure, about 21 minutes after comms stopped working.
	 */
	public static final int RESET_NETWORK_FAILURE_COUNT = 20;
	/**
	 * Minimum spacing of network resets, 10 minutes, enforced in resetNetworkConnection against
	 * lastNetworkResetTime.
	 */
	public static final int RESET_NETWORK_REPEAT_DELAY = 600000;
	
	/**
	 * Once failures exceed this count, every tenth failure count uses the backup host; see
	 * getServerHttpAddress.
	 */
	public static final int BACKUP_SERVER_FAILURE_COUNT = 1000;
	public static final String BACKUP_SERVER_ADDRESS = "backup.stacks.brinovan.net";

	/**
	 * Action that the player broadcast receiver is registered for in onCreate.
	 */
	private static final String PLAYER_BROADCAST_INTENT = "net.brinovan.stacks.central.android.PlayerBroadcastReceiver";
	
	public static final int LOADER_LOOP_PERIOD = 1000;
	
	public static final String DEFAULT_PLAYER_CLASS = "net.brinovan.stacks.central.android.player.Player";
	/**
	 * Restart delay used by the uncaught exception handler, longer than the normal scheduled
	 * restart delay.
	 */
	public static final int DEFAULT_CRASH_RESTART_DELAY = 10000;
	/** Default scheduled restart delay */
	public static final int DEFAULT_RESTART_DELAY = 5000;
	/** Default auto resume delay */
	public static final int DEFAULT_AUTO_RESUME_DELAY = 60000;
	
	/**
	 * When the host has stayed paused longer than this, the loop finishes it instead of
	 * re-registering the restart.
	 */
	public static final int MAX_PAUSE_PERIOD = 30000;
	
	/**
	 * Decides what the loop's tail does. RESTART and STANDBY schedule a restart after
	 * restartDelay, while EXIT and REBOOT cancel it. STANDBY also turns the screen off, UPGRADE
	 * runs the self upgrader and REBOOT reboots. Every value except PRESERVE_PROCESS ends with the
	 * process being killed.
	 */
	public enum ExitCommand {
		EXIT,
		RESTART, 
		PRESERVE_PROCESS,
		STANDBY, 
		REBOOT,
		UPGRADE
	}
	

	/**
	 * Static, so one value is shared by every instance in the process. Null means no command is
	 * pending, and onPause only schedules a resume restart in that case.
	 */
	public static ExitCommand exitCommand;
 
	/**
	 * Static handle on the running management thread, so a loop started later can interrupt and
	 * join the previous one.
	 */
	private static Thread loaderThread;

	private Context context;

	/**
	 * Volatile because it is cleared on the main thread (onDestroy, finishOnMainThread) and by the
	 * uncaught exception handler, but read by the loop thread.
	 */
	private volatile boolean running;

	private Handler handler;

	/**
	 * elapsedRealtime recorded in onPause; null while the host is resumed.
	 */
	private Long pauseTime; 

	private PlayerLoader loader;
	private SelfUpgrader upgrader;
	private RebootTool rebooter;

	private BroadcastReceiver playerBroadcastReceiver;
	private SharedPreferences prefs;

	/**
	 * Assigned on the main thread only after the new player's start call returns without an
	 * exception.
	 */
	private ReflectedDsPlayer activePlayer;
	private String activePlayerName;

	private AndroidDsLoaderLogger log;

	private LoaderComms comms;

	/**
	 * Milliseconds passed to scheduleRestart at the end of the loop for RESTART and STANDBY.
	 */
	private int restartDelay;

	/**
	 * Consecutive failed comms rounds, set back to 0 on success. It drives network resets and
	 * backup server use, gates the connectivity receiver, and notifyStopped is only sent when it
	 * is 0.
	 */
	private int commsFailureCount;

	private BroadcastReceiver connectivityChangeReceiver;

	/**
	 * elapsedRealtime at the start of the last comms round. Setting it to 0 lets the next loop
	 * iteration run comms as soon as uptime exceeds one comms period.
	 */
	private long lastCommsTime;

	private WifiManager wifiManager;

	private long startTime;

	private ScreenShotPoster screenShotPoster;

	private LogCatWatcher logWatcher;

	private PowerManager.WakeLock wakeLock;

	private boolean rooted;

	private long lastNetworkResetTime;

	/**
	 * URL stored by updateLoader and handed to the upgrader after the loop ends.
	 */
	private String loaderUrl;

	private SystemUiTool systemUiTool;

	/**
	 * Wall clock milliseconds shown as the last comms time; 0 shows "None".
	 */
	private long lastCommsDisplayTime;

	/**
	 * Screen status text. It is written on the loop thread and read inside runnables posted to the
	 * main thread.
	 */
	private String status = "Unknown";
	
	private String playerInfo = "None";

	private PowerManager powerManager;

	/**
	 * Ensures notifyStarted is sent at most once per instance, after either the first successful
	 * comms round or the first player start.
	 */
	private boolean startNotificationSent;
	
	/**
	 * Must be called before onCreate, which uses the context at once for system services,
	 * preferences and the window.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each helper is created only when its field is still null, so values already set stay in use.
	 * The handler and prefs must exist before showLoaderView, because updateScreenLabels returns
	 * early without a handler and its posted runnable reads prefs.
	 */
	public void onCreate() {
		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}
		// Not reference counted, so the acquire done on each onResume is undone by the single
		// release in onDestroy.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "targetr:loadercore");
		wakeLock.setReferenceCounted(false);
		if (handler == null) {
			handler = new Handler();
		}
		if (prefs == null) {
			prefs = LoaderSettingsActivity.initDefaultSettings(context);
		}
		showLoaderView();	

		if (log == null) {
			log = new AndroidDsLoaderLogger();
		}
		log.i("--------------------------------------------------------------------------------");
		log.w("Starting DS Loader " + LoaderCore.VERSION);
		log.i("--------------------------------------------------------------------------------");
		
		if (playerBroadcastReceiver == null) {
			log.d("Creating PlayerBroadcastReceiver");
			playerBroadcastReceiver = new PlayerBroadcastReceiver(this);
		}
		if (logWatcher == null) {
			log.d("Creating LogCatWatcher");
			logWatcher = new LogCatWatcher(this);
		}
		if (screenShotPoster == null) {
			log.d("Creating ScreenShotPoster");
			screenShotPoster = new ScreenShotPoster(this);
		}
		if (upgrader == null) {
			log.d("Creating SelfUpgrader");
			upgrader = new SelfUpgrader(context, this);
		}
		if (rebooter == null) {
			log.d("Creating RebootTool");
			rebooter = new RebootTool(context);
		}
		if (systemUiTool == null) {
			log.d("Creating SystemUiTool");
			systemUiTool = new SystemUiTool(context, this);
		}

		if (comms == null) {
			log.d("Creating LoaderComms");
			comms = new LoaderComms(this);
		}
		if (loader == null) {
			log.d("Creating PlayerLoader");
			loader = new PlayerLoader(context, this);
		}
		if (wifiManager == null) {
			wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}
		
		// Installed process wide, so it covers any thread without its own handler. It stops the
		// loop with a RESTART command and a 10 s delay, so the loop's tail schedules the restart
		// and kills the process.
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable exception) {
					log.e("Uncaught exception on main thread!", exception);
					restartDelay = DEFAULT_CRASH_RESTART_DELAY;
					exitCommand = ExitCommand.RESTART;
					log.w("Exiting DS Loader management loop to restart process.");
					running = false;
				}
			}
		);
		
		// Only matters after failures: when the network comes back connected, zeroing
		// lastCommsTime makes comms retry without waiting out the full period.
		connectivityChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (commsFailureCount > 0) {
					ConnectivityManager cm = 
							(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = cm.getActiveNetworkInfo();
					if (netInfo != null) {
						if (netInfo.isConnected()) {
							log.i("Network is reconnected after a failure.");
							lastCommsTime = 0;
						}
					}					
				}
			}
		};
		// Both receivers are unregistered in onDestroy.
		context.registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		context.registerReceiver(playerBroadcastReceiver, new IntentFilter(LoaderCore.PLAYER_BROADCAST_INTENT));

		// Create a new thread to run the Loader Management Loop (a Runnable)
		Thread thread = new Thread(loaderLoop);
		thread.setName("ds-loader-management");
		thread.setPriority(Thread.MAX_PRIORITY);
		// Each onCreate starts a new thread. That thread's waitShutdown stops any loop thread
		// recorded earlier.
		thread.start();
	}

	/**
	 * Puts the loader layout on screen in full-screen mode, on an Activity or a DreamService.
	 * getWindow() returns null for contexts that do not implement SupportsGetWindow.
	 */
	private void showLoaderView() {
		if (context instanceof Activity) {
			// Set the view to Loader View
			((Activity)context).setContentView(R.layout.loader);
		}
		// DreamService hosts get the same layout here. getWindow() below needs a host that
		// implements SupportsGetWindow.
		setupDreamServiceView();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		updateScreenLabels();
	}

	@TargetApi(17)
	private void setupDreamServiceView() {
		// DreamService.setContentView only exists from API 17, hence the version check.
		if (Build.VERSION.SDK_INT >= 17) {
			if (context instanceof DreamService) {
				((DreamService)context).setContentView(R.layout.loader);
			}
		}
	}

	public void onStart() {
		sendPlayerLifecycleInfo("onStart");
	}

	/**
	 * Body of the management thread. The setup steps run once. The while loop repeats until
	 * running is cleared or an InterruptedException leaves it. Everything after the try/catch acts
	 * on exitCommand.
	 */
	public Runnable loaderLoop = new Runnable() {
		public void run() {
			try {
				// Must come first so that only one management loop runs at a time.
				waitShutdown();
				log.i("DS Loader management loop started.");
				
				startTime = SystemClock.elapsedRealtime();
				// Set only after waitShutdown, which clears running while stopping the previous
				// loop.
				running = true;
				pauseTime = null;
				logWatcher.startWatching();
				
				clearDataIfRequired();
				
				// Blocks until a MAC address is available, since comms and the screen labels
				// identify the device by it.
				waitNetworkMacAddress();
				// Root detection or cleanup failing must not stop the loop, so any Throwable here
				// is only logged.
				try {
					rooted = upgrader.isDeviceRooted();
					if (rooted) {
						upgrader.uninstallOldApps();
					}
				} catch(Throwable ex) {
					log.e("Failed to uninstall v1 apps.", ex);
					// Ignore			
				}

				log.i("Attempting to remove System UI");				
				systemUiTool.suggestHideSystemUi(true);
				if (rooted) {
					systemUiTool.killSystemUi();
				}
								
				// A player survives when the loop restarts within the same instance, so it is
				// started again on the main thread.
				if (activePlayer != null) {
					handler.post(new Runnable() {
						public void run() {
							activePlayer.start(context);
						}
					});
				}
				while (running) {						
					// Finish after a long pause, otherwise keep the restart scheduled.
					long now = SystemClock.elapsedRealtime();
					// For example, paused at T: from T+30001 ms the finish is posted, and it keeps
					// being posted each second until the main thread clears running. While not
					// paused, a restart after the resume delay is re-registered on every iteration
					// when autoStart is on.
					if (pauseTime != null && now > pauseTime + MAX_PAUSE_PERIOD) {
						finishOnMainThread();
					} else {
						if (prefs.getBoolean("autoStart", true)) {								
							int delay = getResumeDelay();							
							LoaderSettingsActivity.scheduleRestart(context, delay); // Register this App for Restart						
						}					
					}
					
					// Handle Loader Comms
					if (now > lastCommsTime + getCommsPeriod()) {
						boolean ok = false;

						lastCommsTime = now;
						status = "Connecting...";
						updateScreenLabels();
						// A DNS failure counts as a failed round without attempting comms.
						if (comms.isDnsWorking()) {
							ok = comms.doComms();	
							if (ok && !startNotificationSent) {
								comms.notifyStarted();
								startNotificationSent = true;
							}
						} else {
							log.e("DNS Failure. Network Connection Problem.");
						}
						// Offline path: with no player running, after a 2 s pause the player name
						// and class stored in prefs are loaded, so playback can start without the
						// server.
						if (!ok) {
							commsFailureCount++;
							if (activePlayer == null) {
								status = "Offline";
								updateScreenLabels();
								sleep(2000);
								// activePlayer is checked again because another thread may have
								// started a player during the sleep.
								if (activePlayer == null && getPlayerName() != null) {
									loadPlayer(getPlayerName(), getPlayerClassName());
								}
							}
							// resetNetworkConnection limits itself to one reset per 10 minutes, so
							// it may be called on every later failure.
							if (commsFailureCount > RESET_NETWORK_FAILURE_COUNT) {
								resetNetworkConnection();
							}
						} else {
							commsFailureCount = 0;
							status = "Ready";
							lastCommsDisplayTime = System.currentTimeMillis();
							updateScreenLabels();
						}
					}
					// The first matching schedule throws InterruptedException. That leaves the
					// loop with the exitCommand it chose, and the catch below keeps that command.
					applySchedule("restartTime");
					applySchedule("rebootTime");
					applySchedule("exitTime");
					Thread.sleep(LOADER_LOOP_PERIOD);
				}
			} catch (InterruptedException e) {
				log.w("Loader management loop interrupted", e);
			} catch (Throwable e) {
				log.e("Loader management loop exception", e);
				restartDelay = DEFAULT_RESTART_DELAY;
				exitCommand = ExitCommand.RESTART;
			}
						
			if (systemUiTool != null) {
				log.i("Restoring System UI");
				if (rooted) {
					systemUiTool.startSystemUi();
				}
				systemUiTool.suggestHideSystemUi(false);
			}

			// notifyStopped is sent only when the last comms round succeeded.
			if (commsFailureCount == 0) {
				comms.notifyStopped();				
			}
			if (exitCommand == ExitCommand.RESTART || exitCommand == ExitCommand.STANDBY) {
				LoaderSettingsActivity.scheduleRestart(context, restartDelay);
			}
			if (exitCommand == ExitCommand.EXIT || exitCommand == ExitCommand.REBOOT) {
				LoaderSettingsActivity.cancelRestart(context);					
			}
			log.i("--------------------------------------------------------------------------------");
			log.i("DS Loader management loop stopped.");
			log.i("--------------------------------------------------------------------------------");
			
			// Standby turns the screen off after the restart has already been scheduled with the
			// standby delay.
			if (exitCommand == ExitCommand.STANDBY) {
				turnOffScreen();
			}
			if (exitCommand == ExitCommand.UPGRADE) {
				upgrader.upgrade(loaderUrl, comms, rooted);
			}
			if (exitCommand == ExitCommand.REBOOT) {
				rebooter.reboot();
			}
			logWatcher.stopWatching();

			// The process is killed after a 250 ms pause unless PRESERVE_PROCESS was chosen, so a
			// restart starts from a new process.
			if (exitCommand != ExitCommand.PRESERVE_PROCESS) {
				try {
					sleep(250);
					int pid = android.os.Process.myPid();
					log.w("Killing ds-loader process " + pid);
					android.os.Process.killProcess(pid);
				} catch (Exception e) {
					log.w("Failed to kill process", e);
				}
			}
		}
	};

	/** Stops a previous management loop, if any, and registers the current thread as the loader thread. */
	private void waitShutdown() {
		synchronized (this) {
			if (loaderThread != null) {
				try {
					status = "Waiting";
					updateScreenLabels();
					exitCommand = ExitCommand.RESTART;
					running = false;
					loaderThread.interrupt();
					log.i("**** Waiting for old loader management loop to stop");
					loaderThread.join(MAIN_THREAD_DESTROY_TIMEOUT);
				} catch (InterruptedException e) {
					log.w("Failed to join() with previous loader thread.");
				}
			}
			// Recorded even when the join timed out, so the next loop to start will target this
			// thread.
			loaderThread = Thread.currentThread();
		}
	}

	/**
	 * Polls once a second until the MAC lookup returns non-null. With no MAC, at about 30 s WiFi
	 * is switched on if off, followed by a 5 s wait. From about 60 s a random MAC is generated
	 * each round and stored unless isMacInUse reports it taken, and the lookup then reads it back
	 * from prefs.
	 */
	private void waitNetworkMacAddress() {
		String mac = AndroidMacAddressTool.getMac(prefs, wifiManager, log);
		while (mac == null) {
			status = "Waiting for MAC...";
			updateScreenLabels();
			sleep(1000);
			if (SystemClock.elapsedRealtime() - startTime > TURN_ON_WIFI_IF_NO_MAC_DELAY
					&& wifiManager != null && !wifiManager.isWifiEnabled()) {
				log.i("Turning on WiFi to try and find mac address");
				status = "Turning on WiFi...";
				updateScreenLabels();
				wifiManager.setWifiEnabled(true);
				sleep(5000);
			}
			if (SystemClock.elapsedRealtime() - startTime > GENERATE_RANDOM_MAC_IF_NO_MAC_DELAY) {
				log.i("Generating random mac address");
				status = "Generating MAC...";
				updateScreenLabels();
				String generatedMacAddress = AndroidMacAddressTool.generateRandomMacAddress();
				if (!AndroidMacAddressTool.isMacInUse(this, generatedMacAddress)) {
					log.i("Will use random MAC address " + generatedMacAddress);
					prefs.edit().putString("mac", generatedMacAddress).commit();
				}
			}			
			mac = AndroidMacAddressTool.getMac(prefs, wifiManager, log);
		}
	}
	
	/**
	 * Does nothing within 10 minutes of the previous reset. eth0 is reset on API 8 and above. WiFi
	 * is reset when enabled, or when the "wifiRepair" flag shows an earlier repair stopped while
	 * WiFi was switched off.
	 */
	private void resetNetworkConnection() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastNetworkResetTime > RESET_NETWORK_REPEAT_DELAY) {
			if (Build.VERSION.SDK_INT >= 8) {
				resetEth0();
			}
			if (wifiManager.isWifiEnabled() || prefs.getBoolean("wifiRepair", false)) {
				resetWiFi();				
			}
			// Reads the clock again because the resets above sleep for several seconds.
			lastNetworkResetTime = SystemClock.elapsedRealtime();
		}
	}
	
	/**
	 * Persists "wifiRepair" as true before switching WiFi off and clears it once WiFi is back on.
	 * A process that dies in between leaves the flag set, which makes the next reset turn WiFi on
	 * even though it reads as disabled.
	 */
	private void resetWiFi() {
		try {
			log.w("Attempting to repair WiFi by turning it off and on...");
			prefs.edit().putBoolean("wifiRepair", true).commit();
			log.i("Turning off WiFi");
			status = "Turning off WiFi...";
			updateScreenLabels();
			wifiManager.setWifiEnabled(false);
			sleep(5000);
		} catch (Throwable ex) {
			try {
				log.i("Turning on WiFi");
				status = "Turning on WiFi...";
				updateScreenLabels();
				wifiManager.setWifiEnabled(true);
				prefs.edit().putBoolean("wifiRepair", false).commit();				
				throw ex;			
			} catch (Exception e) {
				log.e("Failed to control WiFi", e);
				return;
			}	
		}		
		try {
			log.i("Turning on WiFi");
			status = "Turning on WiFi...";
			updateScreenLabels();
			wifiManager.setWifiEnabled(true);
			prefs.edit().putBoolean("wifiRepair", false).commit();				
		} catch (Exception e) {
			log.e("Failed to control WiFi", e);
		}	
	}

	@TargetApi(9)
	private void resetEth0() {
		try {
		    List<NetworkInterface> interfaces = 
		    		Collections.list(NetworkInterface.getNetworkInterfaces());
		    for (NetworkInterface i : interfaces) {  
		    	if (!i.getName().equalsIgnoreCase("eth0")) {
		    		continue;
		    	}
		    	
		    	boolean needsRepair = i.isUp() || prefs.getBoolean("eth0Repair", false);
		    	
		    	if (needsRepair) {
		    		if (rooted) {
		    			prefs.edit().putBoolean("eth0Repair", true).commit();
		    			resetEth0Impl();
		    			prefs.edit().putBoolean("eth0Repair", false).commit();		    			
		    		} else {
		    			log.w("Can not reset network connection because");
		    		}
		    	}
		    }
		} catch (Exception e) {
			log.w("Failed to control eth0", e);
		}
	}
	
	/**
	 * Opens a root shell, writes the down, up and exit commands to its stdin, then reads its
	 * output until the shell closes it. Reading before waitFor keeps the shell from blocking on a
	 * full output pipe. The process is destroyed in every case.
	 */
	private void resetEth0Impl() {
		Process process = null;
		try {
			log.i("Resetting eth0");
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			String cmd = "netcfg eth0 down";
			log.i("Executing shell command: " + cmd);
			os.writeBytes(cmd);
			os.writeBytes("\n");
			os.flush();
			cmd = "netcfg eth0 up";
			log.i("Executing shell command: " + cmd);
			os.writeBytes(cmd); 
			os.writeBytes("\n");
			os.flush();
			os.writeBytes("exit");
			os.writeBytes("\n");
			os.flush();

			BufferedReader reader = 
					new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			while (line != null) {
				log.i("Shell output: " + line);
				line = reader.readLine();
			}

			int code = process.waitFor();		        
			log.i("Shell returned code " + code);
		} catch (Exception e) {
			log.w("Failed to reset eth0", e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
	
	/**
	 * The preference holds comma-separated "H:MM" times, for example "3:00, 15:30". Each time is
	 * compared with the current hour and minute, using the later of device time and the last
	 * server time. The time zone is "timeZoneOverride", then "overrideTimeZone", then the device
	 * default. On a match the method sets a 5 s restart delay and the command for the key, then
	 * throws to end the loop.
	 */
	private void applySchedule(String key) throws InterruptedException {
		String timeString = prefs.getString(key, null);
		if (timeString == null) {
			return;
		}
		// Example: a restart at 03:00 whose new loop starts at 03:00:10 skips checks until
		// 03:01:10, by which point the minute no longer matches.
		if (SystemClock.elapsedRealtime() < startTime + 60000) {
			// Avoid trying to apply the same minute we just started in.
			return;
		}
		try {			
			String [] parts = timeString.split(",");
			for (String part : parts) {
				int colon = part.indexOf(":");
				// An entry without a colon makes indexOf return -1. The substring call then
				// throws, and the catch below logs it and skips the remaining entries.
				int hour = Integer.parseInt(part.substring(0, colon).trim());
				int minute = Integer.parseInt(part.substring(colon + 1).trim());
				GregorianCalendar today = new GregorianCalendar();
				today.setTimeInMillis(Math.max(System.currentTimeMillis(), comms.getLastServerTime()));
				String tz = TimeZone.getDefault().getID();
				if (prefs.contains("timeZoneOverride")) {
					tz = prefs.getString("timeZoneOverride", tz);
				} else if (prefs.contains("overrideTimeZone")) {
					tz = prefs.getString("overrideTimeZone", tz);
				}				
				today.setTimeZone(TimeZone.getTimeZone(tz));
				if (today.get(GregorianCalendar.HOUR_OF_DAY) == hour && 
						today.get(GregorianCalendar.MINUTE) == minute) {									
					restartDelay = DEFAULT_RESTART_DELAY;
					if ("restartTime".equals(key)) {
						exitCommand = ExitCommand.RESTART;
					} else if ("rebootTime".equals(key)) {
						exitCommand = ExitCommand.REBOOT;
					} else if ("exitTime".equals(key)) {
						exitCommand = ExitCommand.EXIT;
					}
					throw new InterruptedException("Applying scheduled exit command: " + exitCommand);
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			log.e("Failed to parse " + key, e);
		}
	}

	/**
	 * Stamps the pause time for the loop's MAX_PAUSE_PERIOD check. With autoStart on and no exit
	 * command pending, it registers a restart after getResumeDelay() ms.
	 */
	public void onPause() {
		sendPlayerLifecycleInfo("onPause");
		pauseTime = SystemClock.elapsedRealtime();
		if (prefs.getBoolean("autoStart", true)) {
			if (exitCommand == null) {
				LoaderSettingsActivity.scheduleRestart(context, getResumeDelay());				
			}
		}
	}

	/**
	 * The screen is kept on only for Activity hosts with "keepScreenOn" set (default true). Those
	 * hosts get the window flag and the wake lock; any other host has the flag cleared.
	 */
	public void onResume() {
		sendPlayerLifecycleInfo("onResume");
		pauseTime = null;

		if (prefs.getBoolean("keepScreenOn", true) && context instanceof Activity) {
			log.d("Adding window flag FLAG_KEEP_SCREEN_ON");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			log.d("Acquiring wake lock");
			wakeLock.acquire();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void onNewIntent(Intent intent) {		
		if (activePlayer != null) {
			activePlayer.setNewIntent(intent);
		}
	}

	public void onStop() {
		sendPlayerLifecycleInfo("onStop");

	}

	/**
	 * Exceptions from unregistering or releasing are ignored, so running is always cleared. The
	 * loop notices this at its next check, within about a second.
	 */
	public void onDestroy() {
		sendPlayerLifecycleInfo("onDestroy");
		try {
			context.unregisterReceiver(playerBroadcastReceiver);
			context.unregisterReceiver(connectivityChangeReceiver);
			log.d("Releasing wake lock");	
			wakeLock.release();
		} catch (Exception e) {}
		log.w("Exiting DS Loader management loop.");	
		running = false;
	}

	/**
	 * Returns the inverse of "allowBack", which defaults to true, so by default this returns
	 * false.
	 */
	public boolean back() {
		sendPlayerLifecycleInfo("onBackPressed");
		return !prefs.getBoolean("allowBack", true);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		updateScreenLabels();
		sendPlayerLifecycleInfo("onConfigurationChanged");
	}

	public String getMac() {
		return prefs.getString("mac", null);
	}

	/**
	 * Backup is used only above 1000 failures and on multiples of ten. For example, count 1010
	 * uses the backup host, while 1011 and 1000 use the configured "serverAddress".
	 */
	public String getServerHttpAddress() {
		if (commsFailureCount > BACKUP_SERVER_FAILURE_COUNT) {
			if (commsFailureCount % 10 == 0) {
				// Use backup server
				return BACKUP_SERVER_ADDRESS;
			}
		}
		return prefs.getString("serverAddress", null);
	}

	public int getServerHttpPort() {
		return prefs.getInt("serverHttpPort", 0);
	}

	public boolean isProxyEnabled() {
		String proxyType = prefs.getString("proxyType", null);
		return "HTTP".equalsIgnoreCase(proxyType) || "SOCKS".equalsIgnoreCase(proxyType);
	}

	/**
	 * Through a proxy, the request may carry a Basic Proxy-Authorization header built from
	 * "username:password" in Base64, plus a keep-alive header. Only the direct path adds the
	 * Referer and User-Agent headers from addIdentification.
	 */
	public URLConnection openConnection(URL url) throws IOException {
		if (isProxyEnabled()) {
			String proxyTypeValue = prefs.getString("proxyType", null);
			Proxy.Type proxyType = null;
			if ("HTTP".equalsIgnoreCase(proxyTypeValue)) {
				proxyType = Proxy.Type.HTTP;
			} else if ("SOCKS".equalsIgnoreCase(proxyTypeValue)) {
				proxyType = Proxy.Type.SOCKS;
			}
			// These defaults apply only when a proxy type is set but no address or port was
			// stored.
			String proxyAddress = prefs.getString("proxyAddress", "192.168.0.1");
			int proxyPort = prefs.getInt("proxyPort", 8080);

			// Resolves the proxy host by name, which may need a DNS lookup.
			InetAddress addressInetAddress = InetAddress.getByName(proxyAddress);		 
			Proxy proxy = new Proxy(proxyType, new InetSocketAddress(addressInetAddress, proxyPort));
			log.d("Opening connection via proxy to " + url);
			URLConnection connection = url.openConnection(proxy);
			if (prefs.getBoolean("proxyAuthenticationEnabled", false)) {
				log.d("Adding Proxy-Authorization header");
				String username = prefs.getString("proxyUsername", null);
				String password = prefs.getString("proxyPassword", null);
				String usernameAndPassword = username + ":" + password;
				connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeBytes(usernameAndPassword.getBytes()));
			}
			connection.setRequestProperty("Proxy-Connection", "keep-alive");
		    return connection;
		} else {
			log.i("Opening connection to " + url);
			URLConnection connection = url.openConnection();
			addIdentification(connection);
			return connection;
		}
	}

	private void addIdentification(URLConnection connection) {
		String serverAddress = getServerHttpAddress();
		int serverPort = getServerHttpPort();		
		if (serverAddress != null && serverPort > 0) {
			String referer = "http://" + serverAddress;
			connection.setRequestProperty("Referer", serverPort == 80 ? referer : (referer + ":" + serverPort));
		}
		String webSafeMac = getMac();
		connection.setRequestProperty("User-Agent", "TargetR/ds-loader-" + LoaderCore.VERSION + 
				" (Android " + Build.VERSION.RELEASE + "; " + webSafeMac + ")");
	}

	public int getServerUdpPort() {
		// Custom UDP settings apply only with "customServerUdp" on; otherwise
		// LoaderSettingsActivity.DEFAULT_UDP_PORT is used.
		if (prefs.getBoolean("customServerUdp", false)) {
			return prefs.getInt("serverUdpPort", LoaderSettingsActivity.DEFAULT_UDP_PORT);
		} else {
			return LoaderSettingsActivity.DEFAULT_UDP_PORT;
		}
	}

	/**
	 * Falls back to the HTTP address, which may itself be the backup host after many failures.
	 */
	public String getServerUdpAddress() {
		if (prefs.getBoolean("customServerUdp", false)) {
			return prefs.getString("serverUdpAddress", getServerHttpAddress());
		} else {
			return getServerHttpAddress();
		}
	}

	public String getKey() {
		return prefs.getString("key", null);
	}
	
	public int getKeyId() {
		return prefs.getInt("keyId", 0);
	}

	public String getPlayerName() {
		return prefs.getString("player", null);
	}

	public String getPlayerClassName() {
		return prefs.getString("class", DEFAULT_PLAYER_CLASS);
	}

	public int getCommsPeriod() {
		return prefs.getInt("commsPeriod", LoaderCore.DEFAULT_COMMS_PERIOD);
	}
	
	public int getResumeDelay() {
		return prefs.getInt("resumeDelay", DEFAULT_AUTO_RESUME_DELAY);
	}

	/**
	 * Needs both the preference (default true) and a UDP port above 0.
	 */
	public boolean getUdpEnabled() {
		return prefs.getBoolean("serverUdpEnabled", true) && getServerUdpPort() > 0;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Starts a player only when none is active. Otherwise the process restarts, because a running
	 * player is not replaced in place. A null player name also removes the stored player and class,
	 * so the restart comes up with no player.
	 */
	public synchronized void loadPlayer(String playerName, String playerClass) {
		// A count of 0 means the last comms round succeeded, so the displayed comms time is
		// refreshed.
		if (commsFailureCount == 0) {
			lastCommsDisplayTime = System.currentTimeMillis();
		}
		if (activePlayer == null && playerName != null) {
			startPlayer(playerName, playerClass);
		} else {
			if (playerName == null) {
				prefs.edit().remove("player").remove("class").commit();
			}
			log.w("Cant load player, must restart");
			restart();
		}
	}

	/**
	 * The finish runs on the main thread, and running is cleared there. The loop exits on its next
	 * check, within about LOADER_LOOP_PERIOD.
	 */
	public void finishOnMainThread() {
		handler.post(new Runnable() {
			public void run() {
				finish();
				running = false;
			}
		});
	}

	/**
	 * The URL is kept for the loop's tail, which runs the upgrader once the loop has stopped.
	 */
	public void updateLoader(String url) {
		this.loaderUrl = url;
		exitCommand = ExitCommand.UPGRADE;
		finishOnMainThread();
	}

	/**
	 * Hands the URL to UpdateTool, which runs asynchronously and does not stop the loop.
	 */
	public void update(String url) {
		UpdateTool updateTool = new UpdateTool(this);
		updateTool.updateAsync(url);
	}

	public void restart() {
		showToast("Restarting...");
		restartDelay = DEFAULT_RESTART_DELAY;
		exitCommand = ExitCommand.RESTART;
		finishOnMainThread();
	}
	
	public void reboot() {
		showToast("Rebooting...");
		exitCommand = ExitCommand.REBOOT;
		finishOnMainThread();
	}

	/**
	 * The delay becomes the restart delay scheduled when the loop ends; the screen is then turned
	 * off.
	 */
	public void standby(int delay) {
		restartDelay = delay;
		exitCommand = ExitCommand.STANDBY;
		finishOnMainThread();		
	}

	public void shutdown() {
		showToast("Shutting down...");
		exitCommand = ExitCommand.EXIT;
		finishOnMainThread();
	}

	/**
	 * The event is sent to the player as a one-entry map under the key "loader"; without an active
	 * player it is dropped.
	 */
	public void sendPlayerLifecycleInfo(String event) {
		if (activePlayer != null) {
			Map<String,String> data = new HashMap<String,String>();
			data.put("loader", event);
			activePlayer.setLoaderData(data);
		}
	}

	public void sendDataToPlayer(Payload payload) {
		if (activePlayer != null) {
			activePlayer.setLoaderData(payload);
		}
	}
		
	/**
	 * Keeps only the text after the last "/", so "players/x/player.jar" becomes "player.jar". It
	 * loads on the calling thread and returns quietly when loading gives null. It then starts the
	 * player on the main thread and polls every 10 ms until that start succeeds. Calling it on the
	 * handler's own thread would therefore never return.
	 */
	private void startPlayer(String playerName, String playerClass) {
		final String playerFileName = playerName.substring(playerName.lastIndexOf("/") + 1);
		
		if (playerClass == null || playerClass.length() == 0) {
			playerClass = DEFAULT_PLAYER_CLASS;
		}
		status = "Loading...";
		updateScreenLabels();
		
		final ReflectedDsPlayer newPlayer = loader.loadPlayer(playerName, playerClass);
		if (newPlayer == null) {
			return;
		}		
		status = "Starting...";
		playerInfo = playerFileName;		
		updateScreenLabels();
		// Activity hosts get a 500 ms fade of mainView before the player starts, framed by sleeps
		// of 1000 ms and 500 ms.
		if (context instanceof Activity) {
			sleep(1000);
			handler.post(new Runnable() {
				public void run() {
					AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
					alpha.setInterpolator(new AccelerateInterpolator());
					alpha.setDuration(500);					
					FrameLayout mainView = getWindow().findViewById(R.id.mainView);
					if (mainView != null) {
						mainView.setAnimation(alpha);						
					}					
				}
			});			
			sleep(500);
		}

		final AtomicBoolean started = new AtomicBoolean();	
		handler.post(new Runnable() {
			public void run() {				
				try {
					newPlayer.start(context);
					activePlayerName = playerFileName;
					activePlayer = newPlayer;
					started.set(true);
				} catch (Exception e) {
					status = "Start failed";
					updateScreenLabels();
					log.e("Failed to start player", e);
				}		
			};
		});
		while (!started.get()) {
			sleep(10);
		}
		// Stored only after a successful start, so the offline path in the loop can reload this
		// player later.
		prefs.edit().putString("player", playerFileName).putString("class", playerClass).commit();

		log.i(activePlayerName + " started.");		
		
		status = "Started";
		updateScreenLabels();

		if (!startNotificationSent) {
			comms.notifyStarted();
			startNotificationSent = true;
		}
	}

	/**
	 * Sets window brightness to 0, briefly lowers the system screen-off timeout to 100 ms, then
	 * restores the previous timeout after 200 ms. Writing system settings needs permission, and
	 * any failure is only logged.
	 */
	private void turnOffScreen() {
		try {
			int existingTimeout = Settings.System.getInt(context.getContentResolver(), 
					Settings.System.SCREEN_OFF_TIMEOUT);
			log.i("Attempting to turn off screen");
			handler.post(new Runnable() {
				public void run() {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = 0.0f;
					getWindow().setAttributes(lp);
				}
			});

			Settings.System.putInt(context.getContentResolver(), 
					Settings.System.SCREEN_OFF_TIMEOUT, 100);
			Thread.sleep(200);
			Settings.System.putInt(context.getContentResolver(), 
					Settings.System.SCREEN_OFF_TIMEOUT, existingTimeout);						
		} catch (Exception e) {
			log.w("Failed to set screen off timeout", e);
		}
	}

	public long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * The dialog is built on the main thread; its only button calls shutdown.
	 */
	public void showError(final String title, final String message) {
		handler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {						
					public void onClick(DialogInterface dialog, int which) {
						shutdown();
					}
				})				
				.create()
				.show();
			}
		});
	}

	/**
	 * Stores all four values at once, then runs one comms round immediately on the calling thread.
	 */
	public void setServer(String httpAddress, int httpPort, String udpAddress, int udpPort) {
		prefs.edit()
		.putString("serverAddress", httpAddress)
		.putInt("serverHttpPort", httpPort)
		.putString("serverUdpAddress", udpAddress)
		.putInt("serverUdpPort", udpPort)
		.commit();
		status = "Switching server...";
		updateScreenLabels();
		comms.doComms();
	}
	
	public void setKey(int keyId, String key) {
		prefs.edit()
		.putInt("keyId", keyId)
		.putString("key", key)
		.commit();
		status = "Switching key...";
		updateScreenLabels();
		comms.doComms();
	}
	
	public void setCommsPeriod(int commsPeriod) {
		prefs.edit()
		.putInt("commsPeriod", commsPeriod)
		.commit();
	}
	
	public void setResumeDelay(int resumeDelay) {
		prefs.edit()
		.putInt("resumeDelay", resumeDelay)
		.commit();
	}

	public void postLog() {
		if (logWatcher != null) {
			showToast("Sending log...");
			logWatcher.post(getServerHttpAddress(), getServerHttpPort(), getMac());
		}
	}

	public void postScreenShot() {
		if (screenShotPoster != null) {
			screenShotPoster.post(getServerHttpAddress(), getServerHttpPort(), getMac());
			showToast("Screenshot sent to server.");
		}
	}

	public DsLoaderLogger getLoaderLogger() {
		return log;
	}

	/**
	 * If the flag is already set, the call returns without a second restart. Otherwise the flag is
	 * set and the data is cleared by clearDataIfRequired in the next loop.
	 */
	public void clearData() {
		if (prefs.getBoolean("clearData", false)) {
			return;
		}

		prefs.edit().putBoolean("clearData", true).commit();
		restart();
	}
	
	/**
	 * Runs at the start of each loop. Temp cleanup always happens. With the flag set, the flag is
	 * cleared before any deletion, so a failure during deletion does not make every later start
	 * repeat it.
	 */
	public void clearDataIfRequired() {
		status = "Clearing temp...";
		updateScreenLabels();
		TempCleaner.cleanup(context);		
		if (prefs.getBoolean("clearData", false)) {
			prefs.edit().putBoolean("clearData", false).commit();
			status = "Clearing data...";
			updateScreenLabels();
			delete(context.getDir("tmp", Context.MODE_PRIVATE));
			delete(context.getDir("outdex", Context.MODE_PRIVATE));
			delete(context.getDir("player", Context.MODE_PRIVATE));
			delete(context.getDir("data", Context.MODE_PRIVATE));
			delete(context.getDir("blobstore", Context.MODE_PRIVATE));
			
			if (Build.VERSION.SDK_INT >= 8) {
				deleteExternal();	
			}	
            try {			
            	// Fixed mount points for attached SD and USB storage; each blobstore found there
            	// is emptied.
            	File file = new File("/mnt/external_sd/blobstore");
            	if (file.exists()) {
            		log.i("Found SD storage");
            		delete(file);
            		file.mkdir();
            	}	
            	
            	file = new File("/mnt/usb_storage/USB_DISK0/udisk0/blobstore");
            	if (file.exists()) {
            		log.i("Found USB storage");
            		delete(file);
            		file.mkdir();
            	}	            	
            } catch (Exception ex) {
            	log.w("Failed to delete attached storage", ex);
            }
		}
	}

	@TargetApi(8)
	private void deleteExternal() {
		// getExternalFilesDir returns null when external storage is unavailable, and then nothing
		// is deleted.
		File externalFilesDir = context.getExternalFilesDir(null);
		if (externalFilesDir != null && externalFilesDir.exists()) {
			delete(new File(context.getExternalFilesDir(null), "tmp"));
			delete(new File(context.getExternalFilesDir(null), "blobstore"));
		}
	}

	private void finish() {
		// Hosts that do not implement SupportsFinish are not finished, and only running ends the
		// loop.
		if (context instanceof SupportsFinish) {
			((SupportsFinish)context).finish();
		}
	}

	/**
	 * Returns null for hosts without SupportsGetWindow. updateScreenLabels checks for this, but
	 * other callers use the result directly.
	 */
	public Window getWindow() {
		if (context instanceof SupportsGetWindow) {
			return ((SupportsGetWindow)context).getWindow();
		} else {
			return null;
		}
	}

	/**
	 * Swallows the interrupt and does not restore the interrupt status. Waits made with it
	 * therefore never end the loop; only Thread.sleep and applySchedule's throw do.
	 */
	private void sleep(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {}
	}

	/**
	 * Posts to the handler, so it can be called from the loop thread or any other thread.
	 */
	public void showToast(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Sets only the status view. The next updateScreenLabels overwrites it with the status field.
	 */
	public void updateStatus(final String statusMessage) {
		handler.post(new Runnable() {
			public void run() {
				TextView statusView = getWindow().findViewById(R.id.statusView);
				if (statusView != null) {
					statusView.setText(statusMessage);
				}
			}
		});
	}
	
	/**
	 * Fills every label from prefs and fields on the main thread. The main view's size falls back
	 * to the display metrics while the layout reports 0 width or height, for example before the
	 * first layout pass.
	 */
	private void updateScreenLabels() {
		// Does nothing before onCreate has made a handler or when the context has no window.
		if (handler == null) {
			return;
		}
		if (!(context instanceof SupportsGetWindow)) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
		    	Window window = getWindow();
		    	FrameLayout mainView = window.findViewById(R.id.mainView);
		    	if (mainView == null) {
		    		return;
		    	}
		    	int width = mainView.getWidth();
		    	int height = mainView.getHeight();
		    	if (width == 0 || height == 0) {
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					if (metrics != null) {
						width = metrics.widthPixels;
						height = metrics.heightPixels; 
					}		    		
		    	}
			    ((TextView)getWindow().findViewById(R.id.hardwareInfo)).setText(
			    		Build.PRODUCT + " (" + Build.VERSION.SDK_INT + ")");			    
			    ((TextView)getWindow().findViewById(R.id.screenResolutionInfo)).setText(
			    		width + "x" + height);	
			    ((TextView)window.findViewById(R.id.keyInfo)).setText(
			    		String.valueOf(getKeyId()));
			    // "?" is shown until a MAC has been stored.
			    String webSafeMac = prefs.getString("mac", "?");
			    ((TextView)window.findViewById(R.id.macView)).setText(
			    		webSafeMac);
			    ((TextView)window.findViewById(R.id.topMacView)).setText(
			    		webSafeMac);
			    ((TextView)window.findViewById(R.id.httpInfoView)).setText(
			    		getServerHttpAddress() + ":" + getServerHttpPort());
			    ((TextView)window.findViewById(R.id.udpInfoView)).setText(
			    		getUdpEnabled() ? (getServerUdpAddress() + ":" + getServerUdpPort()) : "Disabled");
			    ((TextView)window.findViewById(R.id.proxyInfoView)).setText(
			    		isProxyEnabled() ? (prefs.getString("proxyAddress", "192.168.0.1") + ":" + prefs.getInt("proxyPort", 8080)) : "Disabled");
			    ((TextView)window.findViewById(R.id.versionView)).setText(
			    		LoaderCore.VERSION + (rooted ? " (root)" : ""));			    
			    ((TextView)getWindow().findViewById(R.id.lastCommsView)).setText(
			    		lastCommsDisplayTime > 0 ? SimpleDateFormat.getTimeInstance().format(lastCommsDisplayTime) : "None");
				((TextView)getWindow().findViewById(R.id.statusView)).setText(status);			    	
				((TextView)getWindow().findViewById(R.id.playerInfo)).setText(playerInfo);	
			}
		});
	}
	
	/**
	 * Removes the contents recursively, depth first, and deletes each child that is writable. The
	 * directory passed in is kept, and a null or non-directory argument is ignored.
	 */
	private void delete(File directory) {
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		for (final File child : directory.listFiles()) {
			if (child == null) {
				continue;
			}
			if (child.isDirectory()) {
				delete(child);
			}
			if (child.canWrite()) {
				log.d("Deleting " + child);
				child.delete();
			}
		}
	}

	/**
	 * Null until a player has started successfully.
	 */
	public DsPlayerAbstraction getPlayer() {
		return activePlayer;
	}

	public void showMessage(String message) {
		showToast(message);
	}

	public String getLoaderVersion() {
		return VERSION;
	}

	public String getPlatform() {
		return "android";
	}	

	public LoaderComms getLoaderComms() {
		return comms;
	}

	public Context getContext() {
		return context;
	}

	public boolean isRooted() {
		return rooted;
	}	
}
