/*
 * Reuses the likes list screen, changing only the endpoint queried and the uppercased title shown.
 */
package com.beltevik.lansator;

public class UserEchoesFragment extends UserLikesFragment {

    @Override
    protected String getDataUrl() {
        return "https://www.photoapp.example/api/1.4/data/refyuse/users/";
    }

    @Override
    protected String getFragmentTitle() {
        return getResources().getString(R.string.echo).toUpperCase();
    }

}
