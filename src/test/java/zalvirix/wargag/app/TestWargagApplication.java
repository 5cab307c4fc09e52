package zalvirix.wargag.app;

import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: Fresco's native loader has no library folder here.
 */
public class TestWargagApplication extends WargagApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
