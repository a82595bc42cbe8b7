/*
 * Implements RiskSdk as one shared instance. getInstance checks the context and platform level,
 * loads libraries once through initialize, starts background services and then returns that
 * instance. Per-app RiskApp objects are cached by id, while events, the installed-app list and
 * privacy flags go to FeatureFlags along with nativeHandle. The static flags initialized and
 * sdkChecked record finished startup so later calls skip it. handleInvocationError serves proxied
 * calls: it trims certain frames from a thrown target's stack trace, runs an optional filter, then
 * rethrows or returns null.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.core.packed.com.security.shell._sre_.EncodedStrings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RiskSdkImpl extends RiskSdk {

    /**
     * Starts at 0 in the constructor and is passed to every FeatureFlags call taking a handle;
     * this class never assigns it any other value.
     */
    public long nativeHandle;
    /**
     * Cache of RiskApp per app id; the HashMap is only touched inside the synchronized getRiskApp.
     */
    public Map<String, RiskApp> riskApps;
    /**
     * Optional; when null, handleInvocationError rethrows the target exception unfiltered.
     */
    public ProxyExceptionFilter exceptionFilter;

    public Context context;

    /**
     * Created eagerly, so getInstance only has to run startup, never construct.
     */
    public static RiskSdkImpl instance = new RiskSdkImpl();
    /**
     * Written only inside the synchronized initialize; volatile makes the finished state visible
     * to other threads.
     */
    public static volatile boolean initialized = false;
    public static boolean sdkChecked = false;

    public static PackageInfo packageInfo;

    /**
     * Static, so headers set through any reference are shared; setExtraHeaders replaces the whole
     * map rather than merging.
     */
    public static Map<String, String> extraHeaders;
    private static final String ENCODED_DATA = "";

    /**
     * Two loads in order: the first is optional and any failure of it is only logged, while a
     * LinkageError from the second becomes a DXRiskErrorException. Synchronized so concurrent
     * first callers cannot load twice.
     */
    public static synchronized void initialize(Context context) throws LinkageError {
        if (!RiskSdkImpl.initialized) {
            Log.i(EncodedStrings.decode(ENCODED_DATA, 74).toString(), EncodedStrings.decode(ENCODED_DATA, 293).toString() + EncodedStrings.decode(ENCODED_DATA, 129).toString() + EncodedStrings.decode(ENCODED_DATA, 507).toString() + EncodedStrings.decode(ENCODED_DATA, 678).toString());
            try {
                SdkLoader.load(context, EncodedStrings.decode(ENCODED_DATA, 703).toString());
            } catch (LinkageError | Exception e) {
                Log.w(EncodedStrings.decode(ENCODED_DATA, 74).toString(), EncodedStrings.decode(ENCODED_DATA, 138).toString());
            }
            try {
                SdkLoader.load(context, EncodedStrings.decode(ENCODED_DATA, 256).toString());
            } catch (LinkageError e) {
                throw new DXRiskErrorException(EncodedStrings.decode(ENCODED_DATA, 306).toString(), e);
            }
            // Set only once the required library has loaded, so a failed load is tried again.
            RiskSdkImpl.initialized = true;
        }

    }



    /**
     * Rejects both null and the empty string.
     */
    public static void checkNotEmpty(final String s) {
        if (TextUtils.isEmpty(s)) {
            throw new DXRiskErrorException(EncodedStrings.decode(ENCODED_DATA, 512).toString());
        }
    }

    /**
     * Only one key is checked: a null map or an absent key passes, and its value must parse as an
     * int, so "12" passes while "12a" or a null value is rejected.
     */
    public static void checkExtraParams(final Map<String, String> map) {
        if (map != null && map.containsKey(EncodedStrings.decode(ENCODED_DATA, 558).toString())) {
            try {
                Integer.parseInt(map.get(EncodedStrings.decode(ENCODED_DATA, 558).toString()));
            } catch (Exception ex) {
                throw new DXRiskErrorException(EncodedStrings.decode(ENCODED_DATA, 588).toString(), ex);
            }
        }
    }

    /**
     * Once sdkChecked is set the context is ignored, even if null. Before that, a null context or
     * an API level below 14 is rejected, and a LinkageError from initialize is wrapped.
     */
    public static RiskSdk getInstance(final Context context) {
        if (!RiskSdkImpl.sdkChecked) {
            if (context == null) {
                throw new DXRiskErrorException(EncodedStrings.decode(ENCODED_DATA, 736).toString());
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                throw new DXRiskErrorException(EncodedStrings.decode(ENCODED_DATA, 33).toString());
            }
            try {
                initialize(context);
            } catch (LinkageError e) {
                throw new DXRiskErrorException(EncodedStrings.decode(ENCODED_DATA, 83).toString(), e);
            }
            startSdkServices(context);
            // Set only after a complete start, so a failed first call does not leave it unstarted.
            RiskSdkImpl.sdkChecked = true;
        }
        return RiskSdkImpl.instance;
    }

    public RiskSdkImpl() {
        this.nativeHandle = 0L;
        this.riskApps = new HashMap<String, RiskApp>();
    }

    /**
     * Snapshot copied by updateAppList, so later changes to the caller's collection do not show
     * here.
     */
    public List<PackageInfo> appList;

    public static void startSdkServices(Context context) {
        SdkStarter.start(90, context);
    }

    /**
     * Compares the current call stack with the target exception's trace; if the caller's frames
     * form the trace's tail and the four frames just above them have the expected names, those
     * four are removed. Any failure while trimming is ignored so the exception still propagates.
     * An AbstractMethodError from a LocationListener method is swallowed, as is anything the
     * filter maps to null.
     */
    public Object handleInvocationError(final InvocationTargetException ex, final Object o, final Object o2, final Method method, final Object[] array) throws Throwable {
        Throwable targetException = ex.getTargetException();
        try {
            final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            // Skips the two innermost frames, this method and its caller, so only frames shared
            // with the target's trace remain.
            final StackTraceElement[] copyOfRange = Arrays.copyOfRange(stackTrace, 2, stackTrace.length);
            final StackTraceElement[] stackTrace2 = targetException.getStackTrace();
            // Checks whether the caller's frames form the tail of the target's stack trace
            boolean matches;
            try {
                // Needs more than three caller frames and a target trace strictly longer, leaving
                // room for frames above the shared tail.
                matches = stackTrace2.length > copyOfRange.length && copyOfRange.length > 3;
            }
            catch (NullPointerException | ArrayIndexOutOfBoundsException ex2) {
                matches = false;
            }
            if (matches) {
                try {
                    for (int i = -1 + copyOfRange.length; i >= 0; --i) {
                        final StackTraceElement stackTraceElement = copyOfRange[copyOfRange.length - copyOfRange.length + i];
                        final StackTraceElement stackTraceElement2 = stackTrace2[stackTrace2.length - copyOfRange.length + i];
                        if (i == 0) {
                            // The innermost shared frame is compared without its line number,
                            // since the call sits at a different line in each trace.
                            if (!stackTraceElement.getClassName().equals(stackTraceElement2.getClassName()) || !stackTraceElement.getFileName().equals(stackTraceElement2.getFileName()) || !stackTraceElement.getMethodName().equals(stackTraceElement2.getMethodName())) {
                                matches = false;
                                break;
                            }
                        }
                        else if (!stackTraceElement.equals(stackTraceElement2)) {
                            matches = false;
                            break;
                        }
                    }
                }
                catch (NullPointerException | ArrayIndexOutOfBoundsException ex2) {}
            }
            if (matches) {
                // Index where the shared tail starts in the target's trace, e.g. a 20-frame trace
                // with 10 shared frames gives 10.
                final int n2 = stackTrace2.length - copyOfRange.length;
                if (n2 + 2 < stackTrace2.length && n2 >= 1) {
                    final String x0 = EncodedStrings.decode(ENCODED_DATA, 120).toString();
                    final String methodName = stackTrace2[n2 - 1].getMethodName();
                    if (x0.equals(methodName)) {
                        final String x2 = EncodedStrings.decode(ENCODED_DATA, 429).toString();
                        final String className = stackTrace2[n2 - 1].getClassName();
                        if (x2.equals(className)) {
                            final String x3 = EncodedStrings.decode(ENCODED_DATA, 120).toString();
                            final String methodName2 = stackTrace2[n2].getMethodName();
                            if (x3.equals(methodName2)) {
                                final String x4 = EncodedStrings.decode(ENCODED_DATA, 120).toString();
                                final String methodName3 = stackTrace2[n2 + 1].getMethodName();
                                if (x4.equals(methodName3)) {
                                    final String x5 = EncodedStrings.decode(ENCODED_DATA, 0).toString();
                                    final String className2 = stackTrace2[n2 + 1].getClassName();
                                    if (x5.equals(className2)) {
                                        // Drops the four frames from n2 - 1 to n2 + 2
                                        final StackTraceElement[] array2 = new StackTraceElement[-4 + stackTrace2.length];
                                        System.arraycopy(stackTrace2, 0, array2, 0, n2 - 1);
                                        // With 20 frames and n2 = 10: frames 0 to 8 are copied,
                                        // then 7 frames from index 13 go to index 9, giving 16
                                        // frames and dropping 9 to 12.
                                        System.arraycopy(stackTrace2, n2 + 3, array2, n2 - 1, -4 + stackTrace2.length - n2 + 1);
                                        targetException.setStackTrace(array2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t2) {}
        // Decided from the exception before filtering, so a swallowed error stays swallowed
        // whatever the filter returns.
        final boolean swallow = AbstractMethodError.class.isInstance(targetException) && LocationListener.class.equals(method.getDeclaringClass());
        if (this.exceptionFilter != null) {
            try {
                // The filter may replace the exception or return null to suppress it; if it
                // throws, the previous exception is kept.
                targetException = this.exceptionFilter.filter(targetException, o, o2, method, array);
            }
            catch (Throwable t) {}
        }
        if (swallow || targetException == null) {
            return null;
        }
        throw targetException;
    }

    /**
     * Alternates key and value in the map's iteration order, e.g. {a=1, b=2} iterating a first
     * gives [a, 1, b, 2]. Null yields null and an empty map an empty array.
     */
    public static String[] flattenMap(final Map<String, String> map) {
        if (map == null) {
            return null;
        }

        final String[] array = new String[2 * map.size()];
        int n = 0;

        for (final Map.Entry<String, String> entry : map.entrySet()) {
            array[n++] = entry.getKey();
            array[n++] = entry.getValue();
        }
        return array;
    }


    /**
     * Validation errors are thrown as they are, while any Throwable from the native call, errors
     * included, is wrapped in DXRiskErrorException.
     */
    public void reportEvent(final String s, final Map<String, String> map, final long n) throws DXRiskErrorException {
        checkNotEmpty(s);
        checkExtraParams(map);
        try {
            FeatureFlags.reportEvent(this.nativeHandle, s, flattenMap(map), n);
        }
        catch (Throwable t) {
            throw new DXRiskErrorException(EncodedStrings.decode(ENCODED_DATA, 404).toString(), t);
        }
    }

    public final Set<String> intersectAppSet(final String s) {
        // Reads the string under the same key that updateAppList writes, split with the same
        // separator it joins with.
        final String s2 = FeatureFlags.getString(this.nativeHandle, EncodedStrings.decode(ENCODED_DATA, 533).toString());
        if (StringUtils2.isEmpty(s2) || StringUtils2.isEmpty(s)) {
            return Collections.<String>emptySet();
        }
        // Returns a new mutable set of names present in both lists; the empty-input case returns
        // an immutable empty set.
        final HashSet set = new HashSet<String>(Arrays.asList(s2.split(EncodedStrings.decode(ENCODED_DATA, 583).toString())));
        set.retainAll(new HashSet<String>(Arrays.asList(s.split(EncodedStrings.decode(ENCODED_DATA, 583).toString()))));
        return set;
    }

    @Override
    public synchronized RiskApp getRiskApp(final String appId) {
        checkNotEmpty(appId);
        RiskApp riskApp = this.riskApps.get(appId);
        if (riskApp == null) {
            // Each id maps to one RiskApp for the life of this instance, and every RiskApp gets
            // this SDK as its owner.
            riskApp = new RiskApp(appId, this);
            this.riskApps.put(appId, riskApp);
        }
        return riskApp;
    }

    @Override
    public void setAllowPrivacyList(final long flags) throws DXRiskErrorException {
        try {
            FeatureFlags.setPrivacyFlags(flags);
        }
        catch (LinkageError linkageError) {}
        // Bit 0x800 enables PrivacyFeature on the shared instance, only on API 18 and above;
        // failures are ignored.
        if ((0x800L & flags) != 0L) {
            final RiskSdkImpl sdk = RiskSdkImpl.instance;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }
            try {
                PrivacyFeature.enable(sdk);
            }
            catch (Throwable t) {}
        }

    }


    @Override
    public void setExtraHeaders(final Map<String, String> map) {
        if (map != null) {
            // Copied so later changes to the caller's map do not alter the stored headers.
            RiskSdkImpl.extraHeaders = new HashMap<String, String>(map);
        }
        else {
            RiskSdkImpl.extraHeaders = null;
        }
    }

    @Override
    public void updateAppList(final Collection<PackageInfo> collection) throws DXRiskErrorException {
        // Null or empty input returns early and keeps the previous list and stored string.
        if (collection == null) {
            return;
        }
        if (collection.isEmpty()) {
            return;
        }
        // TreeSet sorts and removes duplicate package names, so the joined string has a stable
        // order.
        final TreeSet<String> set = new TreeSet<String>();
        this.appList = new ArrayList<PackageInfo>(collection);
        final Iterator<PackageInfo> iterator = collection.iterator();
        while (iterator.hasNext()) {
            set.add(iterator.next().packageName);
        }
        final String join = StringUtils2.join(EncodedStrings.decode(ENCODED_DATA, 583).toString(), set);
        // Captured locally so the background task gets this call's list even if the field is
        // replaced later.
        final List<PackageInfo> appList = this.appList;
        final List<Rule> rules = RuleRegistry.rules;
        // If either of two listed packages is present, only an event is logged and no AppListTask
        // starts.
        if (set.contains(EncodedStrings.decode(ENCODED_DATA, 649).toString())) {
            FeatureFlags.logEvent(8, 32, EncodedStrings.decode(ENCODED_DATA, 363).toString());
        }
        else if (set.contains(EncodedStrings.decode(ENCODED_DATA, 223).toString())) {
            FeatureFlags.logEvent(8, 33, EncodedStrings.decode(ENCODED_DATA, 462).toString());
        }
        else {
            new Thread(new AppListTask(appList)).start();
        }
        // Stored on every non-empty call, whichever branch ran above.
        FeatureFlags.setString(this.nativeHandle, EncodedStrings.decode(ENCODED_DATA, 533).toString(), join);
    }


}
