// Stand-in for Firebase JobDispatcher's job parameters: the job's tag.
package com.firebase.jobdispatcher;

public class JobParameters {
    final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }
}
