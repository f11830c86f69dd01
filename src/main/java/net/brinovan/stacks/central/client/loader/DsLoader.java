package net.brinovan.stacks.central.client.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * UpdateTool treats a key id above -1 together with a non-null key as signing enabled.
 */
public interface DsLoader {
	
	/**
	 * Gets the loaders platform type.
	 */
	public String getPlatform();
	
	/**
	 * Gets the loader version to report in data.
	 */
	public String getLoaderVersion();
	
	/**
	 * Get a MAC address string to identify this unique client.
	 */
	public String getMac();
	
	/**
	 * Get a transaction key id.
	 */
	public int getKeyId();
	
	/**
	 * Get a transaction key.
	 */
	public String getKey();
	
	/**
	 * Set server and connection info.
	 * @param httpAddress IP address or domain to connect to.
	 * @param httpPort port to connect to.
	 * @param udpAddress IP address to UDP to.
	 * @param udpPort port to UDP to.
	 */
	public void setServer(String httpAddress, int httpPort, String udpAddress, int udpPort);
	
	/**
	 * Set encryption key info.
	 * @param keyId Encryption Key ID.
	 * @param key Encryption key.
	 */
	public void setKey(int keyId, String key);
	
	/**
	 * Opens a connection to the specified URL.
	 * @param url URL to open.
	 * @return A connection to the given URL.
	 */
	public URLConnection openConnection(URL url) throws IOException;
	
	/**
	 * These return the values given to setServer.
	 */
	public String getServerHttpAddress();
	public int getServerHttpPort();
	public String getServerUdpAddress();
	public int getServerUdpPort();
	
	/**
	 * When false, the UDP address and port are not meant to be used.
	 */
	public boolean getUdpEnabled();
	
	public void postLog();
	public void postScreenShot();
	
	/**
	 * update takes the URL of a package to fetch; updateLoader takes the URL for the loader
	 * itself.
	 */
	public void update(String url);
	public void updateLoader(String url);
	
	/**
	 * Interrupts the loader for the given number of seconds.
	 * @param seconds How long to keep the loader interrupted for.
	 */
	public void standby(int seconds);
	
	/**
	 * Kills the device loader.
	 */
	public void shutdown();
	
	/**
	 * Restarts the device loader.
	 */
	public void restart();
	
	/**
	 * Fully reboot hardware via loader. (If the loader supports it).
	 */
	public void reboot();
	
	/**
	 * Gets the time the loader has been running.
	 * 
	 * @return elapsed milliseconds since loader startup.
	 */
	public long getElapsedRealtime();
	
	/**
	 * Remove all player data.
	 */
	public void clearData();

	/**
	 * Show a message on the loader screen.
	 * @param message Message to output.
	 */
	public void showMessage(String message);
	
	/**
	 * Show an error on the loader screen.
	 * @param title Error title.
	 * @param message Error message.
	 */
	public void showError(String title, String message);

	/**
	 * The logger that loader components write to.
	 */
	public DsLoaderLogger getLoaderLogger();

	/**
	 * Seconds, as set by setCommsPeriod.
	 */
	public int getCommsPeriod();
	
	/**
	 * Sets the amount of seconds that the loader should wait for, before replying to the server.
	 * @param seconds The period of time that the loader should wait for, before replying to the server.
	 */
	public void setCommsPeriod(int seconds);

	/**
	 * Milliseconds, as set by setResumeDelay. Note that the comms period is in seconds.
	 */
	public int getResumeDelay();
	
	/**
	 * Set the amount of milliseconds that the loader should wait before resuming playback in the local player.
	 * @param milliseconds The period of time that the loader should wait for, before resuming playback.
	 */
	public void setResumeDelay(int milliseconds);

	/**
	 * Whether connections opened through openConnection are meant to go through a proxy.
	 */
	public boolean isProxyEnabled();
	
	/**
	 * Load the player with the specified classname that implements the DsPlayerAbstraction interface.
	 * @param playerName URL of the player, whose file name is the friendly name of the player.
	 * @param playerClassName class to load.
	 */
	public void loadPlayer(String playerName, String playerClassName);
	
	/**
	 * Gets the player we want to talk to as implemented by the concrete loader.
	 * 
	 * @return Concrete player, or null if the loader does not provide one.
	 */
	public DsPlayerAbstraction getPlayer();
	
	/**
	 * Get the classname of the player that has been loaded via loadPlayer(String playerName, String playerClassName).
	 * @return Classname of the player.
	 */
	public String getPlayerClassName();
	
	/**
	 * Get the name of the player as specified via loadPlayer(String playerName, String playerClassName). This is the friendly name which can be displayed to the user.
	 * @return Name of the player.
	 */
	public String getPlayerName();
	
	/**
	 * Send loader data to the player.
	 * 
	 * @param payload
	 */
	public void sendDataToPlayer(Payload payload);
}
