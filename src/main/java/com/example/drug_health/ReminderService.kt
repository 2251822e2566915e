/*
 * Runs a long-lived reminder service that keeps a periodic heartbeat on its own HandlerThread,
 * holds a short timed partial wake lock, and binds to DaemonService so that losing either side can
 * trigger recovery. onCreate reads the saved auto-restart flag, starts the worker thread, then
 * takes the wake lock and starts the heartbeat, registers a state callback with ServiceManager and
 * binds the daemon; the heartbeat needs serviceHandler, so the thread must come first.
 * ServiceManager states and start intents move the service between full running (wake lock plus
 * heartbeat), degraded (both stopped, binder marked not alive) and stopped. Heartbeat gaps, daemon
 * loss and reschedule intents all end in serviceManager.restartServices().
 */
package com.example.drug_health

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process

/**
 * 提醒服务（提醒进程）
 */
class ReminderService : Service() {
    /**
     * HEARTBEAT_INTERVAL is 300 000 ms. The action strings are matched in onStartCommand, and
     * ACTION_DEGRADE also reads the boolean extra "disable_restart".
     */
    companion object {
        // 心跳间隔：5分钟
        private const val HEARTBEAT_INTERVAL = 5 * 60 * 1000L

        // 重新调度动作
        const val ACTION_RESCHEDULE = "com.example.drug_health.ACTION_RESCHEDULE"

        // 降级动作
        const val ACTION_DEGRADE = "com.example.drug_health.ACTION_DEGRADE"

        // 禁用服务重启动作
        const val ACTION_DISABLE_RESTART = "com.example.drug_health.ACTION_DISABLE_RESTART"
        
        // 启用服务重启动作
        const val ACTION_ENABLE_RESTART = "com.example.drug_health.ACTION_ENABLE_RESTART"

        private const val TAG = "ReminderService"
    }

    /**
     * Returned from every onBind; callers reach the service instance and the isBinderAlive flag
     * through it.
     */
    private val binder = ReminderBinder()
    /**
     * Bound to serviceThread's looper in onCreate, so every heartbeat run and heartbeat retry
     * executes on that worker thread rather than the main thread.
     */
    private lateinit var serviceHandler: Handler
    private lateinit var serviceManager: ServiceManager

    // 使用WakeLock确保CPU保持活跃
    private var wakeLock: PowerManager.WakeLock? = null

    // 心跳状态监控
    private var lastHeartbeatTime: Long = 0
    /**
     * Counts consecutive heartbeat runs whose gap exceeded twice the interval; any normal gap
     * resets it to zero.
     */
    private var heartbeatFailCount: Int = 0
    /**
     * Three consecutive over-long gaps are needed before a restart is requested.
     */
    private val maxHeartbeatFailCount = 3
    private var checkCount: Int = 0

    // 绑定存活状态标记
    private var isBinderAlive = true

    // 自动重启开关
    private var autoRestartEnabled = true

    // 延迟初始化AlarmManagerHelper
    private val alarmHelper by lazy { AlarmManagerHelper(this) }

    // 服务工作线程
    private lateinit var serviceThread: HandlerThread

    // 创建失败时在主线程重试 onCreate；onCreate 失败时 serviceHandler 可能尚未创建，销毁时清除重试
    private val retryHandler = Handler(Looper.getMainLooper())

    // 绑定服务
    inner class ReminderBinder : Binder() {
        fun getService(): ReminderService = this@ReminderService

        // 检查服务是否存活
        fun isServiceAlive(): Boolean = isBinderAlive
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // 处理服务优先级和资源控制
            // 1. 从SharedPreferences读取自动重启设置
            val prefs = getSharedPreferences("service_prefs", Context.MODE_PRIVATE)
            // Defaults to true when the key was never written. enableAutoRestart and
            // disableAutoRestart save it, so the choice survives a process restart and decides the
            // start mode that onStartCommand returns.
            autoRestartEnabled = prefs.getBoolean("reminder_service_auto_restart", true)
            
            // 2. 设置线程优先级
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        
        // 设置线程优先级
        Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_AUDIO)

        // 创建HandlerThread
        serviceThread = HandlerThread("ReminderServiceThread", Process.THREAD_PRIORITY_URGENT_AUDIO).apply {
            start()
        }
        // Must exist before startHeartbeat, which posts to it; a failure earlier in this block
        // leaves serviceHandler uninitialised.
        serviceHandler = Handler(serviceThread.looper)

        // 初始化ServiceManager
            serviceManager = ServiceManager.getInstance(this)

        // 获取部分唤醒锁
        acquireWakeLock()

        // 启动心跳
        startHeartbeat()

        // 初始化心跳计数
        heartbeatFailCount = 0

        // 向ServiceManager注册状态回调
        serviceManager.registerReminderService { state ->
            when (state) {
                ServiceManager.ServiceState.FULL_RUNNING -> restoreFullService()
                ServiceManager.ServiceState.DEGRADED -> degradeService()
                // stopSelf ends the service, which leads to onDestroy and its cleanup.
                ServiceManager.ServiceState.STOPPED -> stopSelf()
            }
        }

