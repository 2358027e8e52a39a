package ads;

import android.app.Application;

/** Shows app-open ads for the application; the ads SDK itself is a stand-in here (see README). */
public class AppOpenManager {
    private final Application application;

    /**
     * Keeps the application it is given; construction does nothing else.
     */
    public AppOpenManager(Application application) {
        this.application = application;
    }
}
