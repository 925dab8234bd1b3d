/*
 * Background job that runs only while no install info is stored: it connects to the Play install
 * referrer service and then waits on ReferrerHandler's static queues. If a referrer is pending, it
 * waits up to three seconds on the click queue and then processes the referrer itself. Otherwise
 * it blocks on the install queue and afterwards may send a retention event.
 */
package com.dravedor.tracker;

import com.android.installreferrer.api.InstallReferrerClient;

public class InstallReferrerTask implements Runnable
{
    public final ReferrerHandler handler;

    public InstallReferrerTask(ReferrerHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        boolean hasInstallInfo = TrackerUtils.hasInstallInfo(ReferrerHandler.getContext(handler));
        if ( !hasInstallInfo )
        {
            DebugLog.log("connectInstallReferrer");

            ReferrerHelper helper = new ReferrerHelper(ReferrerHandler.getContext(handler));
            helper.referrerClient = InstallReferrerClient.newBuilder(helper.context).build();
            helper.referrerClient.startConnection(new ReferrerStateListener(helper));

            if ( TrackerUtils.isReferrerPending(ReferrerHandler.getContext(handler)) )
            {
                // 최대 3초 기다린다.
                ReferrerHandler.clickQueue.await(3000L);
                ReferrerHandler.processReferrer(handler, false);
            }
            else
            {
                // 설치 큐 대기
                ReferrerHandler.installQueue.await();

                // 설치 후 리텐션 이벤트
                if ( TrackerUtils.isRetentionEligible(ReferrerHandler.getContext(handler)) )
                    ADBCTracker.sendEvent(ReferrerHandler.getContext(handler), "retention");
            }
        }
        else
        {
            DebugLog.log("has install info");
        }
    }

}
