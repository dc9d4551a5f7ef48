/*
 * Volley error listener whose handler ignores the error, so a failed request changes nothing on
 * the profile screen.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileFragment$32
  implements Response.ErrorListener
{
  final ProfileFragment this$0;
  
  ProfileFragment$32(ProfileFragment paramProfileFragment)
  {
    this$0 = paramProfileFragment;
  }
  
  public void onErrorResponse(VolleyError paramVolleyError) {}
}
