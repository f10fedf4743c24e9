/*
 * Sets up a host before each test: it installs a key store, points the app's settings at a sync
 * server, locks the shared vault, and lets the device count as secure with biometric prompts
 * accepted. Subclasses drive activities through Robolectric and find views by content description
 * or button text, while waitFor turns the main looper as background threads reach the server. The
 * server and the user counter are static, so one server serves every test in the run and each new
 * user name is unique.
 */
package site.serverlabor.passmobil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vault.VaultCache;
import host.AndroidKeyStoreStub;
import host.ShadowDeviceBiometricPrompt;
import vaultserver.VaultServer;

/** Plays the host: the key store, the server stand-in on this machine and the app's settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The invitation code the local server is started with; registration must send the same code.
     */
    static final String INVITE = "EINLADUNG";
    static final String PASSWORD = "richtig-langes-passwort";
    /**
     * Started by the first test and then reused, since each test makes its own user.
     */
    static VaultServer server;
    static int users;

    Application app;
    String serverUrl;

    @Before
    public void setUpHost() {
        AndroidKeyStoreStub.install();
        // -Dpassmobil.server points the app at a server stand-in started by hand (README).
        serverUrl = System.getProperty("passmobil.server");
        if (serverUrl == null) {
            if (server == null) {
                server = VaultServer.start(0, INVITE);
            }
            serverUrl = "http://127.0.0.1:" + server.port();
        }
        app = RuntimeEnvironment.getApplication();
        VaultCache.prefs = app.getSharedPreferences("passmobil", 0);
        // commit, not apply, so the server URL is written before the test runs any of the app's
        // code.
        VaultCache.prefs.edit().putString("server", serverUrl).commit();
        // Each test begins locked, whatever key an earlier test left in the shared VaultCache.
        VaultCache.INSTANCE.lock();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // The flag is static and some tests set it, so each test resets it.
        ShadowDeviceBiometricPrompt.refuse = false;
    }

    static String newUser() {
        // The counter plus nanoTime keeps names apart across tests, and also when the server
        // already holds accounts from earlier runs; the third call gives "nutzer3_" followed by
        // the time.
        return "nutzer" + (++users) + "_" + System.nanoTime();
    }

    /** Registers a new account through VaultCache and unlocks the vault with its key. */
    String registerAndUnlock() {
        String user = newUser();
        VaultCache.INSTANCE.unlock(VaultCache.login(serverUrl, user, PASSWORD.toCharArray(), true, INVITE));
        return user;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 s; between checks the looper runs posted callbacks and the thread
        // sleeps 10 ms so background work can move on.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in time");
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static EditText field(View root, String label) {
        return (EditText) find(root, label, true);
    }

    static View button(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View view, String text, boolean byDescription) {
        // Fields are matched by content description and buttons by their text; any other view
        // yields null and is only searched through.
        CharSequence value = byDescription ? view.getContentDescription() : view instanceof Button ? ((TextView) view).getText() : null;
        // Hidden views are skipped, and the first visible match in depth-first order wins.
        if (value != null && text.contentEquals(value) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, byDescription);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
