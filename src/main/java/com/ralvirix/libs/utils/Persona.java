package com.ralvirix.libs.utils;

import java.io.Serializable;

/**
 * A person of the atcode's "people" list, as a speaker of an agenda activity.
 */
public class Persona implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id, name, position, company, twitter, photo, bio, category;

    public Persona(String id, String name, String position, String company, String twitter,
            String photo, String bio, String category) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.company = company;
        this.twitter = twitter;
        this.photo = photo;
        this.bio = bio;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /**
     * Media id of the photo.
     */
    public String getPhoto() {
        return photo;
    }
}
