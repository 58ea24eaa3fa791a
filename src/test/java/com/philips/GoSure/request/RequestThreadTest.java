/*
 * Checks that RequestThread jobs run one after another on a thread named RequestHandlerThread, and
 * that a job stopped before its turn never runs.
 */
package com.philips.GoSure.request;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestThreadTest {

    /**
     * The handler is a shared instance, so quit2 is called after the test whatever its outcome.
     */
    @After
    public void quit() {
        RequestSendHandler.getInstance().quit2();
    }

    @Test
    public void requestsRunInOrderOnTheRequestThreadAndAStoppedOneNever() throws Exception {
        final List<String> ran = new ArrayList<>();
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // the first request holds the queue so the others are still waiting when one is stopped
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait is bounded at 5 s, so a missed countDown delays the test instead of
                    // hanging it; the thread name is read from inside the job.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                ran.add("first on " + Thread.currentThread().getName());
            }
        }).start();
        RequestThread stopped = new RequestThread(new Runnable() {
            @Override
            public void run() {
                ran.add("stopped");
            }
        });
        stopped.start();
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                ran.add("last");
                done.countDown();
            }
        }).start();
        // stopRequest is called before the gate opens, while the first job still blocks the queue
        // and the stopped one is waiting.
        stopped.stopRequest();
        gate.countDown();
        // done's countDown happens-before await returns, so the main thread sees both additions to
        // the plain ArrayList; if the wait times out, the assertion shows whatever ran.
        done.await(5, TimeUnit.SECONDS);
        assertEquals("[first on RequestHandlerThread, last]", ran.toString());
    }
}
