// Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which no registry here serves: the
// members this app calls, over android.database.sqlite.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null,
                                       version: Int = 1) : SQLiteOpenHelper(context, name, factory, version) {
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

class SqlType(private val sql: String) {
    operator fun plus(other: SqlType) = SqlType("$sql $other")
    override fun toString() = sql
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")
val NOT_NULL = SqlType("NOT NULL")

enum class SqlOrderDirection { ASC, DESC }

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

/**
 * Anko puts a Float as a float and throws IllegalArgumentException for a type it does not know.
 * Here a Float, like every other unlisted type, is stored as its toString() text.
 */
private fun values(pairs: Array<out Pair<String, Any?>>) = ContentValues().apply {
    for ((key, value) in pairs) when (value) {
        null -> putNull(key)
        is Boolean -> put(key, if (value) 1L else 0L)
        is Int -> put(key, value.toLong())
        is Long -> put(key, value)
        is Double -> put(key, value)
        is ByteArray -> put(key, value)
        else -> put(key, value.toString())
    }
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val exists = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $exists`$tableName`(${columns.joinToString { "${it.first} ${it.second}" }})")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) =
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values(values))

fun SQLiteDatabase.delete(tableName: String, whereClause: String = ""): Int =
    delete(tableName, whereClause.ifEmpty { null }, null)

fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val table: String,
                         private val values: Array<out Pair<String, Any?>>) {
    private var where: String? = null
    private var args: Array<out String>? = null

    fun whereArgs(select: String) = apply { where = select }

    fun whereSimple(select: String, vararg args: String) = apply { where = select; this.args = args }

    fun exec(): Int = db.update(table, values(values), where, args?.let { arrayOf(*it) })
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val table: String) {
    private var where: String? = null
    private var args: Array<out String>? = null
    private var order: String? = null
    private var limit: String? = null

    fun whereArgs(select: String) = apply { where = select }

    fun whereSimple(select: String, vararg args: String) = apply { where = select; this.args = args }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply { order = "$value $direction" }

    fun limit(offset: Int, count: Int) = apply { limit = "$offset, $count" }

    fun exec(): Cursor = db.query(table, null, where, args?.let { arrayOf(*it) }, null, null, order, limit)

    fun <T> exec(f: Cursor.() -> T): T = exec().use { it.f() }
}

private fun Cursor.readRow(): Map<String, Any?> = (0 until columnCount).associate { i ->
    getColumnName(i) to when (getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_STRING -> getString(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> null
    }
}

fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    while (moveToNext()) list += parser.parseRow(readRow())
    return list
}

fun <T : Any> Cursor.parseOpt(parser: MapRowParser<T>): T? {
    require(count <= 1) { "parseOpt: more than one row" }
    return if (moveToFirst()) parser.parseRow(readRow()) else null
}
