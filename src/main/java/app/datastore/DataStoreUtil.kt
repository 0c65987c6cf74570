package app.datastore

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.analytics.AppContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// DataStore 实例（单例）
val Application.dataStore by preferencesDataStore(name = "umeng_settings")

/**
 * Resolved once on first access and cached, so AppContext.application must already be set by then;
 * later reads and writes all share this instance.
 */
val dataStoreLazy by lazy { getDefaultDataStore() }

fun getDefaultDataStore(): DataStore<Preferences> {
    return AppContext.application.dataStore
}

/**
 * 读取 Boolean 类型值。
 *
 * @param key 键名
 * @param default 默认值（默认为 false）
 */
suspend fun readBoolean(key: String, default: Boolean = false): Boolean {
    // The entry is found by its name alone, so a name written with one type must be read back with
    // that same type.
    val prefsKey = booleanPreferencesKey(key)
    // first() takes a single snapshot of the current data and stops, so callers do not see later
    // changes. A missing key yields the default.
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 读取 Double 类型值。
 *
 * @param key 键名
 * @param default 默认值（默认为 0.0）
 */
suspend fun readDouble(key: String, default: Double = 0.0): Double {
    val prefsKey = doublePreferencesKey(key)
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 读取 Float 类型值。
 *
 * @param key 键名
 * @param default 默认值（默认为 0f）
 */
suspend fun readFloat(key: String, default: Float = 0f): Float {
    val prefsKey = floatPreferencesKey(key)
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 读取 Int 类型值。
 *
 * @param key 键名
 * @param default 默认值（默认为 0）
 */
suspend fun readInt(key: String, default: Int = 0): Int {
    val prefsKey = intPreferencesKey(key)
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 读取 Long 类型值。
 *
 * @param key 键名
 * @param default 默认值（默认为 0L）
 */
suspend fun readLong(key: String, default: Long = 0L): Long {
    val prefsKey = longPreferencesKey(key)
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 读取 String 类型值。
 *
 * - 不存在：返回默认值
 * - 空串："" 仍能读取到空串
 *
 * @param key 键名
 * @param default 默认值（默认为空串）
 */
suspend fun readString(key: String, default: String = ""): String {
    val prefsKey = stringPreferencesKey(key)
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 读取 String? 类型值。
 *
 * - 不存在：返回默认值（默认为 null）
 * - 空串："" 仍能读取到空串
 *
 * @param key 键名
 * @param default 默认值（默认为 null）
 */
suspend fun readStringOrNull(key: String, default: String? = null): String? {
    // A missing key returns the default, null unless given, while a stored "" comes back as "".
    // Callers can tell absent from empty.
    val prefsKey = stringPreferencesKey(key)
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 读取 Set<String> 类型值。
 *
 * @param key 键名
 * @param default 默认值（默认为空集合）
 */
suspend fun readStringSet(key: String, default: Set<String> = emptySet()): Set<String> {
    val prefsKey = stringSetPreferencesKey(key)
    return dataStoreLazy.data
        .map { it[prefsKey] ?: default }
        .first()
}

/**
 * 写入 Boolean 类型值。
 *
 * @param key 键名
 * @param value 要写入的布尔值
 */
suspend fun writeBoolean(key: String, value: Boolean) {
    val prefsKey = booleanPreferencesKey(key)
    // Each call is its own edit transaction and suspends until the change is written. Two separate
    // writes are not applied together as one.
    dataStoreLazy.edit { it[prefsKey] = value }
}

/**
 * 写入 Double 类型值。
 *
 * @param key 键名
 * @param value 要写入的 Double 值
 */
suspend fun writeDouble(key: String, value: Double) {
    val prefsKey = doublePreferencesKey(key)
    dataStoreLazy.edit { it[prefsKey] = value }
}

/**
 * 写入 Float 类型值。
 *
 * @param key 键名
 * @param value 要写入的 Float 值
 */
suspend fun writeFloat(key: String, value: Float) {
    val prefsKey = floatPreferencesKey(key)
    dataStoreLazy.edit { it[prefsKey] = value }
}

/**
 * 写入 Int 类型值。
 *
 * @param key 键名
 * @param value 要写入的整数
 */
suspend fun writeInt(key: String, value: Int) {
    val prefsKey = intPreferencesKey(key)
    dataStoreLazy.edit { it[prefsKey] = value }
}

/**
 * 写入 Long 类型值。
 *
 * @param key 键名
 * @param value 要写入的长整型数
 */
suspend fun writeLong(key: String, value: Long) {
    val prefsKey = longPreferencesKey(key)
    dataStoreLazy.edit { it[prefsKey] = value }
}

/**
 * 写入 String 类型值。
 *
 * - 允许写入空串，读取时返回空串
 *
 * @param key 键名
 * @param value 要写入的字符串
 */
suspend fun writeString(key: String, value: String) {
    val prefsKey = stringPreferencesKey(key)
    dataStoreLazy.edit { it[prefsKey] = value }
}

/**
 * 写入 Set<String> 类型值。
 *
 * @param key 键名
 * @param value 要写入的字符串集合
 */
suspend fun writeStringSet(key: String, value: Set<String>) {
    val prefsKey = stringSetPreferencesKey(key)
    // An empty set is stored as a real entry. readStringSet still returns an empty set for it, the
    // same as when the key is missing.
    dataStoreLazy.edit { it[prefsKey] = value }
}
