/*
 * Verifies that NamedThreadFactory gives its threads the fixed name it was built with, normal Java
 * priority and non-daemon status, and that the task runs at the default OS thread priority. The
 * creator's priority is raised while the thread is made, and the thread's Process priority is set
 * to background before it starts. Both values observed afterwards must therefore come from the
 * factory.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamedThreadFactoryTest {

    @Test
    public void newThreadRunsTaskUnderFactoryNameAtNormalPriority() throws Exception {
        NamedThreadFactory factory = new NamedThreadFactory("decans");
        final String[] seenName = new String[1];
        final int[] seenPriority = new int[1];
        Runnable task = new Runnable() {
            @Override
            public void run() {
                seenName[0] = Thread.currentThread().getName();
                seenPriority[0] = Process.getThreadPriority(Process.myTid());
            }
        };

        // A plain new Thread would inherit the creator's priority; the factory's threads do not.
        Thread creator = Thread.currentThread();
        int creatorPriority = creator.getPriority();
        creator.setPriority(Thread.MAX_PRIORITY);
        Thread thread;
        try {
            thread = factory.newThread(task);
        } finally {
            // Restored in finally so the test thread keeps its priority even if newThread throws.
            creator.setPriority(creatorPriority);
        }
        // Robolectric keys thread priorities by thread id: start the thread at background priority.
        Process.setThreadPriority((int) thread.getId(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        thread.join();

        assertEquals("decans", thread.getName());
        // A second thread gets exactly the same name, with no counter suffix.
        assertEquals("decans", factory.newThread(task).getName());
        assertEquals(Thread.NORM_PRIORITY, thread.getPriority());
        assertFalse(thread.isDaemon());
        assertEquals("decans", seenName[0]);
        // This value is read from inside the task. It shows the priority was reset from background
        // to default before run executed.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, seenPriority[0]);
    }
}
