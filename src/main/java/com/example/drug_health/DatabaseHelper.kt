/*
 * Reads and updates medication reminders stored in an SQLite file that a Flutter layer creates,
 * picking the file from a family id the Flutter side saved in shared preferences. Static helpers
 * in the companion open the file read-only for one query each and decide whether a reminder window
 * should be shown. The singleton instance keeps one read-write handle, opened lazily and checked
 * for the three reminder tables. That handle serves status checks, trigger logging and status
 * updates. Times are stored as ISO local date-time text in the device's default zone, so every
 * write and lookup formats epoch milliseconds the same way.
 */
package com.example.drug_health

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One process-wide instance obtained through getInstance; it never creates the database file, only
 * opens one that already exists.
 */
class DatabaseHelper private constructor(private val context: Context) {
    /**
     * Cached read-write handle; getDatabase reopens it whenever it is null or closed, and close()
     * resets it to null.
     */
    private var db: SQLiteDatabase? = null

    companion object {
        @Volatile
        private var instance: DatabaseHelper? = null
        private const val TAG = "DatabaseHelper"

        /**
         * Double-checked locking on the volatile field means only the first caller builds the
         * instance. It keeps the application context, so an Activity passed in is not held for the
         * life of the process.
         */
        fun getInstance(context: Context): DatabaseHelper {
            return instance ?: synchronized(this) {
                instance ?: DatabaseHelper(context.applicationContext).also { 
                    instance = it
                }
            }
        }
        
        /**
         * 获取下一个提醒时间
         * @param context 应用上下文
         * @return 下一个提醒的时间戳，如果没有提醒则返回null
         */
        fun getNextReminderTime(context: Context): Long? {
            try {
                val dbPath = getDatabaseFilePath(context)
                val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
                
                val currentTime = System.currentTimeMillis()
                
                // MIN over an aggregate always yields exactly one row, and MIN is NULL when
                // nothing matches. start_time is compared as text against the current time
                // formatted the same way, so ordering follows the ISO field order.
                val cursor = db.rawQuery("""
                    SELECT MIN(start_time), COUNT(*) FROM reminders 
                    WHERE is_enabled = 1 
                    AND status IN (0, 1)  -- 未开始或延迟状态
                    AND start_time > ?
                """, arrayOf(currentTime.toIsoLocalDateTime()))
                
                val nextReminderTime: Long? = cursor.use {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        try {
                            // 直接获取TEXT类型的时间
                            val dateTimeString = cursor.getString(0)
                            val count = cursor.getInt(1)
                            
                            "找到 $count 个未来提醒"
                            
                            // 解析ISO格式的本地时间字符串
                            val localDateTime = LocalDateTime.parse(dateTimeString, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                            // The stored text carries no zone, so it is read in the system default
                            // zone, which is the same zone the writers in this class use.
                            val nextTime = localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            
                            // 调试信息
                            "找到下一个提醒时间: ${nextTime.toIsoLocalDateTime()}"
                            nextTime
                        } catch (e: Exception) {
                            "解析时间失败: ${cursor.getString(0)}"
                            null
                        }
                    } else {
                        null
                    }
                }
                
                db.close()
                
                return nextReminderTime
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
        
        /**
         * 检查是否有启用的重复提醒（频率不是一次性）
         * @param context 应用程序上下文
         * @return 如果有未开始或延迟状态的重复提醒，则返回true；否则返回false
         */
        fun hasRepeatingReminders(context: Context): Boolean {
            try {
                val dbPath = getDatabaseFilePath(context)
                val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
                
                // 查找所有启用的重复提醒（non-zero frequency）
                val cursor = db.rawQuery("""
                    SELECT COUNT(*), MIN(start_time) FROM reminders 
                    WHERE is_enabled = 1 
                    AND status IN (0, 1)  -- 未开始或延迟状态
                    AND frequency != 0     -- 频率不是一次性
                """, null)
                
                // COUNT(*) guarantees one row, so moveToFirst succeeds even when no reminder
                // qualifies; the count is then 0.
                val (count, nextRepeating) = cursor.use {
                    it.moveToFirst()
                    Pair(it.getInt(0), if (!it.isNull(1)) it.getString(1) else null)
                }
                
                db.close()
                
                val hasRepeatingReminders = count > 0
                "重复提醒检查结果: 数量=$count, 下次时间=${nextRepeating ?: "无"}"
                return hasRepeatingReminders
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
        
        /**
         * 检查当前是否应该显示提醒窗口
         * 判断规则：
         * 1. 如果存在有效的重复提醒（开启状态且频率不为0），则显示窗口
         * 2. 如果不存在，则检查是否有未来的提醒时间点，如果有则显示窗口
         * 3. 如果以上条件都不满足，则不显示窗口
         */
        fun shouldShowRecurringReminder(context: Context): Boolean {
            // Rule 1 short-circuits, so the one-time query runs only when no repeating reminder
            // exists.
            try {
                // 首先检查是否有启用的重复提醒
                val hasRepeatingReminders = hasRepeatingReminders(context)
                "重复提醒检查结果: $hasRepeatingReminders"
                
                if (hasRepeatingReminders) {
                    // 规则1：有重复提醒（启用状态且不是一次性的）
                    return true
                }
                
                // 规则2：检查是否有未来的提醒时间点
                val nextReminderTime = getNextReminderTime(context)
                val currentTime = System.currentTimeMillis()
                // This repeats the future-time check against a fresh clock reading, because some
                // time passes after the query. For example, a reminder 90,000 ms ahead still
                // passes and gives secondsUntilNext = 90.
                val shouldShowOneTimeReminder = nextReminderTime != null && nextReminderTime > currentTime
                
                if (shouldShowOneTimeReminder) {
                    val secondsUntilNext = (nextReminderTime!! - currentTime) / 1000
                    """找到未来闹铃时间点: ${nextReminderTime.toIsoLocalDateTime()}, 距离现在: ${secondsUntilNext}秒"""
                }
                
                // 只要有未来闹铃时间点，就显示窗口
                return shouldShowOneTimeReminder
            } catch (e: Exception) {
                // Unlike the two helpers, an error here errs toward showing the window.
                e.printStackTrace()
                // 发生异常时默认显示
                return true
            }
        }
        
        /**
         * 将时间戳转换为ISO本地时间字符串
         */
        private fun Long.toIsoLocalDateTime(): String {
            return try {
                // Turns epoch milliseconds into local ISO text. Fractional seconds appear only
                // when they are non-zero, and a failed conversion falls back to the bare number.
                Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            } catch (e: Exception) {
                this.toString()
            }
        }
        
        fun getDatabaseFilePath(context: Context): String {
            try {
                // 从SharedPreferences中获取family_head_id
                val prefs = context.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE)
                // The Flutter shared_preferences plugin stores keys in this file with a "flutter."
                // prefix; -1 marks an absent value.
                val familyHeadId = prefs.getLong("flutter.family_head_id", -1L)
                if (familyHeadId == -1L) {
                    val msg = "未找到家庭主ID"
                    throw Exception(msg)
                }
                
                // 构建数据库路径
                val dbPath = context.getDatabasePath("drug_health_${familyHeadId.toInt()}.db").absolutePath
                "获取数据库路径: $dbPath"
                return dbPath
            } catch (e: Exception) {
                "获取数据库路径失败: ${e.message}"
                // Rethrown so that callers see why no path could be built.
                throw e
            }
        }
    }

    /**
     * Runs before every instance query and throws if the file is absent or lacks a required table.
     * For all public instance methods except getReminder, the call sits outside their try blocks,
     * so these errors reach the caller instead of producing a default result.
     */
    private fun ensureDatabaseExists() {
        try {
            val dbPath = getDatabaseFilePath(context)
            val dbFile = File(dbPath)
            
            if (!dbFile.exists()) {
                val msg = "数据库文件不存在: $dbPath"
                throw Exception("数据库文件不存在，请确保Flutter层已初始化数据库")
            }
            
            // 尝试打开数据库以验证其有效性
            getDatabase()
        } catch (e: Exception) {
            "确保数据库存在时发生错误: ${e.message}"
            throw e
        }
    }

    private fun getDatabase(): SQLiteDatabase {
        if (db == null || !db!!.isOpen) {
            val dbPath = getDatabaseFilePath(context)
            // 以读写模式打开数据库
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
            // Tables are checked only when a handle is opened, not again for each query on a
            // cached handle.
            verifyTables(db!!)
        }
        return db!!
    }
    
    private fun verifyTables(db: SQLiteDatabase) {
        try {
            val requiredTables = listOf("reminders", "reminder_triggers", "reminder_history")
            
            for (table in requiredTables) {
                // Looks each table name up in sqlite_master. The first missing one aborts
                // verification with an exception that names it.
                val cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table))
                val exists = cursor.use { it.count > 0 }
                
                if (!exists) {
                    throw Exception("必要的表 $table 不存在，请确保Flutter层已正确初始化数据库")
                }
            }
        } catch (e: Exception) {
            "验证数据库表失败: ${e.message}"
            throw e
        }
    }

    /**
     * A reminder counts as triggered when its status is above 0 or when a displayed main or backup
     * trigger was logged for this exact scheduled time. Errors during the queries yield false.
     */
    fun checkReminderTriggered(reminderId: Int, scheduledTime: Long): Boolean {
        ensureDatabaseExists()
        
        try {
            val db = getDatabase()

            // 首先检查提醒状态
            db.query(
                "reminders",
                arrayOf("status"),
                "id = ?",
                arrayOf(reminderId.toString()),
                null, null, null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                    // Status 1, the delayed state in the companion queries, also counts as
                    // triggered here. An unknown id skips this check and falls through to the
                    // trigger log.
                    if (status > 0) {
                        return true
                    }
                }
            }

            // 检查是否有成功显示的主要闹铃或备份闹铃触发记录
            val scheduledTimeStr = scheduledTime.toIsoLocalDateTime()
            db.query(
                "reminder_triggers",
                arrayOf("trigger_type", "activity_displayed"),
                "reminder_id = ? AND scheduled_time = ? AND activity_displayed = 1 AND (trigger_type = ? OR trigger_type = ?)",
                arrayOf(reminderId.toString(), scheduledTimeStr, "main", "backup"),
                null, null, "trigger_time DESC", "1"
            ).use { cursor ->
                val isTriggered = cursor.count > 0
                if (!isTriggered) {
                    "未检测到成功显示Activity的主要闹铃或备份闹铃触发: reminderId=$reminderId"
                }
                return isTriggered
            }
        } catch (e: Exception) {
            "检查提醒触发状态失败: ${e.message}"
        }
        return false
    }

