/*
 * Checks a remote JSON version descriptor against the installed versionCode and, when it is newer,
 * offers an update either through the separate store app named by STORE_PKG or by downloading the
 * APK directly. The version fetch tries the first base URL alone, then races every base in
 * parallel threads. The APK download first HEAD-probes all bases and takes the quickest 2xx
 * responder, then falls back to trying each base in array order. Every network step runs on a
 * worker thread and hands dialogs, toasts, progress and install back to the Activity through
 * runOnUiThread. The downloaded file must match this app's package name and signing certificates
 * before the installer is launched.
 */
package cloudmusic.megpoid.gumi.zhangyichen.supervisor.plus.pro.ultra.max.air.flip.advanced.hahaha.woaigumi.vocaloid.synthesizerv.utau.cevio.xstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Self-contained updater: fetches version info and the APK from a primary host with
 * mirror fallbacks, or hands off to Gumi Store when it is installed.
 */
public class Updater {

    /**
     * Package checked by isStoreInstalled and targeted by the launch intent in openStoreUpdate.
     */
    private static final String STORE_PKG = "stores.gumi.megpoid.janedoe.supervisor.plus.do.not.clone";
    /**
     * Each base ends in a slash so a relative path can be appended directly. Index 0 is the
     * primary that fetchVerJson tries alone; the whole array, primary included, is used for
     * racing, probing and serial download.
     */
    private static final String[] MIRRORS = {
            "https://updates.example/",
            "https://cdn.jsdelivr.net/gh/example-dev/gumi-box@main/",
            "https://fastly.jsdelivr.net/gh/example-dev/gumi-box@main/",
            "https://testingcf.jsdelivr.net/gh/example-dev/gumi-box@main/",
            "https://ghproxy.cn/https://raw.githubusercontent.com/example-dev/gumi-box/main/",
            "https://raw.githubusercontent.com/example-dev/gumi-box/main/",
            "https://ghproxy.net/https://raw.githubusercontent.com/example-dev/gumi-box/main/",
            "https://gh-proxy.com/https://raw.githubusercontent.com/example-dev/gumi-box/main/",
            "https://ghfast.top/https://raw.githubusercontent.com/example-dev/gumi-box/main/",
    };

    /** Fetch a relative path from the primary host; on failure, race all mirrors (up to two rounds). */
    private static String fetchVerJson(String path) throws Exception {
        // Keeps the error from the last race round, which is what the caller sees if both rounds
        // fail; the primary's own exception is discarded.
        Exception lastCandidateFailure = null;
        try {
            return httpGet(MIRRORS[0] + path);
        } catch (Exception primaryFailure) {
            // primary failed, falling through to mirrors silently
        }
        // A round fails when neither of its two waits yields a body, so the second round gives
        // slow bases another chance before giving up.
        for (int i = 0; i < 2; i++) {
            try {
                return raceFetch(MIRRORS, path);
            } catch (Exception e) {
                lastCandidateFailure = e;
            }
        }
        throw lastCandidateFailure;
    }

