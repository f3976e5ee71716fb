package com.sylavo.app.appaconnect;

import java.util.Locale;

public class SystemReference {
    /**
     * Locale of the dates written into SQLite and into file names, so they keep ASCII digits
     * whatever the user's locale is.
     */
    public static final Locale SQLITE_DATE_LOCALE = Locale.US;

    /**
     * Authority of CacheFileProvider, which hands out the files of the cache folder.
     */
    public static String getProviderAuthority() {
        return "com.sylavo.app.appaconnect.provider";
    }
}
