package com.cymevio.android

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.di.DataStoreModule
import dagger.hilt.android.internal.modules.ApplicationContextModule
import java.io.Closeable
import java.lang.reflect.ParameterizedType
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * The app's own object graph, the checked-in Hilt component, built over the test's application
 * without starting the app: a test takes the singletons a screen's view model needs as the
 * program wires them (messaging, connections, cleanup), where building them by hand would mean
 * rebuilding most of the graph. Nothing starts until a singleton is first taken.
 */
class AppGraph : Closeable {
    val context: Context = RuntimeEnvironment.getApplication()

    private val component = DaggerPRVCApplication_HiltComponents_SingletonC.builder()
        .applicationContextModule(ApplicationContextModule(context))
        .build()

    /** The component's singleton of type [T] (or of the class bound to it). */
    inline fun <reified T : Any> get(): T = get(T::class.java)

    fun <T : Any> get(type: Class<T>): T = singletonOf(component, type)

    /**
     * Closes the database and empties the user preferences: the DataStore is one per process
     * (the app's `userDataStore` delegate), so what a test stored would reach the next test.
     */
    override fun close() {
        get<PRVCDatabase>().close()
        runBlocking { DataStoreModule.provideUserPreferencesDataStore(context).edit { it.clear() } }
    }
}

/** The singleton of type [type] (or of a class bound to it) that the Hilt [component] provides. */
fun <T : Any> singletonOf(component: Any, type: Class<T>): T {
    val field = component.javaClass.declaredFields.firstOrNull { field ->
        val argument = (field.genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull()
        Provider::class.java.isAssignableFrom(field.type) && argument is Class<*> && type.isAssignableFrom(argument)
    } ?: error("the component provides no ${type.name}")
    field.isAccessible = true
    return type.cast((field.get(component) as Provider<*>).get())
}
