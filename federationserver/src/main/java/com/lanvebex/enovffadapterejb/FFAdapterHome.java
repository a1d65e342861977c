package com.lanvebex.enovffadapterejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Home of an application's adapter bean, bound as ejb/&lt;application&gt;. */
public interface FFAdapterHome extends EJBHome {

    /**
     * Fails with CreateException when the container cannot make the bean.
     */
    FFAdapter create() throws RemoteException, CreateException;
}