    /**
     * Starts one thread per base, each doing a GET of base + path. A success offers its body to
     * results; a failure only records the first exception seen. The last thread to finish also
     * offers a plain Object, so the waiter can tell "all threads done" apart from "still waiting".
     */
    private static String raceFetch(final String[] bases, final String path) throws Exception {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        // One-element array so the anonymous threads can write to it; every access locks on the
        // array itself.
        final Exception[] firstErr = new Exception[1];
        final AtomicInteger pending = new AtomicInteger(bases.length);
        for (final String b : bases) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        results.offer(httpGet(b + path));
                    } catch (Exception e) {
                        synchronized (firstErr) {
                            if (firstErr[0] == null) firstErr[0] = e;
                        }
                    } finally {
                        // Decrementing in finally covers success and failure alike, so exactly one
                        // sentinel is posted, after the last thread ends.
                        if (pending.decrementAndGet() == 0) results.offer(new Object());
                    }
                }
            }).start();
        }
        // A String here is the body from whichever base answered first. A timeout (null) or the
        // sentinel falls through.
        Object first = results.poll(8, TimeUnit.SECONDS);
        if (first instanceof String) return (String) first;
        // When the first wait timed out, a body can still arrive within three more seconds, giving
        // about 11 s in all.
        Object second = results.poll(3, TimeUnit.SECONDS);
        if (second instanceof String) return (String) second;
        // Throws the first recorded failure, or a generic one when none was recorded, for example
        // when every thread is still running after both waits.
        synchronized (firstErr) {
            Exception e = firstErr[0];
            throw e != null ? e : new Exception("所有更新源均不可达");
        }
    }

    /**
     * Receives values from 0 to 100. download calls it on the worker thread, so an implementation
     * that touches views must switch to the UI thread itself, as the one in downloadAndInstall
     * does.
     */
    public interface UpdaterProgress {
        void onProgress(int percent);
    }

    /**
     * Falls back to 0 when the lookup fails, so any positive remote versionCode then counts as
     * newer.
     */
    private static int localCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Run check on a background thread; if newer, prompt user on UI thread. */
    public static void autoCheck(final Activity act, final String verJsonPath, final boolean manual) {
        // verJsonPath is relative to each base. manual controls whether the "up to date" and
        // failure toasts appear, so an automatic check fails silently.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject j = new JSONObject(fetchVerJson(verJsonPath));
                    // getInt throws when versionCode is missing or not numeric, which lands in the
                    // catch as a failed check. The other fields default to empty strings.
                    final int remote = j.getInt("versionCode");
                    final String remoteName = j.optString("versionName", "");
                    final String apk = j.optString("apk", "");
                    final String changelog = j.optString("changelog", "");
                    // For example, remote 12 against local 11 prompts for an update, while 11
                    // against 11 does not.
                    final boolean newer = remote > localCode(act);
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            if (newer) {
                                confirmAndUpdate(act, remoteName, apk, changelog);
                            } else if (manual) {
                                Toast.makeText(act, "已是最新版本 v" + remoteName, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (final Exception e) {
                    if (manual) {
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(act, "检查更新失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a dialog, so it must be called on the UI thread. The route is fixed when the dialog
     * is built. The message is the changelog when present, otherwise a generic question, followed
     * by a line naming the chosen route.
     */
    public static void confirmAndUpdate(final Activity act, final String versionName,
                                        final String apkFile, final String changelog) {
        final boolean viaStore = isStoreInstalled(act);
        new AlertDialog.Builder(act)
                .setTitle("发现新版本 v" + versionName)
                .setMessage((changelog.isEmpty() ? "是否更新到 v" + versionName + "？" : changelog)
                        + (viaStore ? "\n\n将通过 Gumi Store 下载安装（带进度条）" : "\n\n自行下载安装（带进度条）"))
                .setPositiveButton(viaStore ? "通过 Gumi Store 更新" : "立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // apkFile is ignored on the store route.
                        if (viaStore) openStoreUpdate(act);
                        else downloadAndInstall(act, apkFile);
                    }
                })
                .setNegativeButton("稍后再说", null)
                .show();
    }

    /**
     * Any exception, not only NameNotFoundException, counts as "not installed".
     */
    private static boolean isStoreInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(STORE_PKG, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Launch Gumi Store, passing this app's package name as "focus_pkg". */
    private static void openStoreUpdate(Activity act) {
        // Sends a launcher intent restricted to the store package, with this app's package name as
        // an extra. A launch failure is reported only by a toast.
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setPackage(STORE_PKG);
            i.putExtra("focus_pkg", act.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            Toast.makeText(act, "已转入 Gumi Store 更新", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(act, "无法启动 Gumi Store，改为自行下载", Toast.LENGTH_SHORT).show();
        }
    }

    /** Download the APK with a progress dialog (fastest mirror first, then each mirror in turn) and install it. */
    public static void downloadAndInstall(final Activity act, final String apkFile) {
        // Not cancelable, so the dialog stays up while the worker writes the file. Every path
        // dismisses it, either just before install or together with the failure toast.
        final ProgressDialog pd = new ProgressDialog(act);
        pd.setTitle("正在下载更新");
        pd.setMessage("正在下载 " + apkFile + " …");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Every attempt writes to the same update/update.apk under the app's private
                    // files directory, overwriting the previous attempt.
                    File dir = new File(act.getFilesDir(), "update");
                    if (!dir.exists()) dir.mkdirs();
                    final File out = new File(dir, "update.apk");

                    // Forwards each percentage from the worker thread to the dialog on the UI
                    // thread.
                    final UpdaterProgress cb = new UpdaterProgress() {
                        public void onProgress(final int p) {
                            act.runOnUiThread(new Runnable() {
                                public void run() { pd.setProgress(p); }
                            });
                        }
                    };

                    // Returns null when no base answers HEAD with 2xx within 6 s; the serial loop
                    // below then runs alone.
                    String best = pickFastestMirror(MIRRORS, apkFile);
                    if (best != null) {
                        try {
                            download(best + apkFile, out, cb);
                            // verifyApk deletes a rejected file and throws. That failure is caught
                            // below, and the serial loop then retries every base, including the
                            // one just used.
                            verifyApk(act, out);
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    installApk(act, out);
                                }
                            });
                            return;
                        } catch (Exception e) {
                            // best failed, fall through to serial
                        }
                    }
                    Exception lastErr = null;
                    // The first base that downloads and verifies wins. Each failure replaces
                    // lastErr, so the user sees the error from the last base tried.
                    for (String mirror : MIRRORS) {
                        try {
                            download(mirror + apkFile, out, cb);
                            verifyApk(act, out);
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    installApk(act, out);
                                }
                            });
                            return;
                        } catch (Exception e) {
                            lastErr = e;
                        }
                    }
                    // lastErr stays null only when MIRRORS is empty.
                    throw lastErr != null ? lastErr : new Exception("所有下载源均不可达");
                } catch (final Exception e) {
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(act, "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private static void installApk(Context ctx, File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
                // Let the installer read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ctx, "安装失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Require the downloaded APK to be this app, signed with the same certificates as the installed copy. */
    private static void verifyApk(Context ctx, File apk) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        // Returns null when the file cannot be parsed as a package, which fails the first check.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !ctx.getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            apk.delete();
            throw new Exception("安装包校验失败");
        }
        PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] own = installed.signatures;
        // Comparing sets makes certificate order irrelevant. Any different, extra or missing
        // certificate fails the check, and the file is deleted so a rejected download is not left
        // behind.
        if (own == null || !new HashSet<Signature>(Arrays.asList(own))
                .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)))) {
            apk.delete();
            throw new Exception("安装包签名不匹配");
        }
    }

    /** HEAD-probe every mirror in parallel, return the base URL that answers 2xx fastest. */
    private static String pickFastestMirror(final String[] bases, final String path) {
        // Only the first offer is ever read, so later responders are ignored. Errors and non-2xx
        // responses offer nothing, so when every probe fails the poll times out after 6 s and
        // returns null.
        final BlockingQueue<String> winner = new LinkedBlockingQueue<String>();
        for (final String b : bases) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(b + path).openConnection();
                        c.setRequestProperty("User-Agent", "GumiUpdater");
                        c.setConnectTimeout(6000);
                        c.setReadTimeout(6000);
                        c.setRequestMethod("HEAD");
                        int code = c.getResponseCode();
                        c.disconnect();
                        // Integer division picks out the status class: 204 gives 2 and is
                        // accepted, while 302 gives 3 and is not.
                        if (code / 100 == 2) winner.offer(b);
                    } catch (Exception ignored) {}
                }
            }).start();
        }
        try {
            return winner.poll(6, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static void download(String url, File out, UpdaterProgress cb) throws Exception {
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "GumiUpdater");
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            in = c.getInputStream();
            fos = new FileOutputStream(out);
            // getContentLength returns -1 when the length is unknown, and progress is then never
            // reported. For example, 4096 bytes done of 8192 reports 50.
            long total = c.getContentLength();
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                done += n;
                if (cb != null && total > 0) cb.onProgress((int) (done * 100 / total));
            }
            fos.flush();
            // A body under 1024 bytes, such as a short error page, is rejected. The partial file
            // stays until the next attempt overwrites it.
            if (out.length() < 1024) throw new Exception("下载内容异常");
        } finally {
            if (in != null) in.close();
            if (fos != null) fos.close();
        }
    }

    private static String httpGet(String url) throws Exception {
        // The first request plus up to three followed redirects: if the fourth response is still a
        // 3xx, the loop ends and throws. HttpURLConnection follows same-protocol redirects on its
        // own by default, so this loop mainly sees redirects that switch protocol.
        for (int redirect = 0; redirect < 4; redirect++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "GumiUpdater");
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            int code = c.getResponseCode();
            if (code / 100 == 3) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new Exception("重定向缺少 Location");
                // Resolves a relative Location against the current URL.
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses; the status check
            // after the read rejects any other non-2xx body that was still readable.
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            try {
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            } finally {
                in.close();
                c.disconnect();
            }
            if (code / 100 != 2) throw new Exception("HTTP " + code);
            // Decodes the body as UTF-8 whatever charset the server declares.
            return new String(bo.toByteArray(), "UTF-8");
        }
        throw new Exception("重定向次数过多");
    }
}
