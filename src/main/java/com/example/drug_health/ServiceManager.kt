/*
 * Keeps one instance per process that holds a reminder callback and a daemon listener, and
 * restarts both services on request. getInstance builds the instance lazily, and restartServices
 * asks the system to start both services before telling whichever callbacks are stored.
 */
package com.example.drug_health

import android.content.Context
import android.content.Intent

/**
 * 服务管理器：每个进程一个实例，保存服务状态回调并负责重启服务
 */
class ServiceManager private constructor(private val context: Context) {
    enum class ServiceState { FULL_RUNNING, DEGRADED, STOPPED }

    // 提醒服务和守护服务各保存一个回调，注销时不论传入什么都清除
    @Volatile
    private var reminderCallback: ((ServiceState) -> Unit)? = null

    @Volatile
    private var daemonListener: ((ServiceState) -> Unit)? = null

    fun addStateListener(listener: (ServiceState) -> Unit) {
        // Replaces any listener stored earlier rather than adding a second one.
        daemonListener = listener
    }

    fun removeStateListener(listener: (ServiceState) -> Unit) {
        daemonListener = null
    }

    fun registerReminderService(callback: (ServiceState) -> Unit) {
        reminderCallback = callback
    }

    fun unregisterReminderService(callback: (ServiceState) -> Unit) {
        reminderCallback = null
    }

    /**
     * 重新启动提醒服务和守护服务，并通知回调恢复完整运行
     */
    fun restartServices() {
        context.startService(Intent(context, ReminderService::class.java))
        context.startService(Intent(context, DaemonService::class.java))
        // The callbacks are told FULL_RUNNING as soon as the start requests are sent, without
        // waiting for either service to come up.
        reminderCallback?.invoke(ServiceState.FULL_RUNNING)
        daemonListener?.invoke(ServiceState.FULL_RUNNING)
    }

    companion object {
        @Volatile
        private var instance: ServiceManager? = null

        fun getInstance(context: Context): ServiceManager {
            return instance ?: synchronized(this) {
                // The application context is stored, so the static instance does not hold on to an
                // Activity passed in.
                instance ?: ServiceManager(context.applicationContext).also { instance = it }
            }
        }

        fun create(context: Context): ServiceManager = getInstance(context)
    }
}
