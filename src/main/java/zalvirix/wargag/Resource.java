/*
 * Holds one process-wide application Context so that code without a Context of its own can reach
 * Android Resources. init must run before get, and get throws NullPointerException until it has.
 */
package zalvirix.wargag;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

public class Resource {

    private static Resource resource;
    public static void init(Application application){
        resource = new Resource(application);
    }

    Context context;

    public Resource(Application application){
        // Keeps the application context rather than the Application object itself, so the static
        // singleton holds only the long-lived process context.
        this.context = application.getApplicationContext();
    }

    public static Resource get(){
        if(resource==null){
            throw new NullPointerException("Resource first must be initialized by calling method init(Application application)");
        }
        return resource;
    }

    private void setContext(Context context){
        this.context = context;
    }

    public Resources getResources() {
        return context.getResources();
    }

}
