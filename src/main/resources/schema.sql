-- The reminder database that the Flutter layer creates at DatabaseHelper.getDatabaseFilePath
-- (drug_health_<family_head_id>.db); times are ISO local date-time text.
CREATE TABLE reminders (
    id INTEGER PRIMARY KEY,
    title TEXT NOT NULL,
    description TEXT,
    start_time TEXT NOT NULL,
    frequency INTEGER NOT NULL DEFAULT 0,
    status INTEGER NOT NULL DEFAULT 0,
    is_enabled INTEGER NOT NULL DEFAULT 1,
    sound_enabled INTEGER NOT NULL DEFAULT 1,
    vibrate INTEGER NOT NULL DEFAULT 1,
    update_date INTEGER
);
CREATE TABLE reminder_triggers (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    reminder_id INTEGER NOT NULL,
    trigger_type TEXT NOT NULL,
    trigger_time TEXT NOT NULL,
    scheduled_time TEXT NOT NULL,
    activity_displayed INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE reminder_history (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    reminder_id INTEGER NOT NULL
);
