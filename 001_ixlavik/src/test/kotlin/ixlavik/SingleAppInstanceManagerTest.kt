package ixlavik

import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

// A second start runs in its own JVM, because a file lock is held per process.
object SecondAppInstance {
    @JvmStatic
    fun main(args: Array<String>) {
        // Exit code 3 means another instance already holds the lock; 0 would mean this process
        // became the first instance.
        exitProcess(if (SingleAppInstanceManager.ensureFirstAppInstance(args[0])) 0 else 3)
    }
}

class SingleAppInstanceManagerTest {
    @Test
    fun secondInstanceBringsFirstToFrontAndGivesUp() {
        // A random name, so other test runs or a leftover lock file cannot interfere.
        val applicationName = "ixlavik-test-${UUID.randomUUID()}"
        val lockFile = File(System.getProperty("java.io.tmpdir"), "$applicationName.lock").also { it.deleteOnExit() }
        val broughtToFront = CountDownLatch(1)

        assertTrue(SingleAppInstanceManager.ensureFirstAppInstance(applicationName))
        // The first instance writes its port (after the magic number) in the background
        val deadline = System.currentTimeMillis() + 5000
        // The port is ready once the file holds at least 8 bytes; give up waiting after 5 seconds.
        while ((lockFile.length() < 8) && (System.currentTimeMillis() < deadline))
            Thread.sleep(10)

        val java = File(System.getProperty("java.home"), "bin/java").path
        fun startSecondInstance() {
            val secondInstance = ProcessBuilder(
                java, "-cp", System.getProperty("java.class.path"), SecondAppInstance::class.java.name, applicationName
            ).inheritIO().start()
            // Fails the test if the second JVM has not exited within 30 seconds.
            assertTrue(secondInstance.waitFor(30, TimeUnit.SECONDS))
            assertEquals(3, secondInstance.exitValue())
        }

        // A start before the callback is set leaves the first instance listening
        startSecondInstance()
        // Gives the first instance time to handle the earlier connection before the callback is
        // set.
        Thread.sleep(500)
        // Only this second start may trigger the callback, which releases the latch.
        SingleAppInstanceManager.setBringToFrontCallback { broughtToFront.countDown() }
        startSecondInstance()
        assertTrue(broughtToFront.await(10, TimeUnit.SECONDS))
    }
}
