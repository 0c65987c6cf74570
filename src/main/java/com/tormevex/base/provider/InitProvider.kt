/*
 * Hooks app startup through the content-provider lifecycle: when the system creates this provider,
 * onCreate casts its context to Application, passes it to setApplication, and then calls
 * initExternalCleanOnExitDir. Every data method is a stub that returns null or 0. The provider
 * therefore serves no content and is used only for its creation callback.
 */
package com.tormevex.base.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.tormevex.base.ApplicationKt.setApplication
import com.tormevex.base.util.ExternalTempDirUtilKt.initExternalCleanOnExitDir

internal class InitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        setApplication(context as Application)
        initExternalCleanOnExitDir()
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
