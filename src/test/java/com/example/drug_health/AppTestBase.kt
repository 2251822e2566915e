package com.example.drug_health

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** Runs each test on a fresh app: the process-wide singletons of the previous test are dropped. */
abstract class AppTestBase {
    val app: FlutterApplication get() = RuntimeEnvironment.getApplication() as FlutterApplication
    val dart: DartSide get() = DartSide.engines.first()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun dropSingletons() {
        for ((owner, field) in listOf(
            ReminderMethodChannel::class.java to "instance",
            DatabaseHelper::class.java to "instance",
            ServiceManager::class.java to "instance",
            BootReceiver::class.java to "flutterEngine",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        BootReceiver::class.java.getDeclaredField("retryCount").apply { isAccessible = true }.setInt(null, 0)
        BootReceiver.isBootRestoreHandled = false
        DartSide.engines.clear()
    }
}
