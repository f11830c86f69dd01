/*
 * Applies a decoded server reply to the loader. The command value picks at most one loader action
 * through a fixed chain of string matches, and a missing or unknown command does nothing. After
 * that, any commsPeriod or resumeDelay in the payload is applied, whatever the command was.
 */
package net.brinovan.stacks.central.client.loader;

public class LoaderPayloadTool {

	public static void process(Payload payload, DsLoader loader) {
		String command = payload.get(PayloadConstants.KEY_COMMAND);
		// NOOP and PLAYER_DATA both forward the whole payload to the player.
		if (PayloadConstants.VALUE_NOOP.equals(command)) {
			loader.sendDataToPlayer(payload);
		} else if (PayloadConstants.VALUE_ERROR.equals(command)) {
			loader.showError(payload.get(PayloadConstants.KEY_TITLE), payload.get(PayloadConstants.KEY_MESSAGE));
		} else if (PayloadConstants.VALUE_STOP.equals(command)) {
			loader.shutdown();
		} else if (PayloadConstants.VALUE_STANDBY.equals(command)) {
			// Standby defaults to 3600000 when the period is missing or not a number.
			loader.standby(payload.getInt(PayloadConstants.KEY_STANDBY_PERIOD, 3600000));
		} else if (PayloadConstants.VALUE_RESTART.equals(command)) {
			loader.restart(); 
		} else if (PayloadConstants.VALUE_REBOOT.equals(command)) {
			loader.reboot();
		} else if (PayloadConstants.VALUE_CLEAR_DATA.equals(command)) {				
			loader.clearData();
		} else if (PayloadConstants.VALUE_SET_KEY.equals(command)) {
			// A missing or non-numeric keyId makes parseInt throw NumberFormatException, which
			// reaches the caller of process before the setting checks below run.
			loader.setKey(Integer.parseInt(payload.get(PayloadConstants.KEY_KEY_ID)), payload.get(PayloadConstants.KEY_KEY));
		} else if (PayloadConstants.VALUE_SET_SERVER.equals(command)) {
			// Ports default to 80 and 9091 when missing or unparsable.
			loader.setServer(
					payload.get(PayloadConstants.KEY_SERVER_ADDRESS),
					payload.getInt(PayloadConstants.KEY_SERVER_HTTP_PORT, 80),
					payload.get(PayloadConstants.KEY_SERVER_UDP_ADDRESS),
					payload.getInt(PayloadConstants.KEY_SERVER_UDP_PORT, 9091));
		} else if (PayloadConstants.VALUE_SET_PLAYER.equals(command)) {
			loader.loadPlayer(payload.get(PayloadConstants.KEY_URL), payload.get(PayloadConstants.KEY_PLAYER_CLASS));
		} else if (PayloadConstants.VALUE_SET_LOADER.equals(command)) {
			loader.updateLoader(payload.get(PayloadConstants.KEY_URL));
		} else if (PayloadConstants.VALUE_PLAYER_DATA.equals(command)) {
			loader.sendDataToPlayer(payload);
		} else if (PayloadConstants.VALUE_POST_LOG.equals(command)) {
			loader.postLog();
		} else if (PayloadConstants.VALUE_POST_SCREENSHOT.equals(command)) {
			loader.postScreenShot();
    	} else if (PayloadConstants.VALUE_UPDATE.equals(command)) {
    		loader.update(payload.get(PayloadConstants.KEY_URL));
    	}
		// check for certain settings that may have been sent
		// the comms period
		if (payload.containsKey(PayloadConstants.KEY_COMMS_PERIOD)) {
			// A non-numeric value throws NumberFormatException here; blank values never reach this
			// point because Payload.put does not store them.
			int commsPeriod = Integer.parseInt(payload.get(PayloadConstants.KEY_COMMS_PERIOD));
			// The setter is called only when the value actually changes.
			if (loader.getCommsPeriod() != commsPeriod) {
				loader.setCommsPeriod(commsPeriod);
			}
		}
		// the resume delay
		if (payload.containsKey(PayloadConstants.KEY_RESUME_DELAY)) {
			int resumeDelay = Integer.parseInt(payload.get(PayloadConstants.KEY_RESUME_DELAY));
			if (loader.getResumeDelay() != resumeDelay) {
				loader.setResumeDelay(resumeDelay);
			}
		}
	}
	
}
