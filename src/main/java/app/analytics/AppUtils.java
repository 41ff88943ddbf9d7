/*
 * Static helpers for document packages and the device. They parse ISO-8601-style period strings
 * into a three-field ButtonSpec or a duration, turn package and document URIs into readable
 * display paths and HTML links, launch folder views, document choosers, other apps or their store
 * page, and pin launcher shortcuts that reopen a package in PreviewerActivity. The display-path
 * helpers form a chain: getStringDisplayPath parses the string, then getDisplayPath calls
 * getUriDisplayPath for a raw path or label and toDisplayPath rewrites storage volume prefixes.
 * The period helpers share the compiled periodPattern, with parsePeriod feeding parsePeriodPart,
 * multiplyExact and addExact. The class holds no mutable state.
 */
package app.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.quasatro.core.io.QPackage;

import app.resources.ResourceIds;

import app.cache.ButtonSpec;

import app.resources.ResIdsBlockE;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AnalyticsProvider;

import com.google.android.gms.common.GoogleApiAvailability;

import network.NetworkUtils;

import app.cache.DocumentFileUtils;
import app.cache.DocumentUriUtils;

import androidx.documentfile.provider.DocumentFile;

import utils.StringUtils;
import app.utils.ViewUtils;

import app.image.ImageLoader;

import app.promise.CompletionCallback;

import app.common.StringChecks;

