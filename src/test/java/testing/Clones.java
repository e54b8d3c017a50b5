package testing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import core.ExecutorHolder;
import core.virtual.runtime.server.pm.PackageRegistry;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: real APK files made with aapt, installed into the host's package manager, and a
 * way to let the app's executors and main looper run dry.
 */
public class Clones {

    public static final String SAMPLE = "com.example.sample";

    /**
     * The sample app: one launcher activity, a dialog activity, a service, a receiver and a
     * provider, whose classes live in clone.sample.
     */
    public static String sampleManifest(String packageName, String label) {
        return "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName + "\">"
                + "<application android:label=\"" + label + "\">"
                + "<activity android:name=\"clone.sample.SampleActivity\" android:label=\"" + label + "\">"
                + "<intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                + "<activity android:name=\"clone.sample.SampleDialogActivity\" android:theme=\"@android:style/Theme.Dialog\"/>"
                + "<service android:name=\"clone.sample.SampleService\"/>"
                + "<receiver android:name=\"clone.sample.SampleReceiver\">"
                + "<intent-filter><action android:name=\"clone.sample.PING\"/></intent-filter></receiver>"
                + "<provider android:name=\"clone.sample.SampleProvider\" android:authorities=\"" + packageName + ".provider\"/>"
                + "</application></manifest>";
    }

    /**
     * Builds the APK with aapt into a temporary folder.
     */
    public static File makeApk(String manifest) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifestFile = new File(dir, "AndroidManifest.xml");
        try (FileWriter writer = new FileWriter(manifestFile)) {
            writer.write(manifest);
        }
        File apk = new File(dir, "app.apk");
        Process process = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        return apk;
    }

    /**
     * Makes the app's APK and installs it into the host's package manager, as a user-installed app.
     */
    public static PackageInfo install(String packageName, String label) throws IOException, InterruptedException {
        File apk = makeApk(sampleManifest(packageName, label));
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageRegistry.PARSE_FLAGS);
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.flags &= ~ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = info.activities[0];
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(main, launcher);
        return info;
    }

    /**
     * Runs the app's background executors and the main looper until nothing is left to do.
     */
    public static void settle() {
        for (int round = 0; round < 5; round++) {
            drain(ExecutorHolder.serialExecutor);
            drain(ExecutorHolder.backgroundExecutor);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        }
    }

    private static void drain(Executor executor) {
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(latch::countDown);
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
