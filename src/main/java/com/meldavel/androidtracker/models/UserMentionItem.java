/*
 * A user who can be mentioned, identified by number, with a name and profile image URL; toString
 * gives the name.
 */
package com.meldavel.androidtracker.models;

public class UserMentionItem {
    public long usernumber;
    public String username;
    public String profileImgURL;

    public UserMentionItem() {

    }

    public UserMentionItem(long newusernumber, String newusername, String newprofileImgURL)
    {
        usernumber = newusernumber;
        username = newusername;
        profileImgURL = newprofileImgURL;
    }

    public String toString()
    {
        return username;
    }

    /**
     * Equality looks only at usernumber; names and image URLs are ignored.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof UserMentionItem))
            return false;

        UserMentionItem otherItem = (UserMentionItem) o;

        return this.usernumber == otherItem.usernumber;

    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits of usernumber, matching equals, so equal items hash alike.
        return (int) (usernumber ^ (usernumber >>> 32));
    }
}