public abstract class AppUtils {
    /**
     * Matches an optional overall sign, the letter P, then optional year, month, week and day
     * counts in that order, each with its own optional sign, case-insensitively. Group 1 holds the
     * overall sign and groups 2 to 5 hold the four numbers. Time parts are not accepted, so
     * "P1DT2H" fails to match.
     */
    private static final Pattern periodPattern = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE);

    /**
     * True only when the URI has an authority and findPackageInfo finds an installed package by
     * trimming that authority. A URI without an authority gives false without querying the package
     * manager.
     */
    public static boolean isInstalledForUri(Context context, Uri uri) {
        return uri.getAuthority() != null && findPackageInfo(context, uri.getAuthority()) != null;
    }

    /**
     * Uses the canonical name, which is null for anonymous and local classes, so those never count
     * as app classes. A match is a plain prefix test against the three package roots.
     */
    private static boolean isAppPackageClass(Class targetClass) {
        String className = targetClass.getCanonicalName();
        return className != null && (
                className.startsWith("com.solrozo.")
                      || className.startsWith("com.android.quasatro")
                      || className.startsWith("com.quasatro"));
    }

    /** Vérifie si le code pays fait partie de la liste des codes pays européens */
    public static boolean isEuropeanCountry(Context context) {
        // Country detection comes from ViewUtils, not from getCountryCode below. A null result
        // means unknown and is reported as not European.
        String countryCode = ViewUtils.getCountryCode(context);
        if (countryCode == null)
            return false;

        // Codes are compared after upper-casing, so a lower-case code such as "fr" matches "FR".
        // The list is rebuilt on every call.
        List<String> euroCountryCodes = Arrays.asList(
                "BE", "EL", "LT", "PT", "BG", "ES", "LU", "RO", "CZ", "FR", "HU", "SI", "DK", "HR",
                "MT", "SK", "DE", "IT", "NL", "FI", "EE", "CY", "AT", "SE", "IE", "LV", "PL", "UK",
                "CH", "NO", "IS", "LI"
        );

        return euroCountryCodes.contains(countryCode.toUpperCase());
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Zero is the success code of GoogleApiAvailability; any other status, such as missing or
        // outdated services, gives false.
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status == 0;
    }

    public static boolean isFeatureSupported(Context context) {
        return NetworkUtils.isEnabled(context);
    }

    public static boolean isAppClass(Class clazz) {
        if (clazz == null)
            return false;
        return isAppPackageClass(clazz);
    }

    public static boolean isAppObject(Object object) {
        if (object == null)
            return false;
        return isAppPackageClass(object.getClass());
    }

    /**
     * Detects int overflow without widening. For example, Integer.MAX_VALUE + 1 wraps to
     * MIN_VALUE, so both x ^ sum and y ^ sum have the sign bit set and their AND is negative.
     */
    private static int addExact(int x, int y) {
        int sum = x + y;
        // Overflow iff both arguments have the opposite sign of the result
        if (((x ^ sum) & (y ^ sum)) < 0) {
            throw new ArithmeticException("integer overflow");
        }
        return sum;
    }

    /**
     * Multiplies in long and narrows; if the narrowed value differs, the product left int range.
     * For example, 100000 * 100000 = 10000000000 does not fit, so it throws ArithmeticException.
     */
    private static int multiplyExact(int x, int y) {
        long longResult = x * (long) y;
        int intResult = (int) longResult;
        if (intResult != longResult) {
            throw new ArithmeticException("integer overflow");
        }
        return intResult;
    }

    /**
     * Returns 0 for an absent group, otherwise the parsed value with the overall sign applied.
     * Integer.parseInt accepts the group's own sign, so "-P-2D" gives +2. A number outside int
     * range throws NumberFormatException here, before the try, and parsePeriod turns it into
     * IllegalArgumentException.
     */
    private static int parsePeriodPart(CharSequence text, String valueStr, int negate) {
        if (valueStr == null) {
            return 0;
        }
        int value = Integer.parseInt(valueStr);
        try {
            return multiplyExact(value, negate);
        } catch (ArithmeticException ex) {
            throw new IllegalArgumentException("'" + text + "' cannot be parsed to a Period");
        }
    }

    /**
     * Parses a period such as "P1Y2M3W4D" into ButtonSpec.of(years, months, days), folding weeks
     * into days. Trace for "-P1Y2W": negate is -1, years is -1, weeks is -2, and days is 0 + (-2 *
     * 7) = -14, so the result is (-1, 0, -14). Only NumberFormatException is caught, so an
     * ArithmeticException from folding weeks propagates as is.
     */
    public static app.cache.ButtonSpec parsePeriod(String text) {
        Objects.requireNonNull(text, "text");
        Matcher matcher = periodPattern.matcher(text);
        if (matcher.matches()) {
            int negate = "-".equals(matcher.group(1)) ? -1 : 1;
            String yearStr = matcher.group(2);
            String monthStr = matcher.group(3);
            String weekStr = matcher.group(4);
            String dayStr = matcher.group(5);
            // A bare "P" or "-P" matches the pattern but has no parts, so it skips this block and
            // reaches the final throw.
            if (yearStr != null || monthStr != null || dayStr != null || weekStr != null) {
                try {
                    int yearInt = parsePeriodPart(text, yearStr, negate);
                    int monthInt = parsePeriodPart(text, monthStr, negate);
                    int weekInt = parsePeriodPart(text, weekStr, negate);
                    int dayInt = parsePeriodPart(text, dayStr, negate);
                    dayInt = addExact(dayInt, multiplyExact(weekInt, 7));
                    return app.cache.ButtonSpec.of(yearInt, monthInt, dayInt);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("'"
                            + text
                            + "' cannot be parsed to a Period");
                }
            }
        }

        throw new IllegalArgumentException("'" + text + "' cannot be parsed to a Period");
    }

    /**
     * Draws from 0 inclusive to max exclusive and redraws until the value is at least min, so the
     * result lies in [min, max). For example, (3, 6) yields 3, 4 or 5. Random.nextInt throws if
     * max is not positive.
     */
    public static int randomIntInRange(int min, int max) {
        Random random = new Random();
        int rint;
        do {
            rint = random.nextInt(max);
        } while (rint < min);
        return rint;
    }

    /**
     * Returns null for null or empty input and the sole element when there is one. Otherwise it
     * returns a uniformly chosen element.
     */
    public static Object pickRandom(Object... objects) {
        if (objects == null || objects.length <= 0)
            return null;
        else if (objects.length == 1)
            return objects[0];

        return objects[(new Random()).nextInt(objects.length)];
    }

    /**
     * Drops the last dot-separated segment before each lookup. Authority "a.b.c.d" tries "a.b.c",
     * then "a.b", then "a", and stops at the first installed package. The full authority is never
     * looked up itself, and a dotless authority returns null at once.
     */
    public static PackageInfo findPackageInfo(Context context, String authority) {
        while (authority.contains("."))
        {
            authority = authority.replaceFirst("\\.[^\\.]*$", "");
            try {
                // Unknown names make getPackageInfo throw NameNotFoundException, which the catch
                // below absorbs so trimming continues.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(authority, 0);
                if (packageInfo != null)
                    return packageInfo;
            }
            catch (Exception e) {
                // ignore unknown package names
            }
        }
        return null;
    }

    public static PackageInfo findPackageInfoForUri(Context context, Uri uri) {
        return findPackageInfo(context, uri.getAuthority());
    }

    public static void openAppOrStore(Context context, String appPackage) {
        // Uses the package's launch intent when one exists; otherwise it builds a market details
        // URI for that package id.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
        if (intent == null) { // app is not installed so open the store page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackage));
        }

        // NEW_TASK lets the start succeed from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static final boolean canOpenUri(Context context, Uri uri) {
        // Non-document URIs are converted first, so canOpenPath receives a document URI string.
        if (!DocumentsContract.isDocumentUri(context, uri)) { // le lien direct de l'ouverture
            uri = DocumentFileUtils.asDocumentUri(uri);
        }

        return canOpenPath(context, uri.toString());
    }

    /**
     * This attempts an actual launch rather than only testing. On Android 10 and later it first
     * opens the document chooser at the path. If that fails, or on older versions, it tries a
     * folder view and then a directory chooser with no path. It returns true as soon as one launch
     * succeeds.
     */
    public static final boolean canOpenPath(Context context, String path) {
        // On peut ouvrir le document si on peut naviguer dans son dossier
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (openDocumentChooser(context, path)) {
                return true;
            }
        }
        return !(!openFolder(context, path) && !openDocumentChooser(context, null));

    }

    public static final boolean canOpenPackage(Context context, QPackage qp) {

        return openPackageForUri(context, Uri.parse(qp.getUriString()));
    }

    public static final boolean openPackageForUri(Context context, Uri uri) {
        // Schemeless and file URIs are converted to document URIs before the storage check.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            uri = DocumentUriUtils.fromFile(context, new File(uri.getPath()));
        }

        // For a non-storage document, it launches the app that owns the URI authority with the URI
        // as data. The result on this branch is false whether or not an app was launched. For a
        // storage document, it returns canOpenPath's result for the parent folder, or false when
        // there is no parent.
        if (!DocumentUriUtils.isStorageDocument(uri)) {
            PackageInfo info = findPackageInfoForUri(context, uri);

            if (info != null) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(info.packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }
        } else {
            Uri parentUri = DocumentFileUtils.getParentUri(uri);
            if (parentUri != null)
                return canOpenPath(context, parentUri.toString());
        }

        return false;
    }

    public static String sanitizeText(String string) {
        return SecureStorage.sanitize(string);
    }

    public static app.cache.ButtonSpec parsePeriodOrDefault(String text, app.cache.ButtonSpec defPeriod) {
        // Any exception from parsePeriod, including the NullPointerException for null text and
        // overflow errors, yields defPeriod.
        try {
            return parsePeriod(text);
        } catch (Exception e) {
            // its ok
        }

        return defPeriod;
    }

    public final static boolean openFolder(Context context, String path) {
        Uri uri = Uri.parse(path);
        // Content URIs are first mapped to a filesystem path; if no path is found, the method
        // gives up with false.
        if ("content".equals(uri.getScheme())) {
            path = DocumentUriUtils.getPath(context, uri);
            if (path == null)
                return false;
            uri = Uri.parse(path);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mime = "resource/folder";
        if ("file".equals(uri.getScheme())) {
            // Stripping the file scheme leaves a bare path as the intent data, typed
            // "resource/folder".
            uri = uri.buildUpon().scheme(null).build();
        }

        intent.setDataAndType(uri, mime);

        // Starts the view only if some activity resolves this data and type; otherwise it returns
        // false without launching.
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    public final static boolean openDocumentChooser(Context context, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (path != null) {
                final Uri directoryUri;
                Uri uri = Uri.parse(path);
                // Schemeless and file paths become document URIs first.
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    uri = DocumentUriUtils.fromFile(context, new File(uri.getPath()));
                }

                intent.setDataAndType(uri, "vnd.android.document/directory");
                // A non-directory URI is replaced by its containing directory when one can be
                // found. Otherwise the intent keeps the original URI with the directory type.
                if (!DocumentUriUtils.isDirectoryUri(uri) && (directoryUri = DocumentFileUtils.getDirectoryUri(context, uri)) != null) {
                    uri = directoryUri;
                    intent.setDataAndType(uri, "vnd.android.document/directory");
                }

                if (DocumentUriUtils.isDirectoryUri(uri)) { // Uri de document, on peut ouvrir le document
                    List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(intent, 0);
                    if (!resInfos.isEmpty()) {
                        // Collects every resolving activity except those of the two system storage
                        // packages. Excluding this list from the chooser leaves only those system
                        // handlers offered.
                        List<ComponentName> componentNames = new ArrayList<>();
                        for (ResolveInfo res : resInfos) {
                            if (res.activityInfo.packageName.contains("com.android.externalstorage")
                                    || res.activityInfo.packageName.contains("com.google.android.documentsui"))
                                continue;
                            componentNames.add(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        }

                        intent = Intent.createChooser(intent, null);

                        // Remove all other activity components from the chooser
                        intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, componentNames.toArray(new ComponentName[componentNames.size()]));

                    }
                }
            } else {
                // Without a path, only the directory type is set, so the intent carries no data
                // URI.
                intent.setType("vnd.android.document/directory");
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Replaces each storage volume's absolute path found in the text with a label. Volumes whose
     * path contains "emulated" get the internal storage string plus a colon; others get "SDCard:".
     * For example, "/storage/emulated/0/Docs/a.qcm" with volume "/storage/emulated/0" becomes
     * "<internal label>:/Docs/a.qcm". Null or empty input is returned unchanged.
     */
    private static String toDisplayPath(Context context, String displayPath) {
        if (StringUtils.isEmpty(displayPath))
            return displayPath;

        List<File> volumes = AnalyticsProvider.getInstance().getStorageVolumes();
        if (volumes != null && !volumes.isEmpty()) {
            for (File vol : volumes)
            {
                if (displayPath.contains(vol.getAbsolutePath())) {
                    String vname = vol.getAbsolutePath().contains("emulated") ? context.getString(ResourceIds.internal_storage)+":":"SDCard:";
                    displayPath = displayPath.replace(vol.getAbsolutePath(), vname);
                }
            }
        }

        // Patch display path
        if (displayPath.startsWith("/storage/home/")) {
            // For example, "/storage/home/x.qcm" becomes the internal storage label, then
            // ":/Documents/x.qcm". A slash is inserted only when the remainder does not start with
            // one.
            String p = displayPath.replace("/storage/home/", "");
            displayPath = context.getString(ResourceIds.internal_storage)+":/Documents" +(!p.startsWith("/") ? "/" : "") +p;
        }

        return displayPath;
    }

    /**
     * Retourne le nom d'affichage du document, <br>
     * le nom peut contenir le nom d'emplacement qui pocede l'uri, ou le nom appartenant au module qui gère cet uri
     */
    public static String getUriDisplayPath(Context context, Uri uri) {
        // Convertible URIs become document URIs first. For document URIs it tries a filesystem
        // path. If there is none, it builds a label from the owning app's name and the document's
        // name, joined by "/../", with a trailing slash for directories. Every other case falls
        // back to the URI's raw path.
        if (DocumentFileUtils.isConvertibleToDocumentUri(uri))
            uri = DocumentFileUtils.asDocumentUri(uri);

        String apath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            apath = DocumentUriUtils.getPath(context, uri);
            if (apath == null) {
                // This case concern special document uri (maybe)
                PackageInfo info = findPackageInfoForUri(context, uri);
                if (info != null)
                    apath = context.getPackageManager().getApplicationLabel(info.applicationInfo).toString();

                // The document name overwrites the app label when only the document is found, so
                // apath can be either part alone or both joined.
                DocumentFile documentFile = DocumentFileUtils.fromUri(context, uri);
                if (documentFile != null)
                    apath = (apath != null ? apath + "/../" : "") +documentFile.getName() +(documentFile.isDirectory() ? "/" : "");
            }
        } // Non traité

        if (apath == null) {
            apath = uri.getPath();
        }

        return apath;
    }

    public static String getPackageDisplayName(Context context, QPackage qp) {
        return qp == null ? null : getUriStringDisplayPath(context, qp.getUriString());
    }

    /**
     * Retourne le chemin d'accès de l'uri donné
     */
    public static String getUriStringDisplayPath(Context context, String uriStr) {
        if (uriStr == null)
            return null;

        return getUriDisplayPath(context, Uri.parse(uriStr));
    }

    /**
     * Sets the resource icon first, so the shortcut is complete even if no image arrives. The
     * shortcut id is the package URI string.
     */
    public static void createShortcut(Context context, QPackage qp, ImageLoader loader, CompletionCallback<Boolean> callback) {
        final Intent intent = createPreviewIntent(context, qp);
        final ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, qp.getUriString());
        builder.setIntent(intent)
                .setShortLabel(StringUtils.toLabel(qp.getSummary().getTitle()))
                .setIcon(IconCompat.createWithResource(context, ResIdsBlockE.shortcut_icon));

        // With an icon URI, pinning waits for the loader's onComplete, and onSuccess replaces the
        // icon only with a non-null bitmap. Without an icon URI, pinning runs at once.
        final String icon = qp.getSummary().getIconUri();

        final Runnable executeShortcutCreation = new Runnable() {

            @Override
            public void run() {
                // The pin result is not checked; the callback receives TRUE after every request.
                ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);

                if (callback != null)
                    callback.onComplete(Boolean.TRUE);
            }
        };

        if (!StringUtils.isEmpty(icon)) {
            ImageLoader imgLoader = loader == null ? AnalyticsProvider.getInstance().getImageLoader(qp) : loader;
            imgLoader.load(icon, new ImageLoader.ImageCallback() {

                @Override
                public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp) {
                    if (bmp != null) {
                        builder.setIcon(IconCompat.createWithBitmap(bmp));
                    }
                    return false;
                }

                @Override
                public boolean onError(ImageLoader.ImageHolder holder, Throwable error) {
                    return false;
                }

                @Override
                public boolean onStart(ImageLoader.ImageHolder holder) {
                    return false;
                }

                @Override
                public void onComplete(ImageLoader.ImageHolder holder, boolean success) {
                    executeShortcutCreation.run();
                }
            });
        } else
            executeShortcutCreation.run();
    }

    /**
     * Works synchronously. It looks up the icon bitmap in the given loader, then in the package's
     * default loader, and for a schemeless or file entry finally decodes it from the entry's
     * stream. Returns the pin request's result, or false after printing any exception.
     */
    public static boolean requestPinShortcut(Context context, QPackage qp, ImageLoader loader) {

        try {
            final Intent intent = createPreviewIntent(context, qp);
            Bitmap bmp = null;

            QPackage.Section.Entry entry = qp.getResource().getIconEntry();
            if (entry != null) {
                URI uri = entry.getURI();
                ImageLoader imgLoader = loader == null ? AnalyticsProvider.getInstance().getImageLoader(qp) : loader;
                bmp = imgLoader.getBitmap(entry.getUriString());
                if (bmp == null)
                    bmp = AnalyticsProvider.getInstance().getImageLoader(qp).getBitmap(entry.getUriString());
                if (bmp == null && (StringChecks.isEmpty(uri.getScheme()) || uri.getScheme().equals("file"))) {
                    try (java.io.InputStream in = qp.getResource().getIconEntry().openInputStream()) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                }
                // A found bitmap is scaled to the square launcher icon size; without one, the
                // resource icon is used.
                int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
                if (bmp != null)
                    bmp = Bitmap.createScaledBitmap(bmp, size, size, true);
            }

            final ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, qp.getUriString());
            builder.setIntent(intent)
                    .setShortLabel(StringUtils.toLabel(qp.getSummary().getTitle()))
                    .setIcon(bmp != null ? IconCompat.createWithBitmap(bmp) : IconCompat.createWithResource(context, ResIdsBlockE.shortcut_icon));


            return ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String decodeBase64(String sha256im) {
        // Decodes without line wrapping and builds the string using the platform default charset.
        byte[] decoded = Base64.decode(sha256im, Base64.NO_WRAP);
        return new String(decoded);
    }

    /**
     * Converts a period to an approximate duration using 365.25 days per year and 30.4375 days per
     * month (365.25 / 12), with weeks already folded into days. For example, "P1M" gives 30.4375
     * days = 2629800000 ms, which unit.convert truncates, so TimeUnit.DAYS yields 30. Unparsable
     * text throws IllegalArgumentException.
     */
    public static long periodToDuration(String text, TimeUnit unit) {
        app.cache.ButtonSpec period = parsePeriod(text);
        final double dayCount = ((Integer) period.first).intValue() * 365.25
                + ((Integer) period.second).intValue() * 30.4375
                + ((Integer) period.third).intValue();
        long duration = (long) (dayCount * 24.0 * 60.0 * 60.0 * 1000.0);
        return unit.convert(duration, TimeUnit.MILLISECONDS);
    }

    private static Intent createPreviewIntent(Context context, QPackage qp) {
        final Intent intent = new Intent(context, PreviewerActivity.class);
        String packageName = context.getPackageName();
        final String uriStr = qp.getUriString();
        Uri uri = Uri.parse(uriStr);
        // Local files are exposed through a FileProvider whose authority is the app's package name
        // plus ".provider.file", and only they get the live-edition extra. Other URIs are passed
        // through as they are.
        boolean makeQuizFile = uri.getScheme() == null || uri.getScheme().equals("file");
        if (makeQuizFile) {
            final File file = new File(Uri.parse(uriStr).getPath());
            uri = FileProvider.getUriForFile(context, packageName +".provider.file", file);
            intent.putExtra("allows_live_edition", true);
        }

        // Every intent targets PreviewerActivity with ACTION_VIEW and the from_shortcut flag.
        intent.putExtra("from_shortcut", true);
        intent.setData(uri);
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    /**
     * Sums the hash of each package's last computed signature. Int addition wraps silently and
     * order does not matter, so a reordered list gives the same value; an empty list gives 0.
     */
    public static int computeSignatureHash(List<QPackage> qpackages) {
        int hashCode = 0;
        for (int i = 0; i < qpackages.size(); i++)
        {
            hashCode += qpackages.get(i).getSummary().getLastComputedSignature().hashCode();
        }

        return hashCode;
    }

    public static String getCountryCode(Context context) {
        try {
            // Prefers the SIM's country, then the network's when the phone is not CDMA. Only
            // two-letter values are accepted, returned in lower case. Any failure or missing value
            // gives null.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Via SIM
            String simCountryIso = manager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) {
                return simCountryIso.toLowerCase();
            }

            // Via RÉSEAU (fallback)
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = manager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase();
                }
            }
        } catch (Exception e) { /* ignore */ }
        return null;
    }

    public static String buildUriLinkHtml(Context context, Uri uri, String link) {
        return buildPathLinkHtml(context, uri.toString(), link);
    }

    public static String buildPackageLinkHtml(Context context, QPackage qPackage, String link) {
        // The link text comes from the relabelled display path, not the raw URI.
        Uri displayPath = Uri.parse(getPackageDisplayPath(context, qPackage));
        return linkHtml(displayPath, link);
    }

    private static String linkHtml(Uri displayPath, String link) {
        String s = displayPath.toString();
        // Closes the anchor just before the last occurrence of the final path segment, so the
        // folder part is the link and the file name follows as plain text. For example,
        // "Internal:/Docs/a.qcm" gives "<a href='L'>Internal:/Docs/</a>a.qcm".
        int i = s.lastIndexOf(displayPath.getLastPathSegment());
        return "<a href='" +link +"'>" +(i < 0 ? s : s.substring(0, i) +"</a>" +s.substring(i));
    }

    public static String buildPathLinkHtml(Context context, String apath, String link) {
        Uri displayPath = Uri.parse(getStringDisplayPath(context, apath));
        return linkHtml(displayPath, link);
    }

    public static String getDisplayPath(Context context, Uri uri) {
        // Two stages: resolve the URI to a raw path or label, then rewrite volume prefixes into
        // readable labels.
        final String uriDisplayPath = getUriDisplayPath(context, uri);
        return toDisplayPath(context, uriDisplayPath);
    }

    public static String getPackageDisplayPath(Context context, QPackage qp) {
        return qp == null ? null : getStringDisplayPath(context, qp.getUriString());
    }

    public static String getStringDisplayPath(Context context, String apath) {
        return getDisplayPath(context, Uri.parse(apath));
    }

    public static String getUriFileName(Context context, Uri uri) {
        // Uses the display path before volume relabelling. File drops a trailing slash, so for a
        // directory label this returns the directory's own name.
        String displayPath = getUriDisplayPath(context, uri);
        return displayPath == null ? null : new File(displayPath).getName();
    }

    public static String getPackageFileName(Context context, QPackage qPackage) {
        // Works like getUriFileName, starting from the package's URI string; a null package gives
        // null.
        String packagePath = getPackageDisplayName(context, qPackage);
        return packagePath == null ? null : new File(packagePath).getName();
    }

    /**
     * Retourne un Uri pouvant être ouvert par un gestionnaire de document
     */
    public static final Uri getOpenableUri(Context context, QPackage qPackage) {
        // Local paths become document URIs. Other non-document URIs are resolved through QcmMaker,
        // returning null when that yields no URI.
        Uri uri = Uri.parse(qPackage.getUriString());

        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            uri = DocumentUriUtils.fromFile(context, new File(uri.getPath()));
        }

        if (!DocumentsContract.isDocumentUri(context, uri)) {
            Uri resolvedUri = QcmMaker.getInstance().resolve(uri).getUri();
            if (resolvedUri == null)
                return null;

            uri = resolvedUri;
        }

        // A document that cannot be opened directly is replaced by its parent URI, which may
        // itself be null.
        if (!DocumentUriUtils.isOpenable(uri))
            return DocumentFileUtils.getParentUri(uri);

        return uri;
    }

    /**
     * Retourne l'Uri de document du fichier local d'un QPackage
     */
    public static Uri getFileUri(Context context, QPackage qPackage) {
        Uri uri = Uri.parse(qPackage.getUriString());

        // Only schemeless or file URIs are accepted; anything else throws
        // IllegalArgumentException.
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            throw new IllegalArgumentException("The given qpackage is not an ioFile");
        }

        return DocumentUriUtils.fromFile(context, new File(uri.getPath()));
    }

    public static int getResourceId(Context context, String resName) {
        // Splits on an optional dot followed by "R.". For example, "android.R.string.ok" gives
        // package "android", type "string" and name "ok". "R.drawable.icon" leaves an empty
        // package part, so the app's own package is used. Without an "R." part, split[1] does not
        // exist and an index exception is thrown.
        String[] split = resName.split("\\.?R\\.");
        String pName = split[0];
        String[] split2 = split[1].split("\\.");
        String type = split2[0];
        String name = split2[1];
        return getResourceIdentifier(context, TextUtils.isEmpty(pName) ? context.getPackageName() : pName, type, name);
    }

    public static int getResourceIdentifier(Context context, String packageName, String type, String name) {
        try {
            // getIdentifier itself returns 0 when nothing matches; -1 is returned only when the
            // lookup throws.
            return context.getResources().getIdentifier(name, type, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean hasSignatureChanges(List<QPackage> qPackages1, List<QPackage> qPackages2) {
        // Null on either side counts as changed and the same instance as unchanged. An empty first
        // list or a size mismatch counts as changed, even when both lists are empty.
        if (qPackages1 == null || qPackages2 == null)
            return true;
        else if (qPackages1 == qPackages2)
            return false;
        else if (qPackages1.size() == 0 || qPackages1.size() != qPackages2.size())
            return true;

        // Compares signatures pairwise by position with Objects.equals, so the same packages in a
        // different order count as changed.
        for (int i = 0; i < qPackages1.size(); i++) {
            if (!Objects.equals(qPackages1.get(i).getSummary().getLastComputedSignature(), qPackages2.get(i).getSummary().getLastComputedSignature()))
                return true;
        }

        return false;
    }

    /** The label of the installed app of that package, or the package name when it is not installed. */
    public static String getAppName(Context context, String packageName) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return packageName;
        }
    }

    /** The Play Store app is installed (so the app's store page can be opened). */
    public static boolean isPlayStoreInstalled(Context context) {
        try {
            // Any package lookup failure other than NameNotFoundException propagates to the
            // caller.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the uri: a route of the app starts its screen, any other link is viewed by the app that handles it. */
    public static boolean openUri(Context context, Uri uri) {
        // Delegates wholly to QcmMaker's navigator and returns whatever it reports.
        return QcmMaker.getNavigator().open(context, uri);
    }
}
