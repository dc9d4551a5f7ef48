/*
 * Holds one help row's picture name, title, video link and description.
 */
package com.beltevik.lansator;

class ActivityItem {

  String userThumbURL;

  String displayName;

  String videoURL;
  String description;

}
