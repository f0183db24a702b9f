/*
 * Runs one of three background loops, chosen by `kind`, and casts `object` to the matching target.
 * Kind 0 and the default case share one pattern: a `LoopTimer` stored on the target is polled once
 * a second. When it passes a threshold (60 seconds for the token check, the heartbeat preference
 * in minutes for the ping), the action runs and the timer restarts. These loops end when the
 * target leaves OpenId mode or is disconnected, or when the thread is interrupted. Kind 1 starts a
 * `ConnectionTask` thread per `ResourceBatch` while limiting how many are pending. It waits for
 * all of them, then clears the batches and sends message 1 to the manager's handler.
 */
package app.ui;

import app.log.FileLog;
import app.model.LoginMethod;
import app.text.LoopTimer;
import e.client.view.ClientLayout;
import resource.transfer.ResourceBatch;
import resource.transfer.ResourceManager;

import android.support.v4.media.StringHelpers;
import android.support.v4.media.ConnectionTask;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class BackgroundWorker extends Thread {
    public BackgroundWorker(Object object,int kind) {
        this.kind=kind;
        this.object=object;
    }

    // 0: token refresh loop, 1: resource transfer, otherwise: heartbeat loop
    public final int kind;
    /**
     * Must be a `BaseEClientActivity` for kind 0, a `ResourceManager` for kind 1, and a
     * `ClientLayout` otherwise.
     */
    public final Object object;

    @Override
    public final void run() {
        switch(kind) {
        case 0:
            try {
                ((BaseEClientActivity)object).refreshTimer=new LoopTimer();
                ((BaseEClientActivity)object).refreshTimer.start();
                do {
                    // Leaving OpenId mode stops the timer, clears it and ends the thread.
                    if (((BaseEClientActivity)object).loginMode != LoginMethod.OpenId) {
                        ((BaseEClientActivity)object).refreshTimer.stop();
                        ((BaseEClientActivity)object).refreshTimer = null;
                        break;
                    }
    
                    // The check is strictly greater than 60000 ms, and the loop wakes once a
                    // second, so the first check comes roughly 61 seconds after start.
                    if(TimeUnit.MILLISECONDS.convert(((BaseEClientActivity)object).refreshTimer.getElapsedNanos(), TimeUnit.NANOSECONDS) > 60000L) {
                        // Check if we need to refresh the authentication token
                        // Note: Refresh before it is about to expire
                        try {
                            FileLog.info("BaseEClientActivity", "Check if authentication token needs refresh. It is refreshed before it is about to expire.");
                            BaseEClientActivity.refreshSessionIfNeeded((BaseEClientActivity)object);
                        } catch (Exception e) {
                            BaseEClientActivity.logError("Failed checking token expiration or triggering the authentication token refresh process", e);
                        }
                        
                        // Restart the timer
    
                        if (((BaseEClientActivity)object).refreshTimer != null) {
                            // The timer restarts after every check, whether it succeeded or not,
                            // so checks stay at least a minute apart.
                            if (StringHelpers.isRunning(((BaseEClientActivity)object).refreshTimer.state)) {
                                ((BaseEClientActivity)object).refreshTimer.stop();
                            }
                            ((BaseEClientActivity)object).refreshTimer.state = 1;
                            ((BaseEClientActivity)object).refreshTimer.start();
                        }                
                    }
    
                    // The sleep is where an interrupt lands; it exits the loop through the catch
                    // below.
                    Thread.sleep(1000);
                } while (true);
            } catch (InterruptedException e) {
                FileLog.errorWithException("ClientLayout", "RefreshToken thread was interrupted", e);
            }
            return;
        case 1:
            ResourceManager resourceManager=(ResourceManager)object;
            final TreeMap<String, ResourceBatch> sessions = resourceManager.sessions;
            for (String id : sessions.keySet()) {
                final ResourceBatch batch = sessions.get(id);
                // Throttle: this waits only while more than 5 are pending. Example: with
                // `pendingCount` at 5 the batch goes ahead and the count becomes 6, so the next
                // batch waits until the count drops back to 5. An interrupt stops the waiting and
                // launches the batch anyway.
                while (resourceManager.pendingCount > 5) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        break;
                    }                
                } 
                // The count is raised under the manager's lock before the task thread starts, so
                // the final wait below already includes it.
                synchronized (resourceManager) {
                    resourceManager.pendingCount++;
                }
                new Thread(new ConnectionTask(resourceManager,batch,2)).start();
            }
            // Blocks until every started task has brought the count back to 0; interrupts do not
            // end this wait.
            while (resourceManager.pendingCount > 0) {
                try {
                    Thread.sleep(10L);                
                } catch (InterruptedException e) {
                    /* ignore */
                } 
            }
            // The batches are cleared only after all tasks have finished, then message 1 reports
            // completion.
            sessions.clear();
            resourceManager.handler.sendEmptyMessage(1);
            return;
        default:
            try {
                ((ClientLayout)object).scannerSession = new LoopTimer();
                ((ClientLayout)object).scannerSession.start();
                do {
                    if(((ClientLayout)object).disconnected) {
                        ((ClientLayout)object).scannerSession.stop();
                        ((ClientLayout)object).scannerSession = null;
                        break;
                    }
    
                    // The conversion to minutes truncates. Example: 150 seconds becomes 2, which
                    // meets an interval of 2 and sends a ping; 119 seconds becomes 1.
                    long elapsed=TimeUnit.MINUTES.convert(((ClientLayout)object).scannerSession.getElapsedNanos(), TimeUnit.NANOSECONDS);
                    if (elapsed >= ((ClientLayout)object).timingSettings.getInt(1, "preferences_heartbeat_interval")) {
                        // Send a heartbeat to keep the connection open
                        try {
                            // With no connection the ping is skipped, but the timer still
                            // restarts.
                            if (((ClientLayout)object).connection != null) {
                                ((ClientLayout)object).connection.writeDocument("<ping />");
                            }
                        } catch (Exception e) {
                            FileLog.errorWithException("ClientLayout", "Heartbeat could not be send to server", e);
                        }
                        
                        // Restart the timer
    
                        if (((ClientLayout)object).scannerSession != null) {
                            if (StringHelpers.isRunning(((ClientLayout)object).scannerSession.state)) {
                                ((ClientLayout)object).scannerSession.stop();
                            }
                            ((ClientLayout)object).scannerSession.state = 1;
                            ((ClientLayout)object).scannerSession.start();
                        }                
                    }
    
                    Thread.sleep(1000);
                } while (true);
            } catch (InterruptedException e) {
                FileLog.errorWithException("ClientLayout", "Heartbeat thread was interrupted", e);
            }
            return;
        }
    }
}
