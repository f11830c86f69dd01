package net.brinovan.stacks.central.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Reboots or powers off the device, first through PowerManager and then through root shell
 * commands if that call is refused or unavailable.
 */
public class RebootTool {
    private Context context;
    private Handler handler;

    public RebootTool(Context context) {
        this.context = context;
        // The Handler binds to the Looper of the constructing thread, so toasts run on that
        // thread; construct this on the main thread.
        handler = new Handler();
    }

    public void reboot() {
        toast("Rebooting device...");

        // PowerManager.reboot exists from API level 8, so older releases go straight to the shell.
        if (Build.VERSION.SDK_INT >= 8) {
            try {
                apiReboot();
            } catch (Exception e) {
                Log.w("RebootTool", "Failed to request reboot using PowerManager", e);
                shellReboot();
            }
        } else {
            shellReboot();
        }
    }

    @TargetApi(8)
    private void apiReboot() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.reboot("User requested reboot");
    }

    private void shellReboot() {
        // Each command runs in its own su session, in order. A later one only matters if the
        // earlier ones did not take the device down.
        rootCommand("am start -a android.intent.action.REBOOT");

        // Repeats the same intent with LD_LIBRARY_PATH preset to the vendor and system library
        // directories.
        String reboot1 = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
        reboot1 += "am start -a android.intent.action.REBOOT";
        rootCommand(reboot1);

        try {
            rootCommand("svc power reboot");
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Writes the command and then exit to a fresh su shell, drains stdout until the shell closes,
     * then waits for the exit code. Failures are toasted and logged, never thrown.
     */
    private void rootCommand(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            Log.i("RebootTool", "Rebooting (ROOT)");

            Log.i("RebootTool", "Shell command: " + cmd);
            os.writeBytes(cmd + "\n");

            final String exit = "exit";
            Log.i("RebootTool", "Shell command: " + exit);
            os.writeBytes(exit + "\n");
            os.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Reading to end of stream before waitFor keeps the child from blocking on a full
            // output pipe.
            String line = rd.readLine();
            while (line != null) {
                Log.i("RebootTool", "Shell output: " + line);
                line = rd.readLine();
            }

            int waitFor = p.waitFor();
            Log.i("RebootTool", "Shell returned code " + waitFor);
        } catch (Exception e) {
            toast("Failed to reboot: " + e.getMessage());
            Log.e("RebootTool", "Failed to trigger reboot", e);
        }
    }

    public void halt() {
        toast("Shutting down device...");

        rootCommand("reboot -p");
    }

    /**
     * Posting to the handler creates the Toast on the handler's thread whichever thread calls.
     * Errors while showing it are only logged.
     */
    private void toast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("RebootTool", text);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                } catch (Throwable th) {
                    Log.e("RebootTool", "Failed to show message", th);
                }
            }
        });
    }
}
