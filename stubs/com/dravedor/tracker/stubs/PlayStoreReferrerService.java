// Stand-in for the Play Store's install referrer service, for Robolectric: installs the package
// com.android.vending and binds a GetInstallReferrerService that answers the referrer it is given.
package com.dravedor.tracker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreReferrerService
{
    public static final String PACKAGE = "com.android.vending";
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    public static void install(Application application, String referrer, long clickSeconds, long installSeconds)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 80837300;

        ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.installPackage(info);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION));

        final Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
        answer.putLong("install_begin_timestamp_seconds", installSeconds);
        IGetInstallReferrerService.Stub binder = new IGetInstallReferrerService.Stub()
        {
            // Returns the same fixed bundle and ignores the request, whereas the Play Store
            // answers with the referrer of the package named in the request.
            @Override
            public Bundle c(Bundle request)
            {
                return answer;
            }
        };
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(ACTION).setComponent(service), service, binder);
    }
}
