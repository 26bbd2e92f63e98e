// Stand-in for the crash reporting SDK behind CrashReportManager, which is not served here:
// it logs each report and keeps the reports of this process in memory.
package crashreporting

import org.slf4j.LoggerFactory
import java.util.concurrent.CopyOnWriteArrayList

object CrashReporter {

    private val logger = LoggerFactory.getLogger(CrashReporter::class.java)

    val reports = CopyOnWriteArrayList<Pair<String, Throwable>>()

    fun recordException(message: String, throwable: Throwable) {
        logger.error(message, throwable)
        reports.add(message to throwable)
    }
}
