// Stand-in for com.mylhyl.acp.AcpListener (Acp permission library, not served by any registry).
package com.mylhyl.acp;

import java.util.List;

/**
 * The outcome of one Acp request.
 */
public interface AcpListener {
    /** Every permission asked for is granted. */
    void onGranted();

    /** The permissions the user refused. */
    void onDenied(List<String> permissions);
}
