// Stands in for the home of an application's adapter EJB, as the EJB container would bind it.
package stubs;

import com.lanvebex.enovffadapterejb.FFAdapter;
import com.lanvebex.enovffadapterejb.FFAdapterHome;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/** Creates the stand-in adapter of one application. */
public class StubAdapterHome implements FFAdapterHome {

    String app;

    public StubAdapterHome(String app) {
        this.app = app;
    }

    public FFAdapter create() {
        return new StubAdapter(app);
    }

    public void remove(Handle handle) {
    }

    public void remove(Object primaryKey) {
    }

    /**
     * Null here, unlike a container, which supplies metadata.
     */
    public EJBMetaData getEJBMetaData() {
        return null;
    }

    public HomeHandle getHomeHandle() {
        return null;
    }
}
