package com.example.drug_health

import android.content.Context
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 服务管理器：每个进程一个实例，保存服务状态回调并负责重启服务
 */
class ServiceManager private constructor(private val context: Context) {
    enum class ServiceState { FULL_RUNNING, DEGRADED, STOPPED }

    private val listeners = CopyOnWriteArrayList<(ServiceState) -> Unit>()

    fun addStateListener(listener: (ServiceState) -> Unit) {
        listeners.add(listener)
    }

    fun removeStateListener(listener: (ServiceState) -> Unit) {
        listeners.remove(listener)
    }

    fun registerReminderService(callback: (ServiceState) -> Unit) = addStateListener(callback)

    fun unregisterReminderService(callback: (ServiceState) -> Unit) = removeStateListener(callback)

    /**
     * 重新启动提醒服务和守护服务，并通知回调恢复完整运行
     */
    fun restartServices() {
        context.startService(Intent(context, ReminderService::class.java))
        context.startService(Intent(context, DaemonService::class.java))
        listeners.forEach { it(ServiceState.FULL_RUNNING) }
    }

    companion object {
        @Volatile
        private var instance: ServiceManager? = null

        fun getInstance(context: Context): ServiceManager {
            return instance ?: synchronized(this) {
                instance ?: ServiceManager(context.applicationContext).also { instance = it }
            }
        }

        fun create(context: Context): ServiceManager = getInstance(context)
    }
}