        // 绑定守护服务，守护服务失效时由 connection 重启服务
        bindService(Intent(this, DaemonService::class.java), connection, Context.BIND_AUTO_CREATE)

            android.util.Log.d(TAG, "提醒服务已创建，进程ID: ${Process.myPid()}")
            
        } catch (e: Exception) {
            // 捕获并处理异常，确保服务不会因异常而终止
            android.util.Log.e(TAG, "创建提醒服务失败: ${e.message}")
            // 5秒后重新执行onCreate
            retryHandler.postDelayed({
                // Re-runs the whole onCreate body on the main looper after 5000 ms; onDestroy
                // cancels a pending retry by clearing retryHandler.
                onCreate()
            }, 5000)
        }
    }

    /**
     * Unknown or null actions change nothing. The return value is computed after the action runs,
     * so an enable or disable request applies to this same command: START_STICKY while
     * autoRestartEnabled is true, otherwise START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // intent 可能为 null
            when (intent?.action) {
                ACTION_RESCHEDULE -> handleReschedule()
                ACTION_DEGRADE -> {
                    // 降级处理
                    if (intent?.getBooleanExtra("disable_restart", false) == true) {
                        // Runs before degradeService, so autoRestartEnabled is already false when
                        // this command returns START_NOT_STICKY.
                        disableAutoRestart()
                    }
                    degradeService()
                }
                ACTION_ENABLE_RESTART -> {
                    enableAutoRestart()
                }
                ACTION_DISABLE_RESTART -> {
                    disableAutoRestart()
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "处理服务命令失败: ${e.message}")
        }

        // 确保服务在系统资源不足时可以被重启
        return if (autoRestartEnabled) START_STICKY else START_NOT_STICKY
    }

    /**
     * Hands the work to ServiceManager; nothing is rescheduled locally.
     */
    private fun handleReschedule() {
        // 直接通过ServiceManager处理服务调度
        serviceManager.restartServices()
    }

    override fun onDestroy() {
        try {
            // Cleared first so a pending onCreate retry cannot run after destruction. If onCreate
            // failed before serviceManager was assigned, the lateinit access below throws, the
            // catch logs it and super.onDestroy() still runs.
            retryHandler.removeCallbacksAndMessages(null)
            // 释放所有资源
            serviceManager.unregisterReminderService {}
            unbindService(connection)
            stopHeartbeat()
        releaseWakeLock()
        // Marks the binder not alive, so holders of ReminderBinder see the service as gone.
        isBinderAlive = false

            // 停止服务线程
            serviceThread.quit()
            
            super.onDestroy()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "提醒服务销毁失败: ${e.message}")
            // 即使出现异常也调用super.onDestroy()
            super.onDestroy()
        }
    }

    /**
     * 启动心跳服务
     */
    private fun startHeartbeat() {
        // Sets lastHeartbeatTime to now before posting, so the immediate first run sees a gap near
        // 0 ms and never counts a failure.
        try {
            android.util.Log.d(TAG, "启动心跳服务，进程ID: ${Process.myPid()}")
            
        // 初始化心跳时间
        lastHeartbeatTime = System.currentTimeMillis()
        // 重置失败计数
        heartbeatFailCount = 0
        
            // 直接执行心跳任务，不重新创建线程
        serviceHandler.post(heartbeatRunnable)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "启动心跳服务失败: ${e.message}")
            // 5秒后尝试重新启动心跳
            serviceHandler.postDelayed({
                // Retries on the same worker handler every 5000 ms until posting succeeds.
                startHeartbeat()
            }, 5000)
        }
    }

    /**
     * 停止心跳服务
     */
    private fun stopHeartbeat() {
        try {
        serviceHandler.removeCallbacks(heartbeatRunnable)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "停止心跳服务失败: ${e.message}")
        }
    }

    /**
     * 心跳任务
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // Any exception reschedules the run after 1000 ms instead of the normal interval. If
            // it is thrown before lastHeartbeatTime is updated, the next run still measures from
            // the older time.
            try {
                val currentTime = System.currentTimeMillis()

                // 检查心跳间隔
                if (lastHeartbeatTime > 0) {
                    val interval = currentTime - lastHeartbeatTime
                    // A gap above 600 000 ms counts as a failure. Example: runs due every 5
                    // minutes arrive after 11, 12 and 11 minutes; the count goes 1, 2, 3, and the
                    // third asks ServiceManager to restart. A normal 5-minute gap in between
                    // resets the count to 0.
                    if (interval > HEARTBEAT_INTERVAL * 2) {
                        // 处理心跳异常
                        heartbeatFailCount++
                        android.util.Log.w(TAG, "心跳间隔异常: ${interval}ms > ${HEARTBEAT_INTERVAL * 2}ms, 失败次数: $heartbeatFailCount")

                        // 失败次数达到阈值，重启服务
                        if (heartbeatFailCount >= maxHeartbeatFailCount) {
                            android.util.Log.e(TAG, "心跳连续失败达到阈值($maxHeartbeatFailCount)，准备重启服务")

                            // 通知ServiceManager处理
                            serviceManager.restartServices()
                            // Returns without posting the next run, so the heartbeat loop ends
                            // here until startHeartbeat is called again.
                            return
                        }
                    } else {
                        // 重置失败计数
                        heartbeatFailCount = 0
                    }
                }

                // 更新心跳时间
                lastHeartbeatTime = currentTime

                // 安排下次心跳
                serviceHandler.postDelayed(this, HEARTBEAT_INTERVAL)
            } catch (e: Exception) {
                // 捕获异常，防止心跳任务异常终止
                android.util.Log.e(TAG, "心跳执行失败: ${e.message}")
                // 1秒后尝试重新心跳
                serviceHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * 获取部分唤醒锁，确保CPU保持活跃
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // 使用部分唤醒锁，平衡电池消耗与后台存活
            val lock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                "drug_health:ReminderServiceLock"
            )
            // Not reference-counted, so a single release() frees the lock however many times
            // acquire was called on it.
            lock.setReferenceCounted(false) // 使用非引用计数，避免泄漏
            // With the 120 000 ms timeout the lock lapses two minutes after each acquire, so the
            // CPU is held only briefly after onCreate or restoreFullService, not for the service's
            // whole lifetime.
            lock.acquire(2 * 60 * 1000L)  // 2分钟自动释放，防止忘记释放的耗电问题
            wakeLock = lock
        } catch (e: Exception) {
            android.util.Log.e(TAG, "获取电源锁失败: ${e.message}")
        }
    }

    /**
     * 释放唤醒锁
     */
    private fun releaseWakeLock() {
        try {
        wakeLock?.let {
            // isHeld turns false once the timeout has passed, so an already expired lock is not
            // released again.
            if (it.isHeld) {
                it.release()
            }
            }
            wakeLock = null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "释放电源锁失败: ${e.message}")
        }
    }

    /**
     * 恢复提醒服务功能
     * 服务从降级状态恢复时使用
     */
    private fun restoreFullService() {
        // Reverses degradeService: the binder is marked alive, a fresh wake lock is taken and a
        // new heartbeat loop starts from a zero failure count.
        try {
        // 恢复提醒服务的正常功能
        isBinderAlive = true // 重新设置为可用状态

        // 重置心跳计数
        heartbeatFailCount = 0

        // 重新获取唤醒锁
        acquireWakeLock()

        // 启动常规心跳
        startHeartbeat()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "恢复提醒服务功能失败: ${e.message}")
        }
    }

    /**
     * 降级提醒服务功能
     */
    private fun degradeService() {
        // Leaves the worker thread and the daemon binding in place and changes only the heartbeat,
        // the wake lock and the alive flag, so restoreFullService can bring the service back.
        try {
        // 停止心跳
        stopHeartbeat()

        // 释放WakeLock
        releaseWakeLock()

        // 标记服务为不可用状态
        isBinderAlive = false
        } catch (e: Exception) {
            android.util.Log.e(TAG, "提醒服务降级失败: ${e.message}")
        }
    }
    
    /**
     * 禁用服务自重启功能
     * 禁止服务在系统回收后自动重启
     */
    private fun disableAutoRestart() {
        try {
        // 设置标志，禁止服务自动重启
        autoRestartEnabled = false
        
        // 保存设置到SharedPreferences，确保在服务重启后保持此设置
        val prefs = getSharedPreferences("service_prefs", Context.MODE_PRIVATE)
        // apply() writes in the background; the in-memory flag set above already governs the
        // current onStartCommand result.
        prefs.edit().putBoolean("reminder_service_auto_restart", false).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "禁用服务自重启失败: ${e.message}")
        }
    }
    
    /**
     * 启用服务自重启功能
     */
    private fun enableAutoRestart() {
        try {
        // 设置标志，允许服务自动重启
        autoRestartEnabled = true
        
        // 保存设置到SharedPreferences，确保在服务重启后保持此设置
        val prefs = getSharedPreferences("service_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("reminder_service_auto_restart", true).apply()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "启用服务自重启失败: ${e.message}")
        }
    }

    // 服务连接
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            try {
                if (service == null) {
                    // 连接结果为空，视为守护服务已失效
                    handleDaemonDeath()
                    return
                }
                
                // A binder that is not a DaemonService.LocalBinder is handled the same way as a
                // dead daemon.
                val binder = service as? DaemonService.LocalBinder
                if (binder == null || !binder.isServiceAlive()) {
                    handleDaemonDeath()
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "连接守护服务失败: ${e.message}")
                handleDaemonDeath()
            }
        }

        // The system calls this when the daemon's process goes away; with BIND_AUTO_CREATE the
        // binding stays active and onServiceConnected fires again if the daemon comes back.
        override fun onServiceDisconnected(name: ComponentName?) {
            // 服务断开连接，则认为守护进程已被关闭
            handleDaemonDeath()
        }
    }
    
    /**
     * 处理守护进程死亡
     */
    private fun handleDaemonDeath() {
        // Every daemon failure path ends here. The ServiceManager restart is the only recovery
        // step, and its errors are logged rather than passed back to the binder callback.
        try {
        // 通知ServiceManager重启服务
        serviceManager.restartServices()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "处理守护进程死亡失败: ${e.message}")
        }
    }
}
