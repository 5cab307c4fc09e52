/*
 * Sets up app-wide state once per process at startup. It marks content for update and initialises
 * ServiceHelper, the Fresco image library and the Resource singleton.
 */
package zalvirix.wargag.app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import zalvirix.wargag.Resource;
import zalvirix.wargag.Settings;
import zalvirix.wargag.service.ServiceHelper;

public class WargagApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Settings.shouldUpdate = true;

        ServiceHelper.init(this);
        Fresco.initialize(this);


        Resource.init(this);
    }
}