    data class ReminderData(
        val id: Int,
        val title: String,
        val startTime: Long,
        val description: String?,
        val soundEnabled: Boolean,
        val vibrate: Boolean
    )

    /**
     * Returns enabled reminders with status 0, earliest first. A row that fails to convert stops
     * the loop, and the rows collected so far are still returned.
     */
    fun getPendingReminders(): List<ReminderData> {
        ensureDatabaseExists()
        
        val reminders = mutableListOf<ReminderData>()
        
        try {
            val db = getDatabase()
            db.query(
                "reminders",
                null,
                "status = ? AND is_enabled = ?",
                arrayOf("0", "1"), // 状态为0且已启用
                null, null, "start_time ASC"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    reminders.add(cursor.toReminderData())
                }
            }
        } catch (e: Exception) {
            "获取待处理提醒失败: ${e.message}"
        }
        
        return reminders
    }

    /**
     * The reminder with this id, whatever its status; null when no row has it.
     */
    fun getReminder(reminderId: Int): ReminderData? {
        ensureDatabaseExists()
        // Has no try block, so database and conversion errors propagate to the caller.
        return getDatabase().query("reminders", null, "id = ?", arrayOf(reminderId.toString()), null, null, null)
            .use { cursor -> if (cursor.moveToFirst()) cursor.toReminderData() else null }
    }

    /**
     * getColumnIndexOrThrow throws if a column is missing. start_time must be ISO local text, and
     * only the value 1 reads as true for the two flags.
     */
    private fun Cursor.toReminderData(): ReminderData {
        val id = getInt(getColumnIndexOrThrow("id"))
        val title = getString(getColumnIndexOrThrow("title"))
        val startTime = LocalDateTime.parse(getString(getColumnIndexOrThrow("start_time")), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // description is the only column mapped to a nullable field, so a NULL there is kept as
        // null.
        val description = getString(getColumnIndexOrThrow("description"))
        val soundEnabled = getInt(getColumnIndexOrThrow("sound_enabled")) == 1
        val vibrate = getInt(getColumnIndexOrThrow("vibrate")) == 1

        return ReminderData(
            id = id,
            title = title,
            startTime = startTime,
            description = description,
            soundEnabled = soundEnabled,
            vibrate = vibrate
        )
    }

    /**
     * Appends one row to the trigger log. trigger_time is the current moment and scheduled_time
     * uses the same local ISO text that checkReminderTriggered searches for. Insert failures are
     * not reported to the caller.
     */
    fun recordReminderTrigger(reminderId: Int, triggerType: String, scheduledTime: Long, activityDisplayed: Boolean = false) {
        ensureDatabaseExists()
        
        try {
            val db = getDatabase()
            val values = ContentValues().apply {
                put("reminder_id", reminderId)
                put("trigger_type", triggerType)
                put("trigger_time", Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                put("scheduled_time", Instant.ofEpochMilli(scheduledTime).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                put("activity_displayed", if (activityDisplayed) 1 else 0)
            }
            db.insert("reminder_triggers", null, values)
        } catch (e: Exception) {
            "记录提醒触发失败: ${e.message}"
        }
    }

    fun updateReminderStatus(reminderId: Int, status: Int): Boolean {
        ensureDatabaseExists()
        
        try {
            val db = getDatabase()
            val values = ContentValues().apply {
                put("status", status)
                // update_date is written as epoch milliseconds, unlike the ISO text used for the
                // time columns.
                put("update_date", System.currentTimeMillis())
            }
            
            val rowsAffected = db.update(
                "reminders",
                values,
                "id = ?",
                arrayOf(reminderId.toString())
            )
            
            // True only when a row with this id exists; an unknown id updates nothing and yields
            // false.
            return rowsAffected > 0
        } catch (e: Exception) {
            "更新提醒状态失败: ${e.message}"
            return false
        }
    }

    /**
     * Safe to call repeatedly; the next instance query opens and verifies the database again.
     */
    fun close() {
        try {
            db?.close()
            db = null
        } catch (e: Exception) {
            "关闭数据库失败: ${e.message}"
        }
    }
}
