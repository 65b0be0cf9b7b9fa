/*
 * Loads an APK or dex archive at runtime, using a DexClassLoader for its classes and a separately
 * built Resources object for its resources. PluginLoader's init creates the dex and native-library
 * folders under the cache directory. load wraps the construction of LoadedPlugin and returns null
 * if that throws or if no Resources could be built. A LoadedPlugin then creates objects from the
 * archive by class name.
 */
package com.raltara.plugin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import com.android.absbase.AppContextHolder
import dalvik.system.DexClassLoader
import java.io.File

object PluginLoader {
    init {
        // Runs once, on first access to PluginLoader, with the holder's context; constructing
        // LoadedPlugin directly does not trigger it.
        ensureDirectories(".plugin", ".plugin/dex", ".plugin/lib")
    }

    private fun ensureDirectories(vararg names: String) {
        val context = AppContextHolder.getContext()
        names.forEach {
            val dir = File(context.cacheDir, it)
            if (!dir.exists())
                dir.mkdirs()
        }
    }

    fun load(
        context: Context, dexPath: String
    ): LoadedPlugin? {
        return try {
            LoadedPlugin(context, dexPath).takeIf { it.getResources() != null }
        } catch (e: Exception) {
            null
        }
    }

    class LoadedPlugin(context: Context, dexPath: String) {
        private val classLoader: DexClassLoader
        private val packageInfo: PackageInfo
        private val resources: Resources?

        init {
            val appDir = context.cacheDir
            val optimizedDir = File(appDir, ".plugin/dex").absolutePath
            val nativeLibraryDir = File(appDir, ".plugin/lib").absolutePath
            classLoader = DexClassLoader(dexPath, optimizedDir, nativeLibraryDir, context.classLoader)
            // If this returns null, Kotlin's non-null check on the property throws, and load then
            // returns null.
            packageInfo = context.packageManager.getPackageArchiveInfo(dexPath, PackageManager.GET_ACTIVITIES)
            var assetManager: AssetManager? = null
            try {
                assetManager = AssetManager::class.java.newInstance()
                // addAssetPath is called by reflection; if it or the constructor throws, resources
                // stays null.
                AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(
                    assetManager, dexPath
                )
            } catch (e: Exception) {
                assetManager = null
            }

            resources = if (assetManager == null) null else try {
                Resources(assetManager, context.resources.displayMetrics, context.resources.configuration)
            } catch (e: Exception) {
                // Fallback that looks up the same three-argument constructor by reflection.
                Resources::class.java.getConstructor(
                    AssetManager::class.java, context.resources.displayMetrics.javaClass, context.resources.configuration.javaClass
                ).newInstance(assetManager, context.resources.displayMetrics, context.resources.configuration) as Resources
            }
        }

        fun getResources(): Resources? {
            return resources
        }

        fun newInstance(className: String): Any? {
            return try {
                // Uses the no-argument constructor. The parent class loader is asked first, so an
                // app class with the same name takes priority.
                classLoader.loadClass(className).newInstance()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
