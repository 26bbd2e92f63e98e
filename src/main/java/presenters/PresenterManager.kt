package presenters

import de.psdev.licensesdialog.model.Notice

/** The content presenters of the app, each with its version and the notices of its libraries. */
class PresenterManager(val presenters: List<Presenter>) {

    /**
     * One presenter's name and version, with the library notices listed for it.
     */
    class Presenter(val name: String, val version: String, val notices: List<Notice>)
}
