/*
 * Plain data record of one activity entry, read and partly updated by ActivityListAdapter.
 */
package com.beltevik.lansator.Activity;

class ActivityItem {

    ActivityType type;
    String uid;
    String comment;
    String th;
    String description;
    int date;
    int following = 0;
    int seen;
    String userName;
    String displayName;
    String userThumbURL;
    boolean verified = false;

}
