package com.example.drug_health

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Plays the Dart side of the app for the tests and the README example: it is the Dart entrypoint
 * (the pom names it in flutter.dart.main), so each engine's Dart end registers these handlers.
 */
class DartSide(messenger: BinaryMessenger) {
    val reminderService = MethodChannel(messenger, "reminder_service")
    val appInstaller = MethodChannel(messenger, "app_installer")
    val received = mutableListOf<MethodCall>()
    var ready = true
    /** How restoreReminders is answered; null leaves it unanswered. */
    var restoreAnswer = restoreAnswerOfNewEngines

    init {
        reminderService.setMethodCallHandler { call, result ->
            received.add(call)
            when (call.method) {
                "isDartReady" -> result.success(ready)
                "restoreReminders" -> restoreAnswer?.invoke(result)
                else -> result.success(null)
            }
        }
    }

    fun methods(): List<String> = received.map { it.method }

    /** Calls the platform as Dart does; the answer is filled in when it comes. */
    fun call(channel: MethodChannel, method: String, arguments: Any? = null): Answer =
        Answer().also { channel.invokeMethod(method, arguments, it) }

    class Answer : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var code: String? = null
        var notImplemented = false

        override fun success(result: Any?) { answered = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; code = errorCode }
        override fun notImplemented() { answered = true; notImplemented = true }
    }

    companion object {
        val engines = mutableListOf<DartSide>()
        var restoreAnswerOfNewEngines: ((MethodChannel.Result) -> Unit)? = { it.success(true) }

        @JvmStatic
        fun main(messenger: BinaryMessenger) {
            engines.add(DartSide(messenger))
        }

        /** As the Flutter layer does: stores the family id and creates the database from the shipped schema. */
        fun createDatabase(context: Context, familyHeadId: Long = 7L): SQLiteDatabase {
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putLong("flutter.family_head_id", familyHeadId).commit()
            val path = DatabaseHelper.getDatabaseFilePath(context)
            java.io.File(path).parentFile!!.mkdirs()
            val db = SQLiteDatabase.openOrCreateDatabase(path, null)
            val schema = DartSide::class.java.getResource("/schema.sql")!!.readText()
            schema.replace(Regex("--.*"), "").split(";").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
            return db
        }
    }
}
