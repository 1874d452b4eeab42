// Stand-in for the Google+ profile type of Google Play services, which no registry serves: only the
// members GooglePlusHelper calls.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
