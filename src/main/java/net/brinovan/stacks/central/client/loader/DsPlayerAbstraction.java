package net.brinovan.stacks.central.client.loader;

import java.util.Map;

/**
 * The player implements this; the loader passes its configuration through setLoaderData.
 */
public interface DsPlayerAbstraction {
	
	/**
	 * Passes configuration data from the loader to the player.
	 * @param loaderData Data in hash map form.
	 */
	public void setLoaderData(Map<String,String> loaderData);

}
