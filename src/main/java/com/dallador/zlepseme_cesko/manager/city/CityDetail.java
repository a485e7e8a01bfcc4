/*
 * Plain serializable holder of what a city header shows. The copy constructor fills it field by
 * field from a City. The fields are package-private so that City's constructors can set them
 * directly.
 */
package com.dallador.zlepseme_cesko.manager.city;

import java.io.Serializable;

/**
 * What the city header shows of a city: id, name and title, logo, background and the mayor's
 * welcome. City extends it with what the city list adds. ManagerDetail keeps a copy of the picked
 * city; the parts a city does not carry stay null, so the header falls back to the name and hides
 * the logo and background.
 */
public class CityDetail implements Serializable {
    /**
     * 0 is the id of an empty detail, the state a null city leaves.
     */
    int providerId = 0;
    String name = null;
    String title = null;
    String logo = null;
    String bgUrlTablet = null;
    String major = null;
    String majorPicture = null;
    String majorWelcomeTitle = null;
    String majorWelcomeMsg = null;

    CityDetail() {
    }

    /**
     * A copy of the city's detail. A null city gives an empty detail (id 0, no name), as after
     * ManagerDetail.clear.
     */
    public CityDetail(City city) {
        // With a null city every field keeps its default above: id 0 and all strings null.
        if (city != null) {
            // Values are copied one by one, so later reassignments of the city's fields do not
            // reach this detail.
            providerId = city.providerId;
            name = city.name;
            title = city.title;
            logo = city.logo;
            bgUrlTablet = city.bgUrlTablet;
            major = city.major;
            majorPicture = city.majorPicture;
            majorWelcomeTitle = city.majorWelcomeTitle;
            majorWelcomeMsg = city.majorWelcomeMsg;
        }
    }

    /**
     * The city (provider) id.
     */
    public int getId() {
        return providerId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getCityLogo() {
        return logo;
    }

    public String getBgUrlTablet() {
        return bgUrlTablet;
    }

    public String getMajor() {
        return major;
    }

    public String getMajorPicture() {
        return majorPicture;
    }

    public String getMajorWelcomeTitle() {
        return majorWelcomeTitle;
    }

    public String getMajorWelcomeMsg() {
        return majorWelcomeMsg;
    }
}
