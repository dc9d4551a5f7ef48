/*
 * Builds the fixed, ordered list of thirteen tutorial entries for the tutorial screen. Each entry
 * pairs a translated title with a drawable name for its thumbnail, its video address and an
 * untranslated key for logging and analytics. A new list is returned on every call, so the caller
 * can copy it into its own list.
 */
package com.beltevik.lansator.tutorial;

import android.content.res.Resources;

import com.beltevik.lansator.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialUtils {

  /**
   * Order matters because the adapter picks the row layout by position parity. Selfie at index 0
   * gets the plain layout and Panorama at index 1 gets the video layout. Inserting or removing an
   * entry flips the layout of every entry after it.
   */
  public static List<TutorialItem> buildTutorialItems(Resources res) {
    List<TutorialItem> items = new ArrayList<TutorialItem>();
    TutorialItem item;

    item = new TutorialItem();
    item.displayName = res.getString(R.string.selfie);
    // The adapter resolves this drawable name with getIdentifier, so renaming the drawable means
    // changing this string too.
    item.userThumbURL = "tutorial_v2_selfie";
    // The tap handler passes this address unchanged to VideoPlayer.
    item.videoURL = "http://tutorials.example/info/tutorial_selfie.mp4";
    // This key goes to logging and analytics, and is separate from the translated displayName.
    item.name = "Selfie";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.panorama);
    item.userThumbURL = "tutorial_v2_panorama";
    item.videoURL = "http://tutorials.example/info/tutorial_panorama_2.mp4";
    item.name = "Panorama";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.portrait);
    item.userThumbURL = "tutorial_v2_portrait";
    item.videoURL = "http://tutorials.example/info/tutorial_portrait.mp4";
    item.name = "Portrait";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.food);
    item.userThumbURL = "tutorial_v2_food";
    item.videoURL = "http://tutorials.example/info/tutorial_restaurant.mp4";
    item.name = "Food";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.pets);
    // The thumbnail and video names need not match the title or key, as with dog here for Pets.
    item.userThumbURL = "tutorial_v2_dog";
    item.videoURL = "http://tutorials.example/info/tutorial_dog.mp4";
    item.name = "Pets";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.fashion);
    item.userThumbURL = "tutorial_v2_fashion";
    item.videoURL = "http://tutorials.example/info/tutorial_fashion.mp4";
    item.name = "Fashion";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.realestate);
    item.userThumbURL = "tutorial_v2_realestate";
    item.videoURL = "http://tutorials.example/info/tutorial_realestate.mp4";
    item.name = "RealEstate";
    items.add(item);
    
    item = new TutorialItem();
    item.displayName = res.getString(R.string.cars);
    item.userThumbURL = "tutorial_v2_car";
    item.videoURL = "http://tutorials.example/info/tutorial_car.mp4";
    item.name = "Cars";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.tutorial_selfiestick);
    item.userThumbURL = "tutorial_v2_selfiestick";
    item.videoURL = "http://tutorials.example/info/tutorial_selfiestick.mp4";
    item.name = "SelfieStick";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.tutorial_selfiestick_group);
    item.userThumbURL = "tutorial_v2_group_selfiestick";
    item.videoURL = "http://tutorials.example/info/tutorial_selfiestickgroup.mp4";
    item.name = "SelfieStickGroup";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.beauty);
    item.userThumbURL = "tutorial_v2_beauty";
    item.videoURL = "http://tutorials.example/info/tutorial_beauty.mp4";
    item.name = "Beauty";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.nails);
    item.userThumbURL = "tutorial_v2_nails";
    item.videoURL = "http://tutorials.example/info/tutorial_nails.mp4";
    item.name = "Nails";
    items.add(item);

    item = new TutorialItem();
    item.displayName = res.getString(R.string.hair);
    item.userThumbURL = "tutorial_v2_hair";
    item.videoURL = "http://tutorials.example/info/tutorial_hair.mp4";
    // Analytics records Hairstyle for this entry, even though its title and thumbnail use hair.
    item.name = "Hairstyle";
    items.add(item);

    // The list returns with Selfie first and Hairstyle last. The last index, 12, is even, so
    // Hairstyle uses the plain layout.
    return items;
  }

}
