package net.brinovan.stacks.central.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.DataOutputStream;

import net.brinovan.stacks.central.client.loader.DsLoader;

/**
 * Hides the system UI, either by a broadcast hint to launchers or by root commands that disable or
 * stop com.android.systemui.
 */
public class SystemUiTool {
    private Context context;
    private DsLoader loader;

    /**
     * Set only after a root command finished without an exception, whatever its exit code. It
     * keeps kill and start from repeating, and is not kept across instances.
     */
    private boolean systemUiRemoved;

    public SystemUiTool(Context context, DsLoader loader) {
        this.context = context;
        this.loader = loader;
    }

    public void suggestHideSystemUi(boolean hidden) {
        Intent intent = new Intent();
        // Only launchers that listen for this action react. Otherwise the broadcast has no effect.
        intent.setAction("com.android.launcher.action.HIDE_STATUS_BAR");
        intent.putExtra("isHide", hidden);
        context.sendBroadcast(intent);
    }

    public void killSystemUi() {
        if (systemUiRemoved)
            return;

        // From API 21 the package is disabled with pm. Older releases stop it through a binder
        // call to the activity service.
        if (Build.VERSION.SDK_INT >= 21) {
            Process p = null;
            try {
                loader.getLoaderLogger().i("Disabling com.android.systemui");
                p = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(p.getOutputStream());
                os.writeBytes("pm disable com.android.systemui\n");
                os.writeBytes("exit\n");
                os.flush();
                p.waitFor();

                systemUiRemoved = true;
            } catch (Exception e) {
                loader.getLoaderLogger().w("Failed to disable com.android.systemui");
            } finally {
                if (p != null)
                    p.destroy();
            }
        } else {
            Process p = null;
            try {
                loader.getLoaderLogger().i("Stopping com.android.systemui");
                // su -c takes the whole command as one argument, so no stdin script is needed
                // here.
                p = Runtime.getRuntime().exec(new String[]{"su", "-c", "LD_LIBRARY_PATH=/vendor/lib:/system/lib service call activity 42 s16 com.android.systemui"});
                p.waitFor();

                systemUiRemoved = true;
            } catch (Exception e) {
                loader.getLoaderLogger().w("Failed to stop com.android.systemui");
            } finally {
                if (p != null)
                    p.destroy();
            }

        }
    }

    public void startSystemUi() {
        if (!systemUiRemoved)
            return;

        // Mirrors killSystemUi: re-enable with pm on API 21+, otherwise start SystemUIService
        // again.
        if (Build.VERSION.SDK_INT >= 21) {
            Process p = null;
            try {
                loader.getLoaderLogger().i("Enabling com.android.systemui");
                p = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(p.getOutputStream());
                os.writeBytes("pm enable com.android.systemui\n");
                os.writeBytes("exit\n");
                os.flush();
                p.waitFor();
                systemUiRemoved = false;
            } catch (Exception e) {
                loader.getLoaderLogger().w("Failed to enable com.android.systemui");
            } finally {
                if (p != null)
                    p.destroy();
            }
        } else {
            try {
                loader.getLoaderLogger().i("Starting com.android.systemui");
                Runtime.getRuntime().exec(new String[]{"su", "-c", "LD_LIBRARY_PATH=/vendor/lib:/system/lib am startservice -n com.android.systemui/.SystemUIService"}).waitFor();
                systemUiRemoved = false;
            } catch (Exception e) {
                loader.getLoaderLogger().w("Failed to start com.android.systemui");
            }
        }
    }
}
