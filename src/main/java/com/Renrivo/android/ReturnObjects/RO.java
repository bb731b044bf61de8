package com.Renrivo.android.ReturnObjects;

/**
 * A request's outcome: ok when the server answered, with the answer (a request's body text) as
 * its object; not ok with no object when the request failed.
 */
public class RO {

    public boolean ok;
    private Object object;

    public RO(boolean ok, Object object) {
        this.ok = ok;
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
