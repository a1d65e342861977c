// Stands in for the EJB container's JNDI naming service: binds ejb/<application> to the
// application's adapter home when a data file data/<application>.xml is on the class path.
package stubs;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/** The initial-context factory named in jndi.properties. */
public class StubContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable env) throws NamingException {
        return new StubContext();
    }

    /** A context that knows only lookup of ejb/&lt;application&gt;. */
    static class StubContext extends InitialContext {

        StubContext() throws NamingException {
            super(true);
        }

        /**
         * Only ejb/<application> names with a data file resolve; InitialContext would delegate
         * other names.
         */
        public Object lookup(String name) throws NamingException {
            String app = name.startsWith("ejb/") ? name.substring(4) : null;
            if (app == null || StubAdapter.class.getClassLoader().getResource(StubAdapter.dataFile(app)) == null)
                throw new NameNotFoundException(name);
            return new StubAdapterHome(app);
        }
    }
}
