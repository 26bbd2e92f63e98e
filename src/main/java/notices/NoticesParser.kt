package notices

import de.psdev.licensesdialog.NoticesXmlParser
import de.psdev.licensesdialog.model.Notices
import java.io.InputStream

object NoticesParser {

    /** Reads a notices file in LicensesDialog's XML format. */
    fun parse(inputStream: InputStream): Notices = NoticesXmlParser.parse(inputStream)
}
