/*
 * Keeps a duplicate-free list of feed users, keyed by user name, and answers lookups and
 * display-name searches over it. The list is a static field that each constructor call replaces
 * with an empty one, so all instances and the static getUsers share the same list. getUsers
 * returns that live list, not a copy. Adds skip any user name already present, and searches return
 * at most sixteen entries.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.feed.FeedUserItem;

import java.util.ArrayList;

public class CachedUsers {

    static ArrayList<FeedUserItem> users;
    private static final int MAX_USERS_LIMIT = 16;
    public CachedUsers(){
        users = new ArrayList<FeedUserItem>();
    }

    private Boolean exists( String userName ){
        Boolean having = false;
        for( int i=0; i<users.size(); i++ ){
            if( userName.equals( users.get(i).getUserName() ) ) {
                having = true;
                break;
            }
        }
        return having;
    }

    /**
     * Copies the first min(size, 16) entries into a new list, so 20 users yield 16 and 5 users
     * yield all 5.
     */
    private ArrayList<FeedUserItem> getLimitList( ArrayList<FeedUserItem> users ) {
        return new ArrayList<FeedUserItem>(users.subList(0, Math.min(users.size(), MAX_USERS_LIMIT)));
    }

    public static ArrayList<FeedUserItem> getUsers() {
        return users;
    }

    public void add( FeedUserItem user ){
        if( !exists( user.getUserName() ) )
            users.add( user );
    }

    public void add( String username, String displayName, String thumb ){
        if( !exists( username ) ) {
            FeedUserItem item = new FeedUserItem();
            item.setUserName(username);
            item.setDisplayName(displayName);
            item.setThumb(thumb);
            users.add(item);
        }
    }


    /**
     * Index 0 puts the user first, so it survives the sixteen-entry cut when the query is empty.
     */
    public void addToTop( FeedUserItem user ){
        if( !exists( user.getUserName() ) )
            users.add( 0, user );
    }

    public ArrayList<FeedUserItem> getFilteredList( String query ) {
        ArrayList<FeedUserItem> users;
        // A null or empty query returns the first sixteen users unfiltered.
        if (query == null || query.isEmpty() || query.length() < 1) {
            users = getLimitList(getUsers());
        } else {
            users = new ArrayList<>();
            int count = 0;
            //TODO: we need to filter the result by matched starting
            // words and then a suggestions listed afterwards
            for (FeedUserItem user : getUsers()) {
                String fullName = user.getDisplayName().toLowerCase();
                // Case-insensitive match on the display name start or any word after a space:
                // query "an" matches "Ann Lee" and "Lee Anton" but not "Dan".
                if (fullName.startsWith(query.toLowerCase())
                        || fullName.contains(" " + query.toLowerCase()) ) {
                    //Append user if the display name matches the query
                    users.add(user);
                    count++;
                    // Limit the size of the returned list
                    if (count >= MAX_USERS_LIMIT) {
                        break;
                    }
                }
            }
        }
        return users;
    }

    /**
     * Returns the first user whose name matches, or null when none does.
     */
    public FeedUserItem getUser( String username ){
        FeedUserItem user = null;
        for( int i=0; i<users.size(); i++ ){
            if( username.equals( users.get(i).getUserName() ) ) {
                user = users.get(i);
                break;
            }
        }
        return user;
    }

    public void removeUser( String username ){
        for( int i=0; i<users.size(); i++ ){
            if( username.equals( users.get(i).getUserName() ) ) {
                users.remove(i);
                break;
            }
        }
    }
}
