package com.tools.netgel.blueway;

import java.io.Serializable;

/**
 * This class is used to save information about the app associated with a recognized activity.
 */
class AppInfo implements Serializable {

    private Integer appNumber;
    /**
     * A null value means no app is linked, and the fragment branches on it.
     */
    private String packageName;

    /**
     * Creates a new AppInfo object
     *
     * @param appNumber App number
     * @param packageName App package name
     */
    AppInfo(Integer appNumber, String packageName) {
        this.appNumber = appNumber;
        this.packageName = packageName;
    }

    /**
     * Returns the package name of the app.
     *
     * @return Application package name
     */
    String getPackageName() {
        return packageName;
    }

    /**
     * Sets the package name of the app.
     *
     * @param packageName Application package name
     */
    void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
