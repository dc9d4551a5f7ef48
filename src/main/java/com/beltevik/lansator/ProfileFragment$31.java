/*
 * Volley success listener whose handler ignores the returned string, so a completed request leaves
 * the fragment unchanged.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

class ProfileFragment$31
  implements Response.Listener<String>
{
  final ProfileFragment this$0;
  
  ProfileFragment$31(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onResponse(String response) {}
}
