// Stand-in for the Evolute "Leopard" printer SDK's Setup (a device SDK, not served). Its licence
// activation is the licence check: this stand-in cannot verify a licence, so it always refuses.
package com.leopard.api;

import android.content.Context;

public class Setup {
    private boolean activated;

    public boolean blActivateLibrary(Context context, int licenceResId) {
        activated = false;
        return activated;
    }

    boolean isActivated() { return activated; }
}
