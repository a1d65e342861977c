package com.lanvebex.enovffadapterejb;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.EJBObject;

/** An application's adapter bean. */
public interface FFAdapter extends EJBObject {

    /**
     * Runs the request XMLs in one transaction. Element 0 of the result is a status text (empty
     * or null: commit, else the rollback message), then one response XML per request.
     */
    Vector processRequests(Vector requests) throws RemoteException;
}
