/*
 * The periodic background job that AppNotices schedules (job id 84812): each run polls the inbox
 * through AppNotices.poll with the shared Api, which posts the notifications, and finishes the job
 * when the poll is done.
 */
package com.galsarex.toolkit;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class NoticeJobService extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        AppNotices.poll(this, AppNotices.sharedApi(this), () -> jobFinished(params, false));
        return true;
    }

    /**
     * A running poll cannot be stopped; the periodic job simply runs again next time.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }
}
