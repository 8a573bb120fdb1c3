package uk.co.obralin.matchdaycompanion

import android.app.Application
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import uk.co.obralin.matchdaycompanion.data.matchday.share.MatchdayShareCache

/**
 * Runs once per process before any activity, so PDF setup and share-cache cleanup happen at
 * startup.
 */
class MatchdayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialise PDFBox resources before any PDF parsing.
        PDFBoxResourceLoader.init(applicationContext)
        // Remove stale share cache files.
        MatchdayShareCache.cleanupStale(applicationContext)
    }
}
