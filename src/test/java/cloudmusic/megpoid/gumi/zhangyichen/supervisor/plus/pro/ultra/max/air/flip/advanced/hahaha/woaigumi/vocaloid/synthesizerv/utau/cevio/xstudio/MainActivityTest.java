/*
 * Launches MainActivity under Robolectric and drives its update checks against a local HTTPS file
 * server that runs as a separate Java process for the whole class. Each test writes version.json
 * or an apk into a host-named folder under a temp root, launches or clicks, then polls the main
 * looper until a dialog, toast or started intent appears. The shadow package manager gives the
 * installed app the OWN signature and supplies archive info for the download path, so a test picks
 * whether the downloaded file's signature matches. The static written list is shared between put()
 * and clearServer(), so each test starts with an empty server.
 */
package cloudmusic.megpoid.gumi.zhangyichen.supervisor.plus.pro.ultra.max.air.flip.advanced.hahaha.woaigumi.vocaloid.synthesizerv.utau.cevio.xstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Each job through MainActivity as Robolectric launches it, against stubs/UpdateServer.java. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each base is a Host header value plus a path prefix, matching the server's root/<Host><path>
     * layout. mirrorAnswersWhenPrimaryHasNoVersion shows MIRROR is asked when PRIMARY has no
     * version.json.
     */
    private static final String PRIMARY = "updates.example/";
    private static final String MIRROR = "cdn.jsdelivr.net/gh/example-dev/gumi-box@main/";
    private static final String LAST = "ghfast.top/https://raw.githubusercontent.com/example-dev/gumi-box/main/";
    private static final String NEWER = "{\"versionCode\":2,\"versionName\":\"2.0\",\"apk\":\"app.apk\",\"changelog\":\"修复问题\"}";
    /**
     * A 4096-byte body passes the download's content check, while the 1023-byte body in the
     * refusal test fails it.
     */
    private static final byte[] APK = new byte[4096];
    private static final Signature OWN = new Signature("0a0b0c");

    private static Process server;
    private static File root;
    private static final List<File> written = new ArrayList<File>();

    private Application app;
    private ShadowPackageManager pm;
    private File out;

    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("updates").toFile();
        // The trust store path and password are passed to the server as its PKCS12 key store, so
        // the server's certificate is one this JVM's HTTPS client accepts.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                root.getPath(), System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword")).redirectErrorStream(true).start();
        // Blocks until the server prints its ready line; because stderr is merged into stdout, a
        // startup error shows up here as a failed assertion.
        assertEquals("listening", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void installedApp() {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        // Gives the installed app a known signature for the update's signature comparison.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OWN};
        // Download target that the assertions read, and check is gone after a refused download.
        out = new File(app.getFilesDir(), "update/update.apk");
    }

    @After
    public void clearServer() {
        // Deletes only the files put() recorded; their folders stay under root.
        for (File f : written) f.delete();
        written.clear();
    }

    private static void put(String base, String name, byte[] body) throws Exception {
        File f = new File(root, base + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        written.add(f);
    }

    private static void version(String base, String json) throws Exception {
        put(base, "version.json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** What the host would read from update.apk: this app's name, signed with the given certificate. */
    private void archive(Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[] {signature};
        // The archive info is keyed on out's exact path, so only a file downloaded there reports
        // this package and signature.
        pm.setPackageArchiveInfo(out.getPath(), info);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds, idling the main looper each round so
        // callbacks posted from background work run; the assertion below fails the test on
        // timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", which fails startsWith; matching a
        // prefix lets error toasts carry any detail after the colon.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void clickCheck(MainActivity act) {
        Button check = (Button) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("检查更新", check.getText().toString());
        check.performClick();
    }

    private static void clickUpdate() throws InterruptedException {
        // Waits for the version dialog, then idles so the click's effects are done before the test
        // checks them.
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOffersNewerVersionInDialog() throws Exception {
        version(PRIMARY, NEWER);
        launch();
        AlertDialog dialog = awaitDialog();
        assertEquals("发现新版本 v2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题\n\n自行下载安装（带进度条）", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void manualCheckSaysUpToDate() throws Exception {
        version(PRIMARY, "{\"versionCode\":1,\"versionName\":\"1.0\"}");
        clickCheck(launch());
        awaitToast("已是最新版本 v1.0");
        // Reaching the toast without a dialog shows versionCode 1 is reported as up to date.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void manualCheckReportsVersionWithoutCode() throws Exception {
        // A version.json without versionCode ends in the failure toast, not in a dialog.
        version(PRIMARY, "{\"versionName\":\"2.0\"}");
        clickCheck(launch());
        awaitToast("检查更新失败: ");
    }

    @Test
    public void mirrorAnswersWhenPrimaryHasNoVersion() throws Exception {
        version(MIRROR, NEWER);
        launch();
        assertEquals("发现新版本 v2.0", shadowOf(awaitDialog()).getTitle().toString());
    }

    @Test
    public void storeAppTakesTheUpdate() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "stores.gumi.megpoid.janedoe.supervisor.plus.do.not.clone";
        // With the store package installed, the update button starts that package with focus_pkg
        // set to this app instead of downloading.
        pm.installPackage(store);
        version(PRIMARY, NEWER);
        launch();
        clickUpdate();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(store.packageName, started.getPackage());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra("focus_pkg"));
        assertEquals("已转入 Gumi Store 更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directDownloadInstallsThroughFileProvider() throws Exception {
        version(PRIMARY, NEWER);
        // The apk exists only under MIRROR while version.json is on PRIMARY, so the download is
        // found on another host than the version.
        put(MIRROR, "app.apk", APK);
        archive(OWN);
        launch();
        clickUpdate();
        // Taken right after the click, before the download ends, so the same dialog's final
        // progress can be checked.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://cloudmusic.megpoid.gumi.xstudio.fileprovider/update/update.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(out.toPath()));
        // Progress reaches 100 because the server sends Content-Length on GET.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void downloadRefusesShortBodyAndForeignSignature() throws Exception {
        version(PRIMARY, NEWER);
        // Only LAST has an apk here, and it is one byte short of what the test treats as valid
        // content.
        put(LAST, "app.apk", new byte[1023]);
        archive(OWN);
        MainActivity act = launch();
        clickUpdate();
        awaitToast("下载失败: 下载内容异常");
        // Clears the old dialog so the next awaitDialog waits for the dialog of the second check.
        ShadowAlertDialog.reset();
        clickCheck(act);

        // The files only need to exist by download time, which comes after the dialog's update
        // button is clicked below.
        put(LAST, "app.apk", APK);
        put(PRIMARY, "app.apk", APK);
        // Both bodies now pass the size check, so the signature comparison is what refuses the
        // file, deletes it and starts no install.
        archive(new Signature("0d0e0f"));
        clickUpdate();
        awaitToast("下载失败: 安装包签名不匹配");
        assertFalse(out.exists());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
