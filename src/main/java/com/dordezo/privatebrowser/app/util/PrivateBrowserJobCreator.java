/*
 * Maps a job tag to a new job instance; only RateUsNotifyJob.TAG is recognised, and other tags
 * give null.
 */
package com.dordezo.privatebrowser.app.util;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class PrivateBrowserJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case RateUsNotifyJob.TAG:
                return new RateUsNotifyJob();
            default:
                return null;
        }
    }
}
