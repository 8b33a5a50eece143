/*
 * Calls mssjProxyActivity.OnUpdate on the main thread every 100 ms from construction until
 * Destroy. A tick that destroys the timer posts no further tick.
 */
package com.obbenex.mssj;

import android.os.Handler;
import android.os.Looper;

public class MainThreadTimer implements Runnable {
    public MainThreadTimer(mssjProxyActivity act) {
        m_Activity = act;
        m_Handler.postDelayed(this, m_nPeriod);
    }

    @Override
    public void run() {
        m_Activity.OnUpdate();
        if (!m_bDestroyed) {
            m_Handler.postDelayed(this, m_nPeriod);
        }
    }

    public void Destroy() {
        m_bDestroyed = true;
        m_Handler.removeCallbacks(this);
    }

    static final int m_nPeriod = 100;
    mssjProxyActivity m_Activity;
    Handler m_Handler = new Handler(Looper.getMainLooper());
    boolean m_bDestroyed = false;
}
