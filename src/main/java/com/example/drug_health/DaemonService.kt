/*
 * Keeps an Android service running both bound and started. On creation it reads a saved
 * auto-restart flag from the "service_prefs" store, raises the calling thread's priority, creates
 * a ServiceManager, takes a partial wake lock, and stops itself when that manager reports DEGRADED
 * or STOPPED. Start intents carrying the enable or disable action rewrite that flag, and
 * onStartCommand turns it into START_STICKY or START_NOT_STICKY. Local clients reach the instance
 * through LocalBinder. In onDestroy the service clears pending retries, releases the wake lock and
 * marks the binder dead.
 */
package com.example.drug_health

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.util.Log

/**
 * 存活保护守护服务
 */
class DaemonService : Service() {

    companion object {
        private const val TAG = "DaemonService"
        const val ACTION_ENABLE_RESTART = "com.example.drug_health.ACTION_ENABLE_RESTART"
        const val ACTION_DISABLE_RESTART = "com.example.drug_health.ACTION_DISABLE_RESTART"
    }

    private val binder = LocalBinder()
    private lateinit var serviceManager: ServiceManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var lastCheckTime = 0L
    private var heartbeatFailCount = 0
    private val maxHeartbeatFailCount = 3
    private var isBinderAlive = true
    /**
     * Defaults to true, so a failed preference read in onCreate still yields START_STICKY;
     * enableAutoRestart and disableAutoRestart write the same key that onCreate reads back.
     */
    private var autoRestartEnabled = true
    // 创建失败时在主线程重试 onCreate，销毁时清除重试
    private val retryHandler = Handler(Looper.getMainLooper())
    
    /**
     * Hands in-process clients the service instance and a liveness flag; the flag is true from
     * construction until onDestroy, even when onCreate failed.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DaemonService = this@DaemonService
        fun isServiceAlive(): Boolean = this@DaemonService.isBinderAlive
    }
    
    override fun onBind(intent: Intent): IBinder {
        return binder
    }
    
    override fun onCreate() {
        super.onCreate()
        try {
            // 检查是否允许自重启
            val prefs = getSharedPreferences("service_prefs", Context.MODE_PRIVATE)
            autoRestartEnabled = prefs.getBoolean("daemon_service_auto_restart", true)
            
            // 提升线程优先级
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            // Both calls set the calling thread, here the main thread: the one-argument form
            // always applies to the caller, and myTid() names that same thread.
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_AUDIO)
            
            // 初始化服务管理器
            serviceManager = ServiceManager.create(this)
            
            // 获取电源锁
            acquireWakeLock()
            
            // 监听服务状态，降级或停止时结束自身
            serviceManager.addStateListener { state ->
                when (state) {
                    // Only these two states end the service; stopSelf asks the system to stop it,
                    // and onDestroy follows once no client stays bound.
                    ServiceManager.ServiceState.DEGRADED, ServiceManager.ServiceState.STOPPED -> {
                        stopSelf()
                    }
                    else -> { /* 不做处理 */ }
                }
            }
            
            // 记录服务启动信息
            Log.d(TAG, "守护服务创建，进程ID: ${Process.myPid()}")
        } catch (e: Exception) {
            // Any exception from the steps above lands here, for example one thrown by
            // ServiceManager.create; steps already done, such as the priority change, are not
            // undone.
            Log.e(TAG, "创建守护服务失败: ${e.message}")
            // 尝试恢复
            retryHandler.postDelayed({
                // Each failure schedules another attempt on the main thread after 5000 ms, so this
                // repeats for as long as creation keeps failing, until onDestroy clears it.
                onCreate()
            }, 5000)
        }
    }
    
    override fun onDestroy() {
        try {
            // Runs first so that a pending retry cannot run onCreate again on a service being
            // destroyed.
            retryHandler.removeCallbacksAndMessages(null)
            // 移除状态监听器（创建失败时 serviceManager 可能尚未初始化）
            if (::serviceManager.isInitialized) serviceManager.removeStateListener { _ -> }
            
            // 释放电源锁
            releaseWakeLock()
            
            // 标记binder已死亡
            isBinderAlive = false
            
            super.onDestroy()
        } catch (e: Exception) {
            Log.e(TAG, "守护服务销毁失败: ${e.message}")
            // super.onDestroy is reached on both paths, so the framework callback still runs when
            // cleanup throws.
            super.onDestroy()
        }
    }
    
    /**
     * A null intent, as on a sticky restart, matches neither branch, and the stored flag decides
     * the mode; after ACTION_DISABLE_RESTART the flag is false and this returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // 处理特定的服务命令
            when (intent?.action) {
                ACTION_ENABLE_RESTART -> enableAutoRestart()
                ACTION_DISABLE_RESTART -> disableAutoRestart()
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理服务命令失败: ${e.message}")
        }
        
        // 根据配置返回不同的启动模式
        return if (autoRestartEnabled) START_STICKY else START_NOT_STICKY
    }
    
    /**
     * 启用服务自重启
     */
    private fun enableAutoRestart() {
        try {
            // The field is set before saving, so this call's return mode follows it even if
            // writing the preference fails.
            autoRestartEnabled = true
            
            // 保存设置
            val prefs = getSharedPreferences("service_prefs", Context.MODE_PRIVATE)
            // apply() writes asynchronously; the next onCreate reads this key to restore the flag.
            prefs.edit().putBoolean("daemon_service_auto_restart", true).apply()
        } catch (e: Exception) {
            Log.e(TAG, "启用服务自重启失败: ${e.message}")
        }
    }
    
    /**
     * 禁用服务自重启
     */
    private fun disableAutoRestart() {
        try {
            autoRestartEnabled = false
            
            // 保存设置
            val prefs = getSharedPreferences("service_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("daemon_service_auto_restart", false).apply()
        } catch (e: Exception) {
            Log.e(TAG, "禁用服务自重启失败: ${e.message}")
        }
    }
    
    /**
     * 获取电源锁
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "drug_health:DaemonServiceLock"
            ).apply {
                // With reference counting off, one release call frees the lock however many times
                // it was acquired.
                setReferenceCounted(false)
                // 2*60*1000 = 120000 ms, so the lock lapses on its own after two minutes even if
                // releaseWakeLock never runs.
                acquire(2*60*1000L) // 2分钟超时
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取电源锁失败: ${e.message}")
        }
    }
    
    /**
     * 释放电源锁
     */
    private fun releaseWakeLock() {
        try {
            wakeLock?.let {
                // A lock whose timeout has already expired reports isHeld as false, so release is
                // skipped for it.
                if (it.isHeld) {
                    it.release()
                }
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e(TAG, "释放电源锁失败: ${e.message}")
        }
    }
}
