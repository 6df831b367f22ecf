/*
 * Initialises GuardedCatalogue, logs how many sources it loaded in total and for home and search,
 * then adds one MacCmsProvider tagged with SOURCE_PLUGIN to CloudStream's global provider list.
 * The method is synchronized, and the presence check means repeated calls add no second provider.
 */
package org.velderen.yingku.tv.catalogue

import android.content.Context
import android.util.Log
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.utils.DataStoreHelper

object BuiltinProviders {
    private const val SOURCE_PLUGIN = "builtin"

    @Synchronized
    fun install(context: Context) {
        GuardedCatalogue.init(context)
        Log.i(
            "YingkuCatalogue",
            "install sources=${GuardedCatalogue.getSources().all.size} home=${GuardedCatalogue.getSources().homeSources.size} search=${GuardedCatalogue.getSources().searchSources.size}",
        )
        val providers = APIHolder.allProviders
        // Any MacCmsProvider already present, whatever its sourcePlugin, makes the call stop here,
        // after the catalogue init and log have already run.
        if (providers.any { it is MacCmsProvider }) return

        val provider = MacCmsProvider().apply {
            sourcePlugin = SOURCE_PLUGIN
        }
        providers += provider
        APIHolder.addPluginMapping(provider)
        // Only pick the built-in provider as home page when none has been chosen yet.
        val currentHomePage = DataStoreHelper.currentHomePage
        // A stored value of the literal "None" counts as unset, like null or blank.
        if (currentHomePage.isNullOrBlank() || currentHomePage == "None") {
            DataStoreHelper.currentHomePage = provider.name
        }
    }
}
